// Stand-in for the uni-app Android SDK's handle on a JavaScript function; the real SDK is served
// by no registry here. The host implements it; invokeAndKeepAlive passes one object to the
// function and keeps it callable again.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}

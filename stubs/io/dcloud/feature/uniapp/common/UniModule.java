// Stand-in for the uni-app Android SDK's base class of native modules; the real SDK is served
// by no registry here. The host sets mUniSDKInstance when it loads a module for a page.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    protected AbsSDKInstance mUniSDKInstance;
}

// Stand-in for the uni-app Android SDK's page instance, which the host hands to each module;
// the real SDK is served by no registry here. Only what this module calls.
package io.dcloud.feature.uniapp;

import android.content.Context;

public abstract class AbsSDKInstance {
    public abstract Context getContext();
}

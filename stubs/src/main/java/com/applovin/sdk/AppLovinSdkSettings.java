// Stands in for the AppLovin SDK: the settings of an SDK instance, which the stand-in accepts and ignores.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {

    public AppLovinSdkSettings(Context context) {
    }

    public void setVerboseLogging(boolean verboseLogging) {
    }
}

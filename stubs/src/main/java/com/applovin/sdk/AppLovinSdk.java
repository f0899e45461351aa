// Stands in for the AppLovin SDK: an SDK instance with its settings; initializing it does nothing here.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private final AppLovinSdkSettings settings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk(settings);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void initializeSdk() {
    }
}

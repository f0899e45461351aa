// Stands in for the StartApp (Start.io) SDK: its start-up settings, which the stand-in accepts and ignores.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {

    private StartAppSDK() {
    }

    public static void init(Context context, String appId) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}

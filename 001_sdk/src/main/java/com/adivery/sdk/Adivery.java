package com.adivery.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Adivery SDK Wrapper Class
 */
public class Adivery {

    public static volatile SdkCore instance;

    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }
        return instance;
    }

    /**
     * Initializing Adivery SDK
     *
     * @param application Application Context
     * @param appId       Adivery Application ID
     */
    public static void configure(@NonNull Application application, @NonNull String appId) {
        getInstance().initialize(application, appId);
    }

    /**
     * Enabling debug log messages
     *
     * @param isEnable {@code true} to enable
     */
    @SuppressWarnings("unused")
    public static void setLoggingEnabled(boolean isEnable) {
        getInstance().setLoggingEnabled(isEnable);
    }

    /**
     * Add a global listener to get notification on ad status
     *
     * @param listener {@link AdiveryListener}
     * @deprecated Use global or placement listeners
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void addListener(@NonNull AdiveryListener listener) {
        getInstance().addListener(listener);
    }


    /**
     * Remove the global listener
     *
     * @param listener {@link AdiveryListener}
     * @deprecated Use global or placement listeners
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void removeListener(@NonNull AdiveryListener listener) {
        getInstance().removeListener(listener);
    }

    /**
     * Add a global listener to get notification on ad status
     *
     * @param listener {@link AdiveryListener}
     */
    @SuppressWarnings("WeakerAccess")
    public static void addGlobalListener(@NonNull AdiveryListener listener) {
        getInstance().addListener(listener);
    }

    /**
     * Remove the global listener
     *
     * @param listener {@link AdiveryListener}
     */
    @SuppressWarnings("WeakerAccess")
    public static void removeGlobalListener(@NonNull AdiveryListener listener) {
        getInstance().removeListener(listener);
    }

    /**
     * Adding a listener to listen to the status of a specific placement ID
     *
     * @param id Placement ID
     * @param listener {@link AdiveryListener}
     */
    @SuppressWarnings("WeakerAccess")
    public static void addPlacementListener(@NonNull String id, AdiveryListener listener) {
        getInstance().addPlacementListener(id, listener);
    }

    /**
     * Removing the placement listener
     *
     * @param id Placement ID
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void removePlacementListener(String id) {
        getInstance().removePlacementListener(id);
    }

    /**
     * Preparing an interstitial ad
     *
     * @param context     Application context or an activity
     * @param placementId Adivery interstitial placement ID
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void prepareInterstitialAd(@NonNull Context context, @NonNull String placementId) {
        getInstance().prepareInterstitialAd(context, placementId);
    }

    /**
     * Preparing a rewarded ad
     *
     * @param context     Application context
     * @param placementId Adivery rewarded placement ID
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void prepareRewardedAd(@NonNull Context context, @NonNull String placementId) {
        getInstance().prepareRewardedAd(context, placementId);
    }

    /**
     * Preparing an app open ad
     *
     * @param context     An activity
     * @param placementId Adivery AppOpen placement ID
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void prepareAppOpenAd(Activity context, String placementId) {
        getInstance().prepareAppOpenAd(context, placementId);
    }

    /**
     * Showing an app open ad
     *
     * @param context     An activity
     * @param placementId Adivery AppOpen placement ID
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void showAppOpenAd(Activity context, String placementId) {
        getInstance().showAppOpenAd(context, placementId);
    }

    /**
     * Setting a user-specific identifier
     *
     * @param userId Your User ID
     */
    @SuppressWarnings("WeakerAccess")
    public static void setUserId(@NonNull String userId) {
        getInstance().setUserId(userId);
    }

    /**
     * Loading banner ad
     *
     * @param context     Application context or an activity
     * @param placementId Adivery banner ad placement ID
     * @param size        Desired banner ad size
     * @param listener    Callback listener
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void loadBannerAd(@NonNull Context context, @NonNull String placementId, @NonNull BannerSize size, @NonNull AdiveryBannerCallback listener) {
        getInstance().loadBanner(context, placementId, size, listener, true);
    }

    /**
     * Loading native ad
     *
     * @param context     Application context
     * @param placementId Adivery native ad placement ID
     * @param listener    Callback listener
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void loadNativeAd(@NonNull Context context, @NonNull String placementId, @NonNull AdiveryNativeCallback listener) {
        getInstance().loadNativeAds(context, placementId, listener, 1, true);
    }

    /**
     * Loading native ad
     *
     * @param context     Application context
     * @param placementId Adivery native ad placement ID
     * @param listener    Callback listener
     */
    @SuppressWarnings({"unused", "WeakerAccess", "DeprecatedIsStillUsed"})
    @Deprecated
    public static void requestNativeAd(@NonNull Context context, @NonNull String placementId, @NonNull AdiveryNativeCallback listener) {
        getInstance().loadNativeAds(context, placementId, listener, 1, true);
    }

    /**
     * Showing the ad of a placement
     *
     * @param placementId Adivery ad placement ID
     */
    public static void showAd(String placementId) {
        getInstance().showAd(placementId);
    }


    /**
     * Checking if ad is loaded for your placement ID
     *
     * @param placementId Adivery ad placement ID
     * @return {@code true} if ad is successfully loaded
     */
    public static boolean isLoaded(@NonNull String placementId) {
        return getInstance().isAdReady(placementId);
    }
}

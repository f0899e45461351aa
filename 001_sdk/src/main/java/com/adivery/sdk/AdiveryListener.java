package com.adivery.sdk;

/**
 * A listener for ad status
 */
@SuppressWarnings("WeakerAccess")
public class AdiveryListener {

    /**
     * Catch the log messages of the SDK
     *
     * @param placementId Placement ID of loaded ad
     * @param log         Content of the log
     */
    public void log(String placementId, String log) {
    }

    /**
     * Callback upon ad load
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onInterstitialAdLoaded(String placementId) {
    }

    /**
     * Callback upon ad switching to the full screen mode
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onInterstitialAdShown(String placementId) {
    }

    /**
     * When the user clicks on an ad
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onInterstitialAdClicked(String placementId) {
    }

    /**
     * When the ad has been closed
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onInterstitialAdClosed(String placementId) {
    }


    /**
     * When an ad is loaded for providing reward
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onRewardedAdLoaded(String placementId) {
    }

    /**
     * When the ad has shown
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onRewardedAdShown(String placementId) {
    }

    /**
     * When the user has clicked on the ad
     *
     * @param placementId Placement ID of loaded ad
     */
    public void onRewardedAdClicked(String placementId) {
    }

    /**
     * When the ad has been closed
     *
     * @param placementId Placement ID of loaded ad
     * @param isReward    If {@code true} means the user must be rewarded
     */
    public void onRewardedAdClosed(String placementId, boolean isReward) {
    }

    public void onAppOpenAdLoaded(String placementId) {
    }

    public void onAppOpenAdClosed(String placementId) {
    }

    public void onAppOpenAdClicked(String placementId) {
    }

    public void onAppOpenAdShown(String placementId) {
    }
}

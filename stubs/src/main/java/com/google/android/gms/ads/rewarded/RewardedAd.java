// Stands in for the Google Mobile Ads SDK: a rewarded ad, which fills when its ad unit id is in StandInNetworks.filling.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import kotlin.Unit;

public final class RewardedAd {

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    /** Old API: the ad is made first and loaded with loadAd. */
    public RewardedAd(Context context, String adUnitId) {
        this(adUnitId);
    }

    /** Old API. */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // The request is ignored; whether the ad fills depends only on adUnitId being in
        // StandInNetworks.getFilling(), not on a network request.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInNetworks.getFilling().contains(adUnitId)) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
            }
        });
    }

    /** Old API. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (shown) {
            callback.onRewardedAdFailedToShow(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            return;
        }
        shown = true;
        callback.onRewardedAdOpened();
        StandInNetworks.setLastShown(new StandInNetworks.Shown("ADMOB", adUnitId,
                () -> Unit.INSTANCE,
                rewarded -> {
                    if (rewarded) {
                        callback.onUserEarnedReward(new RewardItem() {
                        });
                    }
                    callback.onRewardedAdClosed();
                    return Unit.INSTANCE;
                }));
    }

    /**
     * As in loadAd, the context and request are ignored and fill comes only from
     * StandInNetworks.getFilling().
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInNetworks.getFilling().contains(adUnitId)) {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * Displays nothing and ignores the activity; the reward listener is called only when the close
     * lambda handed to StandInNetworks.setLastShown gets true, and always before dismissal.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("ADMOB", adUnitId,
                () -> {
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (rewarded && rewardListener != null) {
                        rewardListener.onUserEarnedReward(new RewardItem() {
                        });
                    }
                    if (callback != null) {
                        callback.onAdDismissedFullScreenContent();
                    }
                    return Unit.INSTANCE;
                }));
    }
}

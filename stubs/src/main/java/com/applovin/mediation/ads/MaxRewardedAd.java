// Stands in for the AppLovin MAX SDK: a rewarded ad, which fills when its ad unit id is in StandInNetworks.filling.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import kotlin.Unit;

public class MaxRewardedAd {

    private final String adUnitId;
    private final MaxAd ad = new MaxAd() {
    };
    private MaxRewardedAdListener listener;
    private boolean ready;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * This stub builds a new instance on every call and ignores sdk and activity, unlike AppLovin
     * MAX, which hands back one shared instance for each ad unit id.
     */
    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final MaxRewardedAdListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = StandInNetworks.getFilling().contains(adUnitId);
            if (current == null) {
                return;
            }
            if (ready) {
                current.onAdLoaded(ad);
            } else {
                current.onAdLoadFailed(adUnitId, 204); // 204: no fill
            }
        });
    }

    /** Loaded and not yet shown. */
    public boolean isReady() {
        return ready;
    }

    /** Closing with rewarded = false stands for a skipped video: only onAdHidden follows. */
    public void showAd() {
        final MaxRewardedAdListener current = listener;
        if (!ready) {
            if (current != null) {
                current.onAdDisplayFailed(ad, -1);
            }
            return;
        }
        ready = false;
        if (current != null) {
            current.onAdDisplayed(ad);
            current.onRewardedVideoStarted(ad);
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("APPLOVIN", adUnitId,
                () -> {
                    if (current != null) {
                        current.onAdClicked(ad);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (current != null) {
                        if (rewarded) {
                            current.onUserRewarded(ad, new MaxReward() {
                            });
                            current.onRewardedVideoCompleted(ad);
                        }
                        current.onAdHidden(ad);
                    }
                    return Unit.INSTANCE;
                }));
    }
}

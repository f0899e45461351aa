// Stands in for the IronSource mediation SDK: one interstitial and one rewarded video at a time, which fill when
// "DefaultInterstitial" / "DefaultRewardedVideo" is in StandInNetworks.filling.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;

import kotlin.Unit;

public final class IronSource {

    /** The placement ids the stand-in uses, since IronSource loads take none. */
    private static final String INTERSTITIAL = "DefaultInterstitial";
    private static final String REWARDED_VIDEO = "DefaultRewardedVideo";

    private static InterstitialListener interstitialListener;
    private static RewardedVideoManualListener rewardedVideoListener;
    private static boolean interstitialLoaded;
    private static boolean rewardedVideoLoaded;

    private IronSource() {
    }

    /**
     * The listener is ignored, so no log lines ever reach it.
     */
    public static void setLogListener(LogListener listener) {
    }

    /**
     * Does nothing in this stub, where the real call initializes the SDK.
     */
    public static void init(Activity activity, String appKey) {
    }

    /**
     * The app key is ignored and initialization always completes, posted to the main looper.
     */
    public static void init(Activity activity, String appKey, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Whether the interstitial fills depends only on INTERSTITIAL being in
     * StandInNetworks.getFilling(), not on a network request.
     */
    public static void loadInterstitial() {
        final InterstitialListener current = interstitialListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            interstitialLoaded = StandInNetworks.getFilling().contains(INTERSTITIAL);
            if (current == null) {
                return;
            }
            if (interstitialLoaded) {
                current.onInterstitialAdReady();
            } else {
                current.onInterstitialAdLoadFailed(new IronSourceError(509, "No fill."));
            }
        });
    }

    /** Loaded and not yet shown; left out of StandInNetworks.filling (as reset() does), it is not ready. */
    public static boolean isInterstitialReady() {
        return interstitialLoaded && StandInNetworks.getFilling().contains(INTERSTITIAL);
    }

    /**
     * Displays nothing, unlike the real SDK; the click and close callbacks come only from the
     * lambdas handed to StandInNetworks.setLastShown.
     */
    public static void showInterstitial() {
        final InterstitialListener current = interstitialListener;
        if (!isInterstitialReady()) {
            if (current != null) {
                current.onInterstitialAdShowFailed(new IronSourceError(509, "The interstitial is not ready."));
            }
            return;
        }
        interstitialLoaded = false;
        if (current != null) {
            current.onInterstitialAdOpened();
            current.onInterstitialAdShowSucceeded();
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("IRONSOURCE", INTERSTITIAL,
                () -> {
                    if (current != null) {
                        current.onInterstitialAdClicked();
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (current != null) {
                        current.onInterstitialAdClosed();
                    }
                    return Unit.INSTANCE;
                }));
    }

    public static void setManualLoadRewardedVideo(RewardedVideoManualListener listener) {
        rewardedVideoListener = listener;
    }

    public static void removeRewardedVideoListener() {
        rewardedVideoListener = null;
    }

    /**
     * As in loadInterstitial, fill depends only on REWARDED_VIDEO being in
     * StandInNetworks.getFilling().
     */
    public static void loadRewardedVideo() {
        final RewardedVideoManualListener current = rewardedVideoListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            rewardedVideoLoaded = StandInNetworks.getFilling().contains(REWARDED_VIDEO);
            if (current == null) {
                return;
            }
            if (rewardedVideoLoaded) {
                current.onRewardedVideoAdReady();
            } else {
                current.onRewardedVideoAdLoadFailed(new IronSourceError(509, "No fill."));
            }
        });
    }

    /** Loaded and not yet shown; left out of StandInNetworks.filling (as reset() does), it is not available. */
    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoLoaded && StandInNetworks.getFilling().contains(REWARDED_VIDEO);
    }

    /**
     * Displays nothing; onRewardedVideoAdEnded and the reward come only when the close lambda
     * handed to StandInNetworks.setLastShown gets true.
     */
    public static void showRewardedVideo() {
        final RewardedVideoManualListener current = rewardedVideoListener;
        if (!isRewardedVideoAvailable()) {
            if (current != null) {
                current.onRewardedVideoAdShowFailed(new IronSourceError(509, "The rewarded video is not available."));
            }
            return;
        }
        rewardedVideoLoaded = false;
        final Placement placement = new Placement(REWARDED_VIDEO);
        if (current != null) {
            current.onRewardedVideoAdOpened();
            current.onRewardedVideoAdStarted();
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("IRONSOURCE", REWARDED_VIDEO,
                () -> {
                    if (current != null) {
                        current.onRewardedVideoAdClicked(placement);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (current != null) {
                        if (rewarded) {
                            current.onRewardedVideoAdEnded();
                            current.onRewardedVideoAdRewarded(placement);
                        }
                        current.onRewardedVideoAdClosed();
                    }
                    return Unit.INSTANCE;
                }));
    }
}

// Stands in for the Chartboost SDK: start-up settings and rewarded videos, which fill when their location is in StandInNetworks.filling.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

public final class Chartboost {

    public enum CBPIDataUseConsent {
        YES_BEHAVIORAL
    }

    /** Locations cached and not yet shown. */
    private static final Set<String> cached = new HashSet<>();
    private static ChartboostDelegate delegate;

    private Chartboost() {
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    /**
     * Does nothing in this stub; in the Chartboost SDK this call starts the SDK with the app id
     * and signature.
     */
    public static void startWithAppId(Context context, String appId, String appSignature) {
    }

    public static void setShouldPrefetchVideoContent(boolean shouldPrefetch) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheRewardedVideo(String location) {
        final ChartboostDelegate current = delegate;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInNetworks.getFilling().contains(location)) {
                cached.add(location);
                if (current != null) {
                    current.didCacheRewardedVideo(location);
                }
            } else {
                cached.remove(location);
                if (current != null) {
                    current.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                }
            }
        });
    }

    /** Cached and not yet shown; a location left out of StandInNetworks.filling (as reset() does) has nothing cached. */
    public static boolean hasRewardedVideo(String location) {
        return cached.contains(location) && StandInNetworks.getFilling().contains(location);
    }

    public static void showRewardedVideo(String location) {
        final ChartboostDelegate current = delegate;
        if (!hasRewardedVideo(location)) {
            if (current != null) {
                current.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
            return;
        }
        cached.remove(location);
        if (current != null) {
            current.didDisplayRewardedVideo(location);
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("CHARTBOOST", location,
                () -> {
                    if (current != null) {
                        current.didClickRewardedVideo(location);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (current != null) {
                        if (rewarded) {
                            // This stub always passes a reward of 1, where Chartboost passes the
                            // reward amount set for the ad.
                            current.didCompleteRewardedVideo(location, 1);
                        }
                        current.didDismissRewardedVideo(location);
                        current.didCloseRewardedVideo(location);
                    }
                    return Unit.INSTANCE;
                }));
    }
}

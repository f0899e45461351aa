// Stands in for the Unity Ads SDK: initialize, load and show of placements, which fill when their id is in StandInNetworks.filling.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;

import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

public final class UnityAds {

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    /** Placements loaded and not yet shown. */
    private static final Set<String> loaded = new HashSet<>();

    private UnityAds() {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInNetworks.getFilling().contains(placementId)) {
                loaded.add(placementId);
                if (listener != null) {
                    listener.onUnityAdsAdLoaded(placementId);
                }
            } else {
                loaded.remove(placementId);
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill.");
                }
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        // A placement left out of StandInNetworks.filling (as reset() does) is no longer ready.
        if (!loaded.remove(placementId) || !StandInNetworks.getFilling().contains(placementId)) {
            if (listener != null) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready.");
            }
            return;
        }
        if (listener != null) {
            listener.onUnityAdsShowStart(placementId);
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("UNITYADS", placementId,
                () -> {
                    if (listener != null) {
                        listener.onUnityAdsShowClick(placementId);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (listener != null) {
                        listener.onUnityAdsShowComplete(placementId,
                                rewarded ? UnityAdsShowCompletionState.COMPLETED : UnityAdsShowCompletionState.SKIPPED);
                    }
                    return Unit.INSTANCE;
                }));
    }
}

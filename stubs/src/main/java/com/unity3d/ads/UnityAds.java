// Stands in for the Unity Ads SDK: initialize, load and show of placements, which fill when their id is in StandInNetworks.filling.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.HashSet;
import java.util.LinkedHashSet;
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

    /** Old API. */
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    /** Old API. */
    public enum UnityAdsError {
        SHOW_ERROR
    }

    /** Old API. */
    public enum PlacementState {
        READY,
        NOT_AVAILABLE
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    /** Placements loaded and not yet shown. */
    private static final Set<String> loaded = new HashSet<>();

    /** Old API: listeners of every placement's show events. */
    private static final Set<IUnityAdsExtendedListener> listeners = new LinkedHashSet<>();

    private UnityAds() {
    }

    /** Old API. */
    public static void addListener(IUnityAdsExtendedListener listener) {
        listeners.add(listener);
    }

    /** Old API: a placement is ready when its id is in StandInNetworks.filling. */
    public static boolean isReady(String placementId) {
        // Needs no load here, unlike Unity Ads, where a placement becomes ready only once its ad
        // has been fetched.
        return StandInNetworks.getFilling().contains(placementId);
    }

    /** Old API: the events go to the listeners added with addListener. */
    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            for (IUnityAdsExtendedListener listener : listeners) {
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready.");
            }
            return;
        }
        for (IUnityAdsExtendedListener listener : listeners) {
            listener.onUnityAdsStart(placementId);
        }
        // Nothing is shown and the activity is ignored, unlike Unity Ads, which opens a
        // full-screen ad; click and finish events reach the listeners only when the recorded
        // Shown's callbacks are run.
        StandInNetworks.setLastShown(new StandInNetworks.Shown("UNITYADS", placementId,
                () -> {
                    for (IUnityAdsExtendedListener listener : listeners) {
                        listener.onUnityAdsClick(placementId);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    for (IUnityAdsExtendedListener listener : listeners) {
                        listener.onUnityAdsFinish(placementId, rewarded ? FinishState.COMPLETED : FinishState.SKIPPED);
                    }
                    return Unit.INSTANCE;
                }));
    }

    /**
     * Empty here, unlike Unity Ads, which uses it to turn debug logging on or off.
     */
    public static void setDebugMode(boolean debugMode) {
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        // Ignores the game id and always reports completion, unlike Unity Ads, which can call
        // onInitializationFailed.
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

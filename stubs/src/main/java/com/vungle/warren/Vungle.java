// Stands in for the Vungle SDK: init, consent, and placements that fill when their id is in StandInNetworks.filling.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

public final class Vungle {

    public enum Consent {
        OPTED_OUT
    }

    /** Placements loaded and not yet played. */
    private static final Set<String> loaded = new HashSet<>();
    private static Consent consentStatus;
    private static String consentMessageVersion;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        // Ignores the app id and always reports onSuccess, unlike Vungle, which can call onError.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
    }

    public static Consent getConsentStatus() {
        return consentStatus;
    }

    public static String getConsentMessageVersion() {
        return consentMessageVersion;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInNetworks.getFilling().contains(placementId)) {
                loaded.add(placementId);
                if (callback != null) {
                    callback.onAdLoad(placementId);
                }
            } else {
                loaded.remove(placementId);
                if (callback != null) {
                    callback.onError(placementId, new VungleException("No fill."));
                }
            }
        });
    }

    /** Loaded and not yet played; a placement left out of StandInNetworks.filling (as reset() does) cannot play. */
    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId) && StandInNetworks.getFilling().contains(placementId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!canPlayAd(placementId)) {
            if (callback != null) {
                callback.onError(placementId, new VungleException("The ad is not ready."));
            }
            return;
        }
        loaded.remove(placementId);
        if (callback != null) {
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
        }
        final boolean[] clicked = {false};
        // Nothing is played and the config is ignored, unlike Vungle, which opens a full-screen
        // ad; click, reward and end callbacks come only when the recorded Shown's callbacks are
        // run.
        StandInNetworks.setLastShown(new StandInNetworks.Shown("VUNGLE", placementId,
                () -> {
                    clicked[0] = true;
                    if (callback != null) {
                        callback.onAdClick(placementId);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (callback != null) {
                        if (rewarded) {
                            callback.onAdRewarded(placementId);
                        }
                        callback.onAdEnd(placementId, rewarded, clicked[0]);
                        callback.onAdEnd(placementId);
                    }
                    return Unit.INSTANCE;
                }));
    }
}

// Stands in for the StartApp (Start.io) SDK: a full-page or rewarded ad, which fills when its mode's name
// ("FULLPAGE" or "REWARDED_VIDEO") is in StandInNetworks.filling, since StartApp loads take no placement id.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

import kotlin.Unit;

public class StartAppAd extends Ad {

    public enum AdMode {
        FULLPAGE,
        REWARDED_VIDEO
    }

    private AdMode mode;
    private boolean ready;
    private VideoListener videoListener;

    /**
     * The context is ignored.
     */
    public StartAppAd(Context context) {
    }

    /**
     * The preferences are ignored; whether the ad fills depends only on the mode's name being in
     * StandInNetworks.getFilling().
     */
    public void loadAd(AdMode adMode, AdPreferences preferences, AdEventListener listener) {
        mode = adMode;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInNetworks.getFilling().contains(adMode.name())) {
                ready = true;
                errorMessage = null;
                if (listener != null) {
                    listener.onReceiveAd(this);
                }
            } else {
                errorMessage = "No fill.";
                if (listener != null) {
                    listener.onFailedToReceiveAd(this);
                }
            }
        });
    }

    /** Loaded and not yet shown. */
    public boolean isReady() {
        return ready;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * Displays nothing, unlike the real SDK; onVideoCompleted comes only when the close lambda
     * handed to StandInNetworks.setLastShown gets true.
     */
    public boolean showAd(AdDisplayListener listener) {
        if (!ready) {
            errorMessage = "The ad is not ready.";
            if (listener != null) {
                listener.adNotDisplayed(this);
            }
            return false;
        }
        ready = false;
        if (listener != null) {
            listener.adDisplayed(this);
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("StartIO", mode.name(),
                () -> {
                    if (listener != null) {
                        listener.adClicked(this);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (rewarded && videoListener != null) {
                        videoListener.onVideoCompleted();
                    }
                    if (listener != null) {
                        listener.adHidden(this);
                    }
                    return Unit.INSTANCE;
                }));
        return true;
    }
}

// Stands in for the Google Mobile Ads SDK (old API): an interstitial ad, which fills when its ad unit id is in StandInNetworks.filling.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;

import kotlin.Unit;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * This stub ignores the request and never checks that an ad unit id was set, unlike the older
     * Google Mobile Ads InterstitialAd, whose loadAd throws IllegalStateException then.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = StandInNetworks.getFilling().contains(adUnitId);
            if (adListener == null) {
                return;
            }
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
            }
        });
    }

    public void show() {
        final AdListener listener = adListener;
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("ADMOB", adUnitId,
                () -> {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                    return Unit.INSTANCE;
                }));
    }
}

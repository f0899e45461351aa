// Stands in for the Google Mobile Ads SDK: a banner view, which fills when its ad unit id is in StandInNetworks.filling.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adivery.stubs.StandInNetworks;

import kotlin.Unit;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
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
     * This stub ignores the request and checks neither ad size nor ad unit id, unlike the Google
     * Mobile Ads SDK, which throws IllegalStateException when either is unset.
     */
    public void loadAd(AdRequest request) {
        final String unitId = adUnitId;
        final AdListener listener = adListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (StandInNetworks.getFilling().contains(unitId)) {
                listener.onAdLoaded();
                StandInNetworks.setLastShown(new StandInNetworks.Shown("ADMOB", unitId,
                        () -> {
                            listener.onAdClicked();
                            return Unit.INSTANCE;
                        },
                        rewarded -> Unit.INSTANCE));
            } else {
                listener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
            }
        });
    }
}

// Stands in for the Unity Ads SDK: a banner view, which fills when its placement id is in StandInNetworks.filling.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adivery.stubs.StandInNetworks;

import kotlin.Unit;

public class BannerView extends FrameLayout {

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        // The size is ignored and nothing is drawn in the view, unlike Unity Ads, which lays out a
        // banner ad of that size.
        super(activity);
        this.placementId = placementId;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        final IListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == null) {
                return;
            }
            if (StandInNetworks.getFilling().contains(placementId)) {
                current.onBannerLoaded(this);
                StandInNetworks.setLastShown(new StandInNetworks.Shown("UNITYADS", placementId,
                        () -> {
                            current.onBannerClick(this);
                            return Unit.INSTANCE;
                        },
                        rewarded -> Unit.INSTANCE));
            } else {
                current.onBannerFailedToLoad(this, new BannerErrorInfo("No fill."));
            }
        });
    }
}

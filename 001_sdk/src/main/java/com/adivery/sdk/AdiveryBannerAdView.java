/*
 * Public banner view that forwards every constructor and method unchanged to
 * AdiveryBannerAdViewBase; the overrides add no logic, so any change to banner behavior belongs in
 * the base class.
 */
package com.adivery.sdk;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Nullable;

public class AdiveryBannerAdView extends AdiveryBannerAdViewBase {
    /**
     * The constructors follow the Android view pattern of context, XML attributes, default style
     * attribute and default style resource, and each passes its arguments straight up.
     */
    public AdiveryBannerAdView(@Nullable Context context) {
        super(context);
    }

    public AdiveryBannerAdView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdiveryBannerAdView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdiveryBannerAdView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The no-argument load takes no placement ID, while the other load passes its ID through.
     */
    @Override
    public void loadAd() {
        super.loadAd();
    }

    @Override
    public void loadAd(@NonNull String placementId) {
        super.loadAd(placementId);
    }

    @Override
    public void setBannerAdListener(@NonNull AdiveryAdListener listener) {
        super.setBannerAdListener(listener);
    }

    @Override
    public void setBannerSize(@NonNull BannerSize size) {
        super.setBannerSize(size);
    }

    @Override
    public void setPlacementId(@NonNull String placementId) {
        super.setPlacementId(placementId);
    }

}

/*
 * Public native ad view that passes every constructor and method straight to
 * AdiveryNativeAdViewBase and adds no logic, so any change to native ad behavior belongs in the
 * base class.
 */
package com.adivery.sdk;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Nullable;

public class AdiveryNativeAdView extends AdiveryNativeAdViewBase {
    public AdiveryNativeAdView(@NonNull Context context) {
        super(context);
    }

    public AdiveryNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdiveryNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdiveryNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The placement ID and listener setters accept null and forward it unchanged.
     */
    @Override
    public void setPlacementId(@Nullable String placementId) {
        super.setPlacementId(placementId);
    }

    @Override
    public void setListener(@Nullable AdiveryAdListener listener) {
        super.setListener(listener);
    }

    /**
     * The layout is given as an XML resource ID and passed through as is.
     */
    @Override
    public void setNativeAdLayout(int xmlResourceId) {
        super.setNativeAdLayout(xmlResourceId);
    }

    /**
     * One load takes a nullable placement ID and the other takes none; both only delegate.
     */
    @Override
    public void loadAd(@Nullable String placementId) {
        super.loadAd(placementId);
    }

    @Override
    public void loadAd() {
        super.loadAd();
    }
}

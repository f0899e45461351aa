/*
 * Abstract native ad whose subclasses supply the text, icon and image (as drawables and URLs) and
 * record impressions and clicks. It may carry a list of further ads of the same type, and it
 * exposes its image through the Google Mobile Ads MediaContent interface as a fixed 16:9 still
 * with no video.
 */
package com.adivery.sdk.networks.adivery;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.adivery.sdk.NativeAd;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class AdiveryNativeAd extends NativeAd {

    /**
     * Starts as null, so getExtraAds returns null rather than an empty list until setExtraAds
     * stores a list reference.
     */
    public List<AdiveryNativeAd> extraAds = null;

    public List<AdiveryNativeAd> getExtraAds() {
        return extraAds;
    }

    public void setExtraAds(List<AdiveryNativeAd> extraAds) {
        this.extraAds = extraAds;
    }

    public abstract String getHeadline();

    public abstract String getDescription();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    public abstract @Nullable
    Drawable getIcon();


    public abstract @Nullable Drawable getImage();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    /**
     * Each call builds a new adapter, whose main image is read from getImage() on every access,
     * not captured once.
     */
    public MediaContent getMediaContent() {
        return new MediaContent() {
            @Override
            public float getAspectRatio() {
                // Casting before dividing keeps float math, giving about 1.778 instead of the
                // integer result 1.
                return (float) 16 / 9;
            }

            @Override
            public float getDuration() {
                return 0;
            }

            @Override
            public float getCurrentTime() {
                return 0;
            }

            @Override
            public VideoController getVideoController() {
                return null;
            }

            @Override
            public boolean hasVideoContent() {
                return false;
            }

            @Override
            public @Nullable
            Drawable getMainImage() {
                return getImage();
            }

            @Override
            public void setMainImage(@Nullable Drawable drawable) {
            }
        };
    }

    public abstract void recordImpression();

    public abstract void recordClick();

}

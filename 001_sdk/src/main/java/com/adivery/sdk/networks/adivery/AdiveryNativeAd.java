package com.adivery.sdk.networks.adivery;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.adivery.sdk.NativeAd;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

public abstract class AdiveryNativeAd extends NativeAd {
    abstract public void recordImpression();

    abstract public void recordClick();

    abstract public String getHeadline();

    abstract public String getDescription();

    abstract public String getAdvertiser();

    abstract public String getCallToAction();

    abstract public Drawable getIcon();

    abstract public Drawable getImage();

    @Override
    public MediaContent getMediaContent() {
        // A new object is built on each call, and getMainImage() asks getImage() each time rather
        // than keeping a copy.
        return new MediaContent() {

            @Override
            public float getAspectRatio() {
                // The aspect ratio is always 16:9 (about 1.78), whatever the size of the image
                // returned by getImage().
                return 16.0f / 9.0f;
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
                // This content is image-only, so it reports zero duration and time and no video
                // controller.
                return false;
            }

            @Nullable
            @Override
            public Drawable getMainImage() {
                return getImage();
            }

            @Override
            public void setMainImage(@Nullable Drawable drawable) {

            }
        };
    }
}

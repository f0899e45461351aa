/*
 * Public media view for native ads that hands every constructor and setter unchanged to
 * AdiveryNativeAdMediaViewBase and keeps its signatures and return values as they are.
 */
package com.adivery.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class AdiveryNativeAdMediaView extends AdiveryNativeAdMediaViewBase {
    public AdiveryNativeAdMediaView(@NonNull Context context) {
        super(context);
    }

    public AdiveryNativeAdMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdiveryNativeAdMediaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdiveryNativeAdMediaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns whatever ImageView the base class produces for the drawable, and that result may be
     * null; the drawable passed in may also be null.
     */
    @Nullable
    @Override
    public ImageView setMediaImage(@Nullable Drawable drawable) {
        return super.setMediaImage(drawable);
    }

    /**
     * Returns the non-null Google Mobile Ads MediaView that the base class produces for the
     * content, even when the content passed in is null.
     */
    @NonNull
    @Override
    public MediaView setMediaContent(@Nullable MediaContent content) {
        return super.setMediaContent(content);
    }
}

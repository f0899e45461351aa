// Stands in for the Google Mobile Ads SDK: the view that shows a native ad's media.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {

    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    /**
     * Shows only the main image, if there is one; the real view can also play video.
     */
    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
        removeAllViews();
        if (mediaContent != null && mediaContent.getMainImage() != null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(mediaContent.getMainImage());
            addView(image);
        }
    }
}

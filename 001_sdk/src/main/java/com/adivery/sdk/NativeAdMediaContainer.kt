/*
 * Shows one piece of native-ad media at a time: either a Google Mobile Ads MediaView built from
 * MediaContent or a center-cropped ImageView from a Drawable. Each setter returns the view it
 * adds, or null when no image is given.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.MediaView

open class NativeAdMediaContainer : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    open fun setMediaContent(mediaContent: MediaContent?): MediaView {
        // Earlier media is dropped first, so repeated calls never stack views.
        removeAllViews()
        val mediaView = MediaView(context)
        mediaView.setMediaContent(mediaContent)
        addView(mediaView)
        return mediaView
    }

    open fun setMediaImage(image: Drawable?): ImageView? {
        // A null image hides the whole container and keeps its old children. Passing an image
        // later does not make the container visible again.
        if (image == null) {
            visibility = GONE
            return null
        }

        removeAllViews()
        val imageView = ImageView(context)
        imageView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(image)
        addView(imageView)
        return imageView
    }
}

/*
 * A FrameLayout that shows a native ad's media. It holds either a Google Mobile Ads MediaView
 * bound to the given MediaContent or a center-cropped image filling the layout, and either one
 * replaces the earlier children. Both setters return the view they add so callers can keep a
 * reference to it.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.MediaView

open class AdiveryNativeAdMediaViewBase : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    )

    /**
     * Always adds a new MediaView, even when mediaContent is null; the null is passed on to
     * MediaView.setMediaContent.
     */
    open fun setMediaContent(mediaContent: MediaContent?): MediaView {
        removeAllViews()
        return MediaView(context)
            .apply {
                setMediaContent(mediaContent)
                this@AdiveryNativeAdMediaViewBase.addView(this)
            }
    }

    open fun setMediaImage(image: Drawable?): ImageView? {
        return when {
            // A null image hides this whole view and returns null, leaving current children in
            // place. Nothing in this class makes the view visible again, so a later image stays
            // hidden unless the caller resets visibility.
            image == null -> {
                visibility = View.GONE
                null
            }
            else -> {
                removeAllViews()
                ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageDrawable(image)
                    this@AdiveryNativeAdMediaViewBase.addView(this)
                }
            }
        }
    }
}

/*
 * A FrameLayout that loads a native ad for a placement id, inflates a layout with fixed view ids,
 * and fills those views from the loaded ad. The placement id and layout come from XML attributes
 * or from the setters. Adivery.loadNativeAd reports through nativeCallback, which tells the
 * listener and then assigns the ad. The nativeAd setter releases the old ad and rebinds, with
 * separate paths for AdiveryNativeAd and AdMobNativeAd. Impressions are counted through
 * ViewVisibilityTracker on this view. Binding needs the layout to be set first, because
 * updateAdViews does nothing while callToActionView is null.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import com.adivery.sdk.networks.admob.AdMobNativeAd
import com.google.android.gms.ads.nativead.NativeAdView

open class BaseNativeAdView : FrameLayout {
    var headlineView: TextView? = null
    var descriptionView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: Button? = null
    var iconView: ImageView? = null

    /**
     * Assigning an ad releases the previous one and rebinds the views right away. Assigning null
     * only releases the previous ad and stops impression tracking.
     */
    private var nativeAd: NativeAd? = null
        set(value) {
            releaseAd()
            field = value
            updateAdViews()
        }
    private var placementId: String? = null
    private var listener: AdiveryAdListener? = null
    /**
     * The listener's onAdLoaded runs before the ad is assigned, so it fires before any view is
     * bound. Both load failures and show failures reach the listener as onError.
     */
    private val nativeCallback = object : AdiveryNativeCallback() {
        override fun onAdLoaded(ad: NativeAd) {
            notifyAdLoaded()
            nativeAd = ad
        }

        override fun onAdShown() {
            notifyAdShown()
        }

        override fun onAdLoadFailed(reason: String) {
            notifyError(reason)
        }

        override fun onAdClicked() {
            notifyAdClicked()
        }

        override fun onAdShowFailed(reason: String) {
            notifyError(reason)
        }
    }

    constructor(context: Context) : super(context, null) {
        readAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)

    }

    @SuppressLint("NewApi")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        readAttributes(context, attrs)

    }


    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // -1 marks that no layout attribute was given. Both TypedArrays are recycled in finally
        // even if a read throws, and the layout is inflated only after that.
        var layoutResId = -1
        val nativeAdAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.AdiveryNativeAdView, 0, 0)
        val adiveryStyle = context.theme.obtainStyledAttributes(attrs, R.styleable.Ad, 0, 0)
        try {
            layoutResId = nativeAdAttrs.getResourceId(R.styleable.AdiveryNativeAdView_adivery_native_ad_layout, -1)
            placementId = adiveryStyle.getString(R.styleable.Ad_placement_id)
        } finally {
            nativeAdAttrs.recycle()
            adiveryStyle.recycle()
        }
        if (layoutResId != -1) {
            setNativeAdLayout(layoutResId)
        }
    }

    private fun notifyAdClicked() {
        listener?.onAdClicked()
    }

    private fun notifyError(reason: String) {
        listener?.onError(reason)
    }

    private fun notifyAdShown() {
        listener?.onAdShown()
    }

    private fun notifyAdLoaded() {
        listener?.onAdLoaded()
    }

    /**
     * Tracking is cleared first so an earlier ad's tracker never outlives a rebind. Nothing binds
     * until both an ad and an inflated layout exist. The two type checks are independent, so a
     * NativeAd of any other type is left unbound.
     */
    private fun updateAdViews() {
        clearImpressionTracking()
        val nativeAd = this.nativeAd ?: return
        if (this.callToActionView == null) {
            return
        }
        if (nativeAd is AdiveryNativeAd) {
            bindAdiveryAd()
        }
        if (nativeAd is AdMobNativeAd) {
            bindAdMobAd()
        }
    }

    private fun bindAdMobAd() {
        // The asset views stay where the inflated layout placed them; the NativeAdView only
        // receives references to them and is added as an extra child. Visibility is tracked on
        // this container, not on adView.
        val adMobNativeAd = nativeAd as AdMobNativeAd
        val adView = NativeAdView(context)
        ViewVisibilityTracker.track(this, 1000, 0.9f, AdMobImpressionListener(adMobNativeAd, this))
        // Set other ad assets.
        adView.headlineView = headlineView
        adView.callToActionView = callToActionView
        headlineView?.text = adMobNativeAd.getHeadline()
        callToActionView?.text = adMobNativeAd.getCallToAction()
        setTextOrHide(descriptionView, adMobNativeAd.getDescription() ?: "")
        setTextOrHide(advertiserView, adMobNativeAd.getAdvertiser() ?: "")
        setImageOrHide(iconView, adMobNativeAd.getIcon())
        val mediaView = findViewById<AdiveryNativeAdMediaView>(R.id.adivery_image)
        // With the MediaView class present, the full media content is handed over; otherwise only
        // the image is. If the layout has no adivery_image, a null view is registered.
        if (hasMediaViewClass()) {
            adView.mediaView = mediaView?.setMediaContent(adMobNativeAd.nativeAd.mediaContent)
        } else {
            adView.imageView = mediaView?.setMediaImage(adMobNativeAd.getImage())
        }
        adView.bodyView = descriptionView
        adView.advertiserView = advertiserView
        adView.iconView = iconView

        adView.setNativeAd(adMobNativeAd.nativeAd)
        // A NativeAdView from an earlier bind is removed, so only this one stays.
        (childCount - 1 downTo 0).filter { getChildAt(it) is NativeAdView }.forEach { removeViewAt(it) }
        addView(adView)
    }

    /**
     * Checks the classpath by reflection on every bind, returning false on ClassNotFoundException.
     */
    private fun hasMediaViewClass(): Boolean {
        try {
            Class.forName("com.google.android.gms.ads.nativead.MediaView")
            return true
        } catch (e: ClassNotFoundException) {
            return false
        }
    }

    private fun bindAdiveryAd() {
        // The !! operators rely on setNativeAdLayout having required the headline and
        // call-to-action views. The click listener set here is removed again by releaseAd and on
        // detach.
        val adiveryAd = nativeAd as AdiveryNativeAd
        ViewVisibilityTracker.track(this, 1000, 0.9f, NativeImpressionListener(adiveryAd, this))
        headlineView!!.text = adiveryAd.headline
        callToActionView!!.text = adiveryAd.callToAction
        callToActionView!!.setOnClickListener { adiveryAd.recordClick() }

        setTextOrHide(descriptionView, adiveryAd.description ?: "")
        setTextOrHide(advertiserView, adiveryAd.advertiser ?: "")
        setImageOrHide(iconView, adiveryAd.icon)
        val mediaView = findViewById<AdiveryNativeAdMediaView>(R.id.adivery_image)
        mediaView?.setMediaImage(adiveryAd.image)
    }

    private fun clearImpressionTracking() {
        ViewVisibilityTracker.untrack(this)
    }

    /**
     * A missing view is skipped. Null or empty text hides the view with GONE, so a description of
     * "" collapses its row. Callers turn null into "" with the elvis operator.
     */
    private fun setTextOrHide(textView: TextView?, text: String?) {
        if (textView == null) return
        if (TextUtils.isEmpty(text)) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }


    /**
     * This reads the outgoing ad, because the setter calls it before assigning the new value. Only
     * AdMob ads are destroyed; an Adivery ad just loses its click handler.
     */
    private fun releaseAd() {
        callToActionView?.setOnClickListener(null)
        val nativeAd = nativeAd
        if (nativeAd is AdMobNativeAd) {
            nativeAd.nativeAd.destroy()
        }
    }

    /**
     * Same rule as setTextOrHide: a null drawable hides the view, and a missing view is skipped.
     */
    private fun setImageOrHide(imageView: ImageView?, drawable: Drawable?) {
        imageView?.apply {
            if (drawable == null) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setImageDrawable(drawable)
            }
        }
    }


    /**
     * When the tracker reports the container shown, tracking stops; when it reports an impression,
     * the impression is recorded on the AdMob ad.
     */
    private class AdMobImpressionListener(private val ad: AdMobNativeAd, private val container: BaseNativeAdView) : ViewVisibilityTracker.VisibilityListener {
        override fun onShown() {
            ViewVisibilityTracker.untrack(this.container)
        }

        override fun onImpression() {
            ad.recordImpression()
        }

    }

    /**
     * Same as AdMobImpressionListener, but it records the impression on an Adivery ad.
     */
    private class NativeImpressionListener(private val ad: AdiveryNativeAd, private val container: BaseNativeAdView) : ViewVisibilityTracker.VisibilityListener {

        override fun onShown() {
            ViewVisibilityTracker.untrack(this.container)
        }

        override fun onImpression() {
            ad.recordImpression()
        }

    }

    /**
     * A null listener is allowed; the notify helpers then do nothing.
     */
    open fun setListener(listener: AdiveryAdListener?) {
        this.listener = listener
    }

    open fun setPlacementId(placementId: String?) {
        this.placementId = placementId
    }

    /**
     * The stored id is replaced even by null, and a null id makes the load a no-op.
     */
    open fun loadAd(placementId: String?) {
        setPlacementId(placementId)
        loadAd()
    }

    /**
     * Nothing is requested without a placement id. The result arrives later through
     * nativeCallback, not as a return value.
     */
    open fun loadAd() {
        this.placementId ?: return
        Adivery.loadNativeAd(context, this.placementId!!, nativeCallback)
    }

    open fun setNativeAdLayout(@LayoutRes layoutResId: Int) {
        // This clears the previous layout and any NativeAdView added by an earlier AdMob bind.
        // Optional views whose ids are missing stay null and are skipped when binding.
        removeAllViews()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(layoutResId, this, true)

        headlineView = findViewById<TextView>(R.id.adivery_headline)
        descriptionView = findViewById<TextView>(R.id.adivery_description)
        advertiserView = findViewById<TextView>(R.id.adivery_advertiser)
        callToActionView = findViewById<Button>(R.id.adivery_call_to_action)
        iconView = findViewById<ImageView>(R.id.adivery_icon)

        // Both checks run after inflation and throw IllegalArgumentException, leaving the inflated
        // views in place. If they pass, the current ad is rebound into the new views.
        require(headlineView != null) { "You must provide adivery_headline in native ad layout." }
        require(callToActionView != null) { "You must provide adivery_call_to_action in native ad layout." }

        updateAdViews()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This restores the impression tracking and the click listener cleared on an earlier
        // detach.
        updateAdViews()
    }


    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The ad is kept for a later attach and released only when a new ad replaces it.
        clearImpressionTracking()
        callToActionView?.setOnClickListener(null)
    }


}

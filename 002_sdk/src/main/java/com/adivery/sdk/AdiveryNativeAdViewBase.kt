/*
 * A FrameLayout that loads a native ad for a placement, inflates a chosen layout when the ad
 * arrives, and fills that layout from either an Adivery or an AdMob ad. Placement and layout come
 * from XML attributes or setters, and loadAd passes the private callback to
 * Adivery.loadNativeAdsIntoView. That callback's onAdLoaded inflates layoutResId, binds the child
 * views, stores the ad and calls bindNativeAd. Binding starts visibility tracking whose listener
 * records the impression, while detaching stops tracking and may cancel adLoader. Callback events
 * are forwarded to the app's AdiveryAdListener, and layoutResId must be set before an ad arrives
 * because it is what gets inflated.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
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

open class AdiveryNativeAdViewBase : FrameLayout {
    var wrapperView: View? = null
    var headlineView: TextView? = null
    var descriptionView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: Button? = null
    var iconView: ImageView? = null
    /**
     * Assigned outside this class; both attach and detach check isInitialized first, since the
     * view can attach or detach before it is assigned.
     */
    internal lateinit var adLoader: NativeAdLoader

    private var nativeAd : NativeAd? = null
    private var placementId: String? = null
    private var listener: AdiveryAdListener? = null
    /**
     * True from loadAd until the callback's onAdLoaded; while it is set, onAttachedToWindow skips
     * rebinding.
     */
    private var loading: Boolean = false
    /**
     * Set only by loadAd and never cleared, so once a load has finished, every later attach
     * rebinds the stored ad.
     */
    private var adRequested: Boolean = false
    /**
     * Stays 0 until setNativeAdLayout or the XML attribute sets it; onAdLoaded inflates whatever
     * value is stored here.
     */
    @LayoutRes
    private var layoutResId: Int = 0

    constructor(context: Context) : super(context, null) {
        readAttributes(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        readAttributes(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context, attributeSet, defStyleAttr
    ) {
        readAttributes(context, attributeSet)
    }

    @SuppressLint("NewApi")
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attributeSet, defStyleAttr, defStyleRes
    ) {
        readAttributes(context, attributeSet)
    }

    /**
     * Both TypedArrays are recycled in finally, even when a read throws. A missing layout
     * attribute keeps the value -1, so setNativeAdLayout is skipped and layoutResId is left
     * unchanged; a missing placement_id leaves placementId null.
     */
    internal fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        val nativeAdAttributes = context.theme.obtainStyledAttributes(
            attributeSet, R.styleable.AdiveryNativeAdView, 0, 0
        )
        val adAttributes =
            context.theme.obtainStyledAttributes(attributeSet, R.styleable.Ad, 0, 0)
        var resourceId = -1
        try {
            resourceId = nativeAdAttributes.getResourceId(R.styleable.AdiveryNativeAdView_adivery_native_ad_layout, -1)
            placementId = adAttributes.getString(R.styleable.Ad_placement_id)
        } finally {
            nativeAdAttributes.recycle()
            adAttributes.recycle()
        }
        if (resourceId != -1) {
            setNativeAdLayout(resourceId)
        }
    }

    internal fun notifyClicked() {
        listener?.onAdClicked()
    }

    internal fun notifyError(reason: String) {
        listener?.onError(reason)
    }

    internal fun notifyShown() {
        listener?.onAdShown()
    }

    internal fun notifyLoaded() {
        listener?.onAdLoaded()
    }

    /**
     * Wrapper, headline and call-to-action are required and checked in that order, so a layout
     * missing two of them reports only the first. Description, advertiser and icon may be absent
     * and then stay null.
     */
    internal fun bindViews(view: View) {
        wrapperView = view.findViewById(R.id.adivery_wrapper)
        headlineView = view.findViewById(R.id.adivery_headline)
        descriptionView = view.findViewById(R.id.adivery_description)
        advertiserView = view.findViewById(R.id.adivery_advertiser)
        callToActionView = view.findViewById(R.id.adivery_call_to_action)
        iconView = view.findViewById(R.id.adivery_icon)
        if (wrapperView == null) {
            throw IllegalArgumentException("You must provide adivery_wrapper in native ad layout.")
        } else if (headlineView == null) {
            throw IllegalArgumentException("You must provide adivery_headline in native ad layout.")
        } else if (callToActionView == null) {
            throw IllegalArgumentException("You must provide adivery_call_to_action in native ad layout.")
        }
    }

    /**
     * Tracking is cleared first, so a rebind starts from an untracked view. The method then
     * returns silently until both an ad and a bound call-to-action view exist, and it picks the
     * binder by the ad's concrete type.
     */
    internal fun bindNativeAd() {
        clearTracking()
        nativeAd ?: return
        callToActionView ?: return
        if (nativeAd is AdiveryNativeAd) {
            bindAdiveryAd()
        }
        if (nativeAd is AdMobNativeAd) {
            bindAdMobAd()
        }
    }

    /**
     * The layout must contain a NativeAdView with the id adivery_native_ad_view. The child views
     * are registered with it and no click listeners are set here, and setNativeAd runs last, after
     * every asset view is assigned.
     */
    private fun bindAdMobAd() {
        val ad = nativeAd as AdMobNativeAd
        val adView = findViewById<NativeAdView>(R.id.adivery_native_ad_view)
        ViewVisibilityTracker.track(this, 1000, 0.9f, AdMobViewListener(ad, this))

        adView.headlineView = headlineView
        adView.callToActionView = callToActionView
        adView.bodyView = descriptionView
        adView.advertiserView = advertiserView
        adView.iconView = iconView
        headlineView?.text = ad.getHeadline()
        callToActionView?.text = ad.getCallToAction()
        Log.i("NativeAd","${ad.getHeadline()}")
        // A null description or advertiser becomes "", which setTextOrHide hides.
        setTextOrHide(descriptionView, ad.getDescription() ?: "")
        setTextOrHide(advertiserView, ad.getAdvertiser() ?: "")
        setImageOrHide(iconView, ad.getIcon())

        val uiContainer = findViewById<AdiveryNativeAdMediaView>(R.id.adivery_image)
        // Media is attached only when the ad has media content; if the layout has no adivery_image
        // view, null is assigned as mediaView.
        if (ad.nativeAd.mediaContent != null) {
            val mediaView = uiContainer?.setMediaContent(ad.nativeAd.mediaContent)
            adView.mediaView = mediaView
        }
        adView.setNativeAd(ad.nativeAd)
    }

    /**
     * Unlike the AdMob path, clicks are recorded here: both the call-to-action and the wrapper
     * record a click on the ad. The !! uses rely on bindViews having already rejected layouts
     * without these views.
     */
    private fun bindAdiveryAd() {
        val ad = nativeAd as AdiveryNativeAd? ?: return
        ViewVisibilityTracker.track(this, 1000, 0.9f, AdiveryViewListener(ad, this))
        headlineView!!.text = ad.headline
        AdiveryLogger.logDebug("headline is not null")
        callToActionView!!.text = ad.callToAction
        AdiveryLogger.logDebug("cta is not null")
        callToActionView!!.setOnClickListener { view -> onCallToActionClick(ad, view) }
        wrapperView!!.setOnClickListener { view -> onWrapperClick(ad, view) }
        setTextOrHide(descriptionView, ad.description ?: "")
        AdiveryLogger.logDebug("setting description")
        setTextOrHide(advertiserView, ad.advertiser ?: "")
        AdiveryLogger.logDebug("setting advertiser")
        // Unlike description, a null icon leaves the icon view as it was instead of hiding it; a
        // null image likewise leaves adivery_image untouched.
        if (ad.icon != null ) {
            setImageOrHide(iconView, ad.icon)
            AdiveryLogger.logDebug("setting icon")
        }
        val imageView = findViewById<AdiveryNativeAdMediaView>(R.id.adivery_image)
        val image = ad.image
        if (image != null) {
            imageView?.setMediaImage(image)
            AdiveryLogger.logDebug("setting image")
        }
    }

    private fun clearTracking() {
        ViewVisibilityTracker.untrack(this@AdiveryNativeAdViewBase)
    }

    /**
     * Null or empty text sets GONE, so the view takes no space. For example, "" becomes GONE,
     * while "Shop" becomes VISIBLE with that text. A null view is skipped silently, which allows
     * optional layout parts.
     */
    private fun setTextOrHide(textView: TextView?, text: String?) {
        textView ?: return
        if (TextUtils.isEmpty(text)) {
            textView.visibility = GONE
        } else {
            textView.visibility = VISIBLE
            textView.text = text
        }
    }

    internal fun onReset() {

    }

    private fun setImageOrHide(imageView: ImageView?, image: Drawable?) {
        imageView ?: return
        if (image == null) {
            imageView.visibility = GONE
        } else {
            imageView.visibility = VISIBLE
            imageView.setImageDrawable(image)
        }
    }

    open fun setListener(listener: AdiveryAdListener?) {
        this.listener = listener
    }

    open fun setPlacementId(placementId: String?) {
        this.placementId = placementId
    }

    /**
     * Clears the current content before storing the new placement, so the old ad disappears while
     * the next one loads.
     */
    open fun loadAd(placementId: String?) {
        removeAllViews()
        setPlacementId(placementId)
        loadAd()
    }

    /**
     * Does nothing without a placement; otherwise it marks a load as in flight and asks the
     * Adivery singleton to deliver into this view through callback.
     */
    open fun loadAd() {
        val placementId = this.placementId ?: return
        adRequested = true
        loading = true
        Adivery.getInstance().loadNativeAdsIntoView(context, placementId, callback, this, 1, true)

    }

    /**
     * Removes the current children but does not re-inflate; the new layout takes effect on the
     * next onAdLoaded.
     */
    open fun setNativeAdLayout(@LayoutRes layoutResId: Int) {
        removeAllViews()
        this.layoutResId = layoutResId
    }

    /**
     * On reattach, a finished load is bound again, which restarts the visibility tracking that
     * detach stopped. If adLoader is set, has no unavailable adapter for the placement, is still
     * loading and the stored ad is an Adivery ad, the call-to-action gets a listener that records
     * a click.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AdiveryLogger.logDebug("on attach to window")
        val placementId = this.placementId ?: return
        if (::adLoader.isInitialized) {
            val callToAction = callToActionView
            if (!adLoader.hasUnavailableAdapter(placementId) && adLoader.isLoading()) {
                if (nativeAd is AdiveryNativeAd) {
                    callToAction?.setOnClickListener { view -> onViewClick(this, view) }
                }
            }
        }
        if (!loading && adRequested) {
            AdiveryLogger.logDebug("loading new ad")
            bindNativeAd()
        }
    }

    /**
     * Tracking is cleared before anything else. The loader is cancelled only when a placement
     * exists, adLoader is initialized and hasUnavailableAdapter is false for that placement.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearTracking()
        onReset()
        AdiveryLogger.logDebug("on detach to window")
        val placementId = this.placementId ?: return
        if (::adLoader.isInitialized) {
            if (!adLoader.hasUnavailableAdapter(placementId)
            ) {
                adLoader.cancel()
            }
        }
    }

    private val callback = object : AdiveryNativeCallback() {
        // The app is notified before inflation. All children are then replaced by a fresh
        // inflation of layoutResId, and bindViews runs before nativeAd is stored and bound,
        // because binding needs the views it looks up.
        override fun onAdLoaded(ad: NativeAd) {
            AdiveryLogger.logDebug("adivery native ad ${ad.allAds.size}")
            loading = false
            notifyLoaded()
            removeAllViews()
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(layoutResId, this@AdiveryNativeAdViewBase, true)
            bindViews(view)
            this@AdiveryNativeAdViewBase.nativeAd = ad
            bindNativeAd()
        }

        override fun onAdShown() {
            notifyShown()
        }

        override fun onAdClicked() {
            notifyClicked()
        }

        // Load and show failures both reach the app as onError with the same reason; loading is
        // not cleared here, so a later attach does not rebind.
        override fun onAdLoadFailed(reason: String) {
            notifyError(reason)
        }

        override fun onAdShowFailed(reason: String) {
            notifyError(reason)
        }

    }
    /**
     * Each handler ignores the clicked View and records one click. onViewClick reads the ad from
     * the view at click time, so the click goes to whichever ad is stored then.
     */
    companion object{
        internal fun onCallToActionClick(ad: AdiveryNativeAd, view: View) {
            ad.recordClick()
        }

        internal fun onWrapperClick(ad: AdiveryNativeAd, view: View) {
            ad.recordClick()
        }

        private fun onViewClick(adView: AdiveryNativeAdViewBase, view: View) {
            val nativeAd = adView.nativeAd as AdiveryNativeAd
            nativeAd.recordClick()
        }
    }
}

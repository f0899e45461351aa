/*
 * Hosts a native ad inside a FrameLayout. XML attributes or setters supply a placement and a
 * layout resource, and loadAd asks the Adivery singleton to load into this view. The private
 * callback then inflates the layout, binds its child views and shows the ad. Binding branches on
 * the ad's runtime type: Adivery ads get text, images and click handlers set directly, while AdMob
 * ads are wired into a NativeAdView that the layout must contain. Both paths register this view
 * with ViewVisibilityTracker, whose listener records the impression and untracks the view once
 * shown. The loading and reloadPending flags, plus adLoader if it is assigned, decide what happens
 * when the view attaches to or detaches from a window.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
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
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.adivery.sdk.ViewVisibilityTracker.VisibilityListener as TrackingListener

open class OrderedNativeAdViewBase : FrameLayout {
    /**
     * These views are filled by bindViews from the inflated layout. Wrapper, headline and
     * call-to-action are required there; the others may be null, and binding then skips them.
     */
    var wrapperView: View? = null
    var headlineView: TextView? = null
    var descriptionView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: Button? = null
    var iconView: ImageView? = null
    /**
     * Assigned from elsewhere in the package; attach and detach check isInitialized first, so the
     * view also works without it.
     */
    internal lateinit var adLoader: OrderedAdLoader<*, *>
    @JvmField
    var nativeAd: NativeAd? = null

    constructor(context: Context) : super(context, null) {
        readAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(context, attrs)
    }

    @SuppressLint("NewApi")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        readAttributes(context, attrs)
    }

    /**
     * Both TypedArrays are recycled in finally even if a read throws, and the layout is applied
     * only after recycling.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val viewAttributes: TypedArray = context
            .theme
            .obtainStyledAttributes(attrs, R.styleable.AdiveryNativeAdView, 0, 0)
        val adAttributes: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Ad, 0, 0)
        val layoutRes: Int
        try {
            layoutRes = viewAttributes.getResourceId(R.styleable.AdiveryNativeAdView_adivery_native_ad_layout, -1)
            this.placementId = adAttributes.getString(R.styleable.Ad_placement_id)
        } finally {
            viewAttributes.recycle()
            adAttributes.recycle()
        }
        // -1 is the default given to getResourceId, so it means no layout attribute was set and
        // nativeAdLayoutRes keeps 0.
        if (layoutRes != -1) {
            setNativeAdLayout(layoutRes)
        }
    }

    /**
     * Layout inflated into this view each time an ad loads; it is 0 until set by attribute or by
     * setNativeAdLayout.
     */
    @JvmField
    var nativeAdLayoutRes = 0
    private var placementId: String? = null

    private var listener: AdiveryAdListener? = null

    /**
     * Each dispatch method forwards to the listener only if one is set; with none, the event is
     * dropped.
     */
    fun dispatchAdClicked() {
        if (listener != null) {
            listener!!.onAdClicked()
        }
    }

    fun dispatchError(message: String) {
        if (listener != null) {
            listener!!.onError(message)
        }
    }

    fun dispatchAdShown() {
        if (listener != null) {
            listener!!.onAdShown()
        }
    }

    fun dispatchAdLoaded() {
        if (listener != null) {
            listener!!.onAdLoaded()
        }
    }

    open fun setListener(listener: AdiveryAdListener?) {
        this.listener = listener
    }

    open fun setPlacementId(placementId: String?) {
        this.placementId = placementId
    }

    /**
     * Clears any shown ad's views before switching placement, then loads with the new id.
     */
    open fun loadAd(placementId: String?) {
        removeAllViews()
        setPlacementId(placementId)
        loadAd()
    }

    /**
     * Both load outcomes clear loading. onAdLoaded replaces all children with a freshly inflated
     * layout before binding, so nativeAdLayoutRes must be set by then.
     */
    private val callback: AdiveryNativeCallback = object : AdiveryNativeCallback() {
        override fun onAdClicked() {
            dispatchAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            loading = false
            dispatchError(reason)
        }

        override fun onAdShowFailed(reason: String) {
            dispatchError(reason)
        }

        override fun onAdShown() {
            dispatchAdShown()
        }

        override fun onAdLoaded(ad: NativeAd) {
            AdiveryLogger.logInfo("adivery native ad " + ad.allAds.size)
            loading = false
            dispatchAdLoaded()
            // Removing children first stops each load from stacking another layout; inflate with
            // attachToRoot true adds the layout and returns this view, which bindViews then
            // searches.
            removeAllViews()
            val wrapper = (context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(nativeAdLayoutRes, this@OrderedNativeAdViewBase, true)
            // bindViews throws IllegalArgumentException when a required id is missing, so a bad
            // layout fails here rather than at display.
            bindViews(wrapper)
            setNativeAd(ad)
        }
    }

    @JvmField
    var reloadPending = false
    @JvmField
    var loading = false
    /**
     * Does nothing without a placement. Once the callback clears loading, reloadPending lets
     * onAttachedToWindow rebind the current ad.
     */
    open fun loadAd() {
        if (placementId == null) return
        reloadPending = true
        loading = true
        Adivery.getInstance().loadNativeAdsIntoView(context, placementId!!, callback, this, 1, true)
    }

    /**
     * Changing the layout clears the current children; the new layout is used on the next
     * successful load.
     */
    open fun setNativeAdLayout(@LayoutRes layout: Int) {
        removeAllViews()
        nativeAdLayoutRes = layout
    }

    private fun setNativeAd(ad: NativeAd?) {
        nativeAd = ad
        bindNativeAd()
    }

    /**
     * Optional ids may be absent and become null; the checks after enforce the three required
     * ones.
     */
    fun bindViews(wrapper: View) {
        wrapperView = wrapper.findViewById(R.id.adivery_wrapper)
        headlineView = wrapper.findViewById(R.id.adivery_headline)
        descriptionView = wrapper.findViewById(R.id.adivery_description)
        advertiserView = wrapper.findViewById(R.id.adivery_advertiser)
        callToActionView = wrapper.findViewById(R.id.adivery_call_to_action)
        iconView = wrapper.findViewById(R.id.adivery_icon)
        if (wrapperView == null)
            throw IllegalArgumentException("You must provide adivery_wrapper in native ad layout.")
        if (headlineView == null)
            throw IllegalArgumentException("You must provide adivery_headline in native ad layout.")
        if (callToActionView == null)
            throw IllegalArgumentException("You must provide adivery_call_to_action in native ad layout.")
    }

    /**
     * Untracks this view first, then binding registers it again. Needs both an ad and a
     * call-to-action view, which is set only after bindViews ran.
     */
    fun bindNativeAd() {
        stopTracking()
        if (nativeAd != null && callToActionView != null) {
            if (nativeAd is AdiveryNativeAd) {
                bindAdiveryAd()
            }
            // An ad of neither type is stored, but nothing is bound for it.
            if (nativeAd is AdMobNativeAd) {
                bindAdMobAd()
            }
        }
    }

    /**
     * This path needs a NativeAdView with id adivery_native_ad_view in the inflated layout.
     */
    fun bindAdMobAd() {
        val nativeAd = this.nativeAd as AdMobNativeAd
        val nativeAdView = findViewById<NativeAdView>(R.id.adivery_native_ad_view)
        ViewVisibilityTracker.track(
            this,
            1000,
            0.9f,
            AdMobImpressionTracker(
                nativeAd,
                this
            )
        )
        // Hands the bound views to the AdMob NativeAdView as its asset views.
        nativeAdView.headlineView = headlineView
        nativeAdView.callToActionView = callToActionView
        nativeAdView.bodyView = descriptionView
        nativeAdView.advertiserView = advertiserView
        nativeAdView.iconView = iconView
        headlineView?.text = nativeAd.getHeadline()
        callToActionView?.text = nativeAd.getCallToAction()
        Log.i("NativeAd", nativeAd.getHeadline().toString())

        // A null description or advertiser becomes an empty string, which setTextOrHide turns into
        // a hidden view.
        setTextOrHide(descriptionView, nativeAd.getDescription() ?: "")
        setTextOrHide(advertiserView, nativeAd.getAdvertiser() ?: "")
        setImageOrHide(iconView, nativeAd.getIcon())

        val adiveryImageView = findViewById<AdiveryNativeAdMediaView>(R.id.adivery_image)
        // Media is attached only when AdMob supplied media content; the AdiveryNativeAdMediaView
        // supplies the MediaView given to the NativeAdView.
        if (nativeAd.nativeAd.mediaContent != null) {
            val mediaView: MediaView? =
                adiveryImageView?.setMediaContent(nativeAd.nativeAd.mediaContent)
            nativeAdView.setMediaView(mediaView)
        }

        // setNativeAd runs last, after every asset view has been assigned.
        nativeAdView.setNativeAd(nativeAd.nativeAd)
    }

    fun bindAdiveryAd() {
        // The nullable cast lets a null ad return early; the caller reaches this only after an
        // is-check on the type.
        val nativeAd = nativeAd as AdiveryNativeAd? ?: return
        ViewVisibilityTracker.track(
            this,
            1000,
            0.9f,
            AdiveryImpressionTracker(
                nativeAd,
                this
            )
        )

        // Headline and call-to-action are asserted non-null because bindViews already required
        // them.
        headlineView!!.text = nativeAd.headline
        AdiveryLogger.logInfo("headline is not null")
        callToActionView!!.text = nativeAd.callToAction
        AdiveryLogger.logInfo("cta is not null")
        // Both the call-to-action and the whole wrapper record a click on the Adivery ad.
        callToActionView!!.setOnClickListener { view -> onCtaClicked(nativeAd, view) }
        wrapperView!!.setOnClickListener { view -> onWrapperClicked(nativeAd, view) }

        setTextOrHide(descriptionView, nativeAd.description ?: "")
        AdiveryLogger.logInfo("setting description")
        setTextOrHide(advertiserView, nativeAd.advertiser ?: "")
        AdiveryLogger.logInfo("setting advertiser")
        // A null icon leaves the icon view as it was instead of hiding it; the image below follows
        // the same rule.
        if (nativeAd.icon != null) {
            setImageOrHide(iconView, nativeAd.icon)
            AdiveryLogger.logInfo("setting icon")
        }

        val imageView = findViewById<AdiveryNativeAdMediaView>(R.id.adivery_image)
        val image = nativeAd.image
        if (image != null) {
            imageView?.setMediaImage(image)
            AdiveryLogger.logInfo("setting image")
        }
    }

    fun stopTracking() {
        ViewVisibilityTracker.untrack(this)
    }

    /**
     * Null and empty text both hide the view; any other text makes it visible.
     */
    private fun setTextOrHide(textView: TextView?, text: String?) {
        if(textView == null) return

        if (TextUtils.isEmpty(text)) {
            textView.visibility = GONE
            return
        }
        textView.visibility = VISIBLE
        textView.text = text
    }

    /**
     * Has no body; it runs on every detach.
     */
    fun clearState() {}

    private fun setImageOrHide(imageView: ImageView?, drawable: Drawable?) {
        if(imageView == null) return

        if (drawable == null) {
            imageView.visibility = GONE
            return
        }
        imageView.visibility = VISIBLE
        imageView.setImageDrawable(drawable)

    }

    /**
     * Records the AdMob impression and untracks the view once the tracker reports it shown;
     * AdiveryImpressionTracker does the same for Adivery ads.
     */
    class AdMobImpressionTracker(
        private val nativeAd: AdMobNativeAd,
        private val adView: OrderedNativeAdViewBase
    ) : TrackingListener {

        override fun onImpression() {
            nativeAd.recordImpression()
        }

        override fun onShown() {
            ViewVisibilityTracker.untrack(adView)
        }
    }

    class AdiveryImpressionTracker internal constructor(
        private val nativeAd: AdiveryNativeAd,
        private val adView: OrderedNativeAdViewBase
    ) : TrackingListener {
        override fun onShown() {
            ViewVisibilityTracker.untrack(adView)
        }

        override fun onImpression() {
            nativeAd.recordImpression()
        }
    }

    /**
     * With a placement, the call-to-action gets a click handler through recordHeldAdClick when no
     * request for this placement is pending, the loader's stream is active and an Adivery ad is
     * bound. Then, if a load was started and is no longer in flight, the current ad is rebound to
     * restart tracking.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AdiveryLogger.logInfo("on attach to window")
        if (placementId == null) return
        if (this::adLoader.isInitialized) {
            val ctaView = callToActionView
            if (!adLoader.isPlacementPending(placementId!!) && adLoader.objectStream.isActive && nativeAd is AdiveryNativeAd && ctaView != null) {
                ctaView.setOnClickListener { view -> recordHeldAdClick(this, view) }
            }
        }
        if(!loading && reloadPending) {
            AdiveryLogger.logInfo("loading new ad")
            bindNativeAd()
        }
    }

    /**
     * Tracking stops even without a placement. The loader's stream is deactivated only when
     * nothing is pending for this placement, so an in-flight request keeps its stream.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTracking()
        clearState()
        AdiveryLogger.logInfo("on detach to window")
        if (placementId == null) return
        if (this::adLoader.isInitialized) {
            if (!adLoader.isPlacementPending(placementId!!)) {
                adLoader.objectStream.deactivate()
            }
        }
    }

    companion object {

        fun onCtaClicked(adiveryNativeAd: AdiveryNativeAd, view: View?) {
            adiveryNativeAd.recordClick()
        }

        fun onWrapperClicked(adiveryNativeAd: AdiveryNativeAd, view: View?) {
            adiveryNativeAd.recordClick()
        }

        /**
         * Casts without a check; onAttachedToWindow installs this handler only after confirming
         * nativeAd is an AdiveryNativeAd.
         */
        fun recordHeldAdClick(
            adView: OrderedNativeAdViewBase,
            view: View?
        ) {
             (adView.nativeAd as AdiveryNativeAd).recordClick()
        }
    }
}

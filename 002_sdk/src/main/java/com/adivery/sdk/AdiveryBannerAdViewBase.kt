/*
 * A FrameLayout that holds one banner ad. Its size and placement come from XML attributes or
 * setters, and loadAd passes them with the callback to Adivery.getInstance().loadBanner. The
 * callback's results flow back to the optional listener: on success the returned view is posted to
 * the UI queue and replaces any current child. Clicks, load failures and show failures are
 * forwarded to the listener, or dropped if none is set.
 */
package com.adivery.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

open class AdiveryBannerAdViewBase : FrameLayout {

    private var bannerSize: BannerSize? = null
    private var bannerAdListener: AdiveryAdListener? = null

    private var adLoaded = false
    private var loading = false
    open var retryOnError = true

    constructor(context: Context?) : super(context!!) {
        readAttributes(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!,
        attrs,
        defStyleAttr
    ) {
        readAttributes(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context!!,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        readAttributes(attrs)
    }

    private var placementId: String? = null

    /**
     * Passed to every loadBanner call. onAdLoaded posts the view via setAdView and then notifies
     * the listener at once, so the listener can run before the view is attached.
     */
    var callback: AdiveryBannerCallback = (object : AdiveryBannerCallback() {

        override fun onAdLoaded(adView: View) {
            adLoaded = true
            loading = false
            setAdView(adView)
            notifyAdLoaded()
        }

        override fun onAdLoadFailed(reason: String) {
            notifyAdError(reason)
            loading = false
        }

        override fun onAdShowFailed(reason: String) {
            notifyAdError(reason)
            loading = false
        }

        // Routes ad clicks through the overridden callOnClick, so the listener receives them as
        // onAdClicked.
        override fun onAdClicked() {
            callOnClick()
        }
    })

    private fun setAdView(adView: View) {
        post { showAdView(adView) }
    }

    /**
     * Overridden without calling super, so any callOnClick only reports a click to the listener,
     * runs no OnClickListener set on this view, and returns false.
     */
    override fun callOnClick(): Boolean {
        bannerAdListener?.onAdClicked()
        return false
    }

    open fun loadAd() {
        // Does nothing until both values are set. Construction always sets a size unless it
        // throws, but the placement id must come from the placement_id attribute or
        // setPlacementId.
        val placementId = placementId ?: return
        val bannerSize = bannerSize ?: return
        Adivery.getInstance().loadBanner(context, placementId, bannerSize, callback, retryOnError)
    }

    open fun loadAd(placementId: String) {
        setPlacementId(placementId)
        loadAd()
    }

    open fun setBannerAdListener(listener: AdiveryAdListener) {
        bannerAdListener = listener
    }

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setBannerSize(bannerSize: BannerSize) {
        this.bannerSize = bannerSize
    }

    fun notifyAdLoaded() {
        bannerAdListener?.onAdLoaded()
    }

    fun notifyAdError(reason: String) {
        bannerAdListener?.onError(reason)
    }

    fun showAdView(adView: View) {
        // Clears earlier children so the layout holds only the latest ad view.
        removeAllViews()
        addView(adView)
    }

    fun readAttributes(attrs: AttributeSet?) {
        // A view built in code gets the BANNER size and no placement id.
        attrs ?: return setDefaultBannerSize()

        val theme = context.theme
        val bannerAttributes = theme.obtainStyledAttributes(
            attrs, R.styleable.AdiveryBannerAdView, 0, 0
        )

        val adAttributes = theme.obtainStyledAttributes(
            attrs, R.styleable.Ad, 0, 0
        )

        // A missing banner_size reads as 0, which maps to BANNER. An unknown value throws
        // AdRequestException out of the constructor after finally has recycled both arrays.
        try {
            val type = bannerAttributes.getInteger(R.styleable.AdiveryBannerAdView_banner_size, 0)
            bannerSize = bannerSizeFromType(type)
            placementId = adAttributes.getString(R.styleable.Ad_placement_id)
        } finally {
            bannerAttributes.recycle()
            adAttributes.recycle()
        }
    }

    // Maps the banner_size XML attribute value to a BannerSize.
    fun bannerSizeFromType(type: Int): BannerSize {
        return when (type) {
            BANNER_TYPE -> BannerSize.BANNER
            LARGE_BANNER_TYPE -> BannerSize.LARGE_BANNER
            MEDIUM_RECTANGLE_TYPE -> BannerSize.MEDIUM_RECTANGLE
            SMART_BANNER_TYPE -> BannerSize.SMART_BANNER
            else -> throw AdRequestException("banner type is invalid")
        }
    }

    fun setDefaultBannerSize() {
        bannerSize = BannerSize.BANNER
    }

    /**
     * Integer values of the banner_size attribute, matched by bannerSizeFromType.
     */
    companion object {
        const val BANNER_TYPE = 0
        const val LARGE_BANNER_TYPE = 1
        const val MEDIUM_RECTANGLE_TYPE = 2
        const val SMART_BANNER_TYPE = 3
    }

}

/*
 * Hosts one banner ad inside a FrameLayout. Banner size and placement id come from XML attributes
 * or the setters, and both must be set before loadAd, which otherwise returns without any
 * callback. loadAd hands them with the shared callback object to Adivery.loadBannerAd. On success
 * that callback posts the returned view into this layout at the banner's exact pixel size. Load,
 * failure and click events are then forwarded to the optional AdiveryAdListener.
 */
package com.adivery.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

open class AdBannerView : FrameLayout {
    private var placementId: String? = null
    private var bannerSize: BannerSize? = null
    private var adListener: AdiveryAdListener? = null
    private var loading: Boolean = false
    private var adLoaded: Boolean = false

    /**
     * Passed to Adivery.loadBannerAd. On success it sets adLoaded, clears loading, queues the view
     * for layout, then notifies the listener. Both failure kinds only forward the reason. Clicks
     * go through callOnClick, so the listener's onAdClicked fires.
     */
    var callback: AdiveryBannerCallback = object : AdiveryBannerCallback() {
        override fun onAdLoaded(adView: View) {
            adLoaded = true
            loading = false
            setAdView(adView)
            notifyAdLoaded()
        }

        override fun onAdLoadFailed(reason: String) {
            notifyError(reason)
            loading = false
        }

        override fun onAdShowFailed(reason: String) {
            notifyError(reason)
            loading = false
        }

        override fun onAdClicked() {
            callOnClick()
        }
    }

    /**
     * context!! throws on a null context before the view exists. Constructors without attrs end up
     * with a BANNER size and no placement id.
     */
    constructor(context: Context?) : super(context!!) {
        readAttributes(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        readAttributes(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context!!, attrs, defStyleAttr, defStyleRes) {
        readAttributes(attrs)
    }

    /**
     * Replaces View.callOnClick. It only forwards to adListener and always returns false, and no
     * OnClickListener is run here.
     */
    override fun callOnClick(): Boolean {
        adListener?.onAdClicked()
        return false
    }

    /**
     * Silently does nothing when either value is null. After inflation placementId is null if the
     * XML omits placement_id.
     */
    open fun loadAd() {
        placementId ?: return
        bannerSize ?: return
        Adivery.loadBannerAd(context, placementId!!, bannerSize!!, callback)
    }
    /**
     * Overwrites any id read from XML, then loads with the current size.
     */
    open fun loadAd(placementId: String) {
        setPlacementId(placementId)
        loadAd()
    }

    open fun setBannerAdListener(listener: AdiveryAdListener) {
        this.adListener = listener
    }

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setBannerSize(bannerSize: BannerSize) {
        this.bannerSize = bannerSize
    }

    private fun notifyAdLoaded() {
        adListener?.onAdLoaded()
    }

    private fun notifyError(error: String) {
        adListener?.onError(error)
    }

    /**
     * post runs the layout on the view's UI thread, whichever thread delivered onAdLoaded.
     */
    private fun setAdView(adView: View) {
        post {
            layoutAdView(adView)
        }
    }

    /**
     * Drops any earlier ad view first. It then forces exact dp-derived pixel dimensions, keeping
     * the view's current left and top. A null bannerSize gives a 0x0 view.
     */
    private fun layoutAdView(adView: View) {
        removeAllViews()
        addView(adView)
        val width = AdUtils.dpToPixels(bannerSize?.width?.toFloat() ?: 0f, context).toInt()
        val height = AdUtils.dpToPixels(bannerSize?.height?.toFloat() ?: 0f, context).toInt()
        val left = adView.left
        val top = adView.top
        adView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        adView.layout(left, top, left + width, top + height)
    }

    /**
     * A null attrs means code construction, so the size defaults to BANNER. An absent banner_size
     * attribute reads as 0, which is also BANNER. An absent placement_id gives null. Both
     * TypedArrays are recycled even when toBannerSize throws.
     */
    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs == null) {
            resetBannerSize()
            return
        }

        val bannerAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.AdiveryBannerAdView, 0, 0)
        val adAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.Ad, 0, 0)

        try {
            val type = bannerAttrs.getInteger(R.styleable.AdiveryBannerAdView_banner_size, 0)
            bannerSize = toBannerSize(type)
            placementId = adAttrs.getString(R.styleable.Ad_placement_id)
        } finally {
            bannerAttrs.recycle()
            adAttrs.recycle()
        }
    }

    /**
     * Any value outside 0-3 throws AdRequestException, so a bad XML value makes the constructor fail.
     */
    private fun toBannerSize(type: Int): BannerSize {
        return when (type) {
            0 -> BannerSize.BANNER
            1 -> BannerSize.LARGE_BANNER
            2 -> BannerSize.MEDIUM_RECTANGLE
            3 -> BannerSize.SMART_BANNER
            else -> throw AdRequestException("banner type is invalid")
        }
    }

    private fun resetBannerSize() {
        bannerSize = BannerSize.BANNER
    }

    companion object {
    }
}

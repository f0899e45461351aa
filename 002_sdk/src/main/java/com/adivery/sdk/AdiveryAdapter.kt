/*
 * Adapts the SDK's own ad network to the AdBase contract: it reads impression caps, a VAST URL and
 * a per-placement backoff policy from its params, fetches placements, and builds loaders for
 * interstitial, rewarded, banner, native and app-open ads. The placementCooldowns list is shared
 * state: onAttached and each successful fetch rebuild it, and canShow, canFetch and onFetchFailed
 * look placements up in it by id. fetchAd writes a tracking log row per request and updates it
 * with status and round-trip time. Each loader hands its params to
 * AdObject.AdObjectFactory.loadAd, wraps the loaded object for the callback, and marks the row
 * shown with a timestamp.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import org.json.JSONException
import org.json.JSONObject

class AdiveryAdapter : AdBase("ADIVERY", "com.adivery.sdk.Adivery") {

    /**
     * Rebuilt wholesale by loadPlacements; lookups take the first entry whose placementId matches,
     * so with duplicate ids only the first one counts.
     */
    private val placementCooldowns: ArrayList<PlacementCooldown> = ArrayList()
    /**
     * Assigned only in onAttached, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vastUrl: String

    override fun onAttached() {
        AdiveryLogger.logDebug("adivery initialize called")

        val impressionCapStore = adivery.impressionLimiter
        val impressionCapJsonArray = params.optJSONArray("impression_caps")
        if (impressionCapJsonArray != null) {
            // The !! throws a NullPointerException when caps are present but the core has no
            // impressionLimiter.
            impressionCapStore!!.updateRules(impressionCapJsonArray)
        } else {
            AdiveryLogger.logInfo("No ImpressionCap found.")
        }

        // getString throws JSONException when "vast_url" is missing, which ends onAttached before
        // the backoff policy is read.
        vastUrl = params.getString("vast_url")
        val backoffPolicy = params.optJSONObject("policy")

        // Without a "policy" object the current cooldown list is left as it is rather than
        // cleared.
        if (backoffPolicy != null) {
            loadPlacements(backoffPolicy)
        }
    }

    private fun loadPlacements(backoffPolicy: JSONObject) {
        // Cleared before parsing, so a missing or mistyped field in a later entry throws
        // JSONException and leaves only the entries added before it.
        placementCooldowns.clear()
        val placementBackoffs = backoffPolicy.getJSONArray("placements")
        (0 until placementBackoffs.length())
            .map { placementBackoffs.getJSONObject(it) }
            .forEach { obj ->
            val adId = obj.getString("placement_id")
            placementCooldowns.add(
                PlacementCooldown(
                    adId,
                    obj.getInt("backoff"),
                    obj.getBoolean("active")
                )
            )
          }
    }

    override fun canShow(placementId: String): Boolean {
        // Unknown placements may always be shown; a known one only while its active flag is set,
        // and cooldown is not checked here.
        return placementCooldowns.firstOrNull { it.placementId == placementId }?.isActive ?: true
    }

    override fun canFetch(placementId: String): Boolean {
        val placement = placementCooldowns.firstOrNull { it.placementId == placementId }
        // Example: an unknown id gives true; an active entry that is cooling down gives false; an
        // inactive entry gives false either way.
        return placement == null || (placement.isActive && !placement.isCoolingDown)
    }

    override fun resolveNetworkId(
        placementId: String,
        network: AdNetworks.Network
    ): String {
        // This network uses the caller's placement id directly and ignores the network argument.
        return placementId
    }

    override fun fetchAd(
        context: Context, adivery: SdkCore, placementId: String,
        placementType: String,
        response: AdNetworks.AdResponse?,
        count: Int
    ): AdFuture<AdNetworks.AdResponse?> {
        // A response the caller already holds is returned in a completed future without a request
        // or a log row.
        if (response != null) {
            return AdFuture.supplyAsync { response }
        }
        val requestTimestamp = System.currentTimeMillis()

        // logId stays null when there is no tracking manager, and then no log update happens later
        // for this request.
        val logId = adivery.trackingManager?.insertLog(
            requestTimestamp.toString(),
            AdRequestUrls.getAdRequestUrl(), placementId, placementType
        )

        return AdRequestManager
            .loadPlacementAsync(
                context, adivery,
                placementId, placementType, count
            ).
            thenApply<AdNetworks.AdResponse?> { adResponse ->
                val backoffPolicy = adResponse?.networks
                    ?.firstOrNull { it?.networkId == this.key }
                    ?.params?.optJSONObject("policy")

                if (backoffPolicy != null) {
                    loadPlacements(backoffPolicy)
                }
                // The log row id travels with the response in logId.
                adResponse?.logId = logId

                logId?.let {
                    // Round-trip time in milliseconds, for example a request at 1000 and
                    // completion at 1250 gives "250".
                    val requestRTT = System.currentTimeMillis() - requestTimestamp
                    adivery.trackingManager?.updateLog(
                        logId,
                        null, null, null,
                        adResponse?.statusCode.toString(),
                        requestRTT.toString(), null, null
                    )
                }

                return@thenApply adResponse
            }.exceptionally {
                // The status code is read from the cause of the exception passed in. Only
                // AdRequestException failures with a log row get their status written.
                val throwable = it.cause

                val logRepository = adivery.trackingManager

                if (throwable is AdRequestException && logId != null && logRepository != null) {
                    logRepository.updateLog(
                        logId,
                        null, null, null, throwable.statusCode.toString(),
                        (System.currentTimeMillis() - requestTimestamp).toString(),
                        null, null
                    )
                }
                // Rethrowing keeps the returned future failed, so callers still see the error
                // after it is logged.
                throw it
            }
    }

    override fun onFetchFailed(placementId: String) {
        // Only a placement already in the cooldown list is affected; an unknown id is ignored.
        placementCooldowns.firstOrNull { it.placementId == placementId }?.markShown()
    }

    override fun createStaticInterstitial(): InterstitialLoaderBase {
        return object : InterstitialLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: InterstitialCallback,
                logId: Long?
            ) {
                // On success the ad object is wrapped in an AdiveryNetwork whose show opens
                // AdActivity and then stamps the log row as shown with the current time.
                AdObject.AdObjectFactory.loadAd(params, callback, adivery.preloadManager!!) { adObject ->
                    callback.onAdLoaded(object : AdiveryNetwork() {
                        override fun show(showFailed: (() -> Unit)?) {
                            AdActivity.show(context, adObject)
                            if (logId != null) {
                                adivery.trackingManager?.updateLog(
                                    logId,
                                    null, null, null, null, null, true, System.currentTimeMillis().toString()
                                )
                            } else {
                                AdiveryLogger.logWarning("DB ID should not be null!")
                            }
                        }
                    })
                }
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        return object : RewardedLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: RewardedCallback,
                logId: Long?
            ) {

                // Same flow as the static interstitial, with a debug line before the rewarded
                // callback gets its AdiveryNetwork.
                AdObject.AdObjectFactory.loadAd(params, callback, adivery.preloadManager!!) { adObject ->
                    AdiveryLogger.logDebug("calling on ad loaded")
                    callback.onAdLoaded(object : AdiveryNetwork() {
                        override fun show(showFailed: (() -> Unit)?) {
                            AdActivity.show(context, adObject)
                            if (logId != null) {
                                adivery.trackingManager?.updateLog(
                                    logId,
                                    null, null, null, null, null, true, System.currentTimeMillis().toString()
                                )
                            } else {
                                AdiveryLogger.logWarning("DB ID should not be null!")
                            }
                        }
                    })
                }
            }
        }
    }

    override fun createBanner(
        bannerSize: BannerSize,
        onAdLoadedOrFailed: () -> Unit
    ): BannerProviderBase {
        // The onAdLoadedOrFailed argument is not passed on; the banner reports only through the
        // callback given to load.
        return createBannerAd(bannerSize)
    }

    override fun createNative(onAdLoadedOrFailed: () -> Unit): NativeAdLoaderBase {
        return object : NativeAdLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: AdiveryNativeCallback,
                logId: Long?
            ) {
                AdObject.AdObjectFactory.loadAd(params, callback, adivery.preloadManager!!) { adObject ->
                    if (adObject != null) {
                        // When loadAd delivers a null object this lambda makes no callback;
                        // loadNativeAd reports success or failure through the ad object's own
                        // callback.
                        this@AdiveryAdapter.loadNativeAd(context, adObject, logId)
                    }
                }
            }
        }
    }

    override fun createOpenApp(): AppOpenLoaderBase {
        return object : AppOpenLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: InterstitialCallback,
                logId: Long?
            ) {
                // The loaded object goes to prepareAppOpenAd, which builds the overlay and reports
                // through the same callback.
                AdObject.AdObjectFactory.loadAd(params, callback, adivery.preloadManager!!) { adObject ->
                    prepareAppOpenAd(context, adObject, callback, logId)
                }
            }
        }
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
        AdiveryLogger.setEnabled(loggingEnabled)
    }

    private fun createBannerAd(bannerSize: BannerSize): BannerProviderBase {
        return object : BannerProviderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: AdiveryBannerCallback,
                logId: Long?
            ) {
                AdObject.AdObjectFactory.loadAd(params, callback, adivery.preloadManager!!) { adObject ->
                    runOnMainThread {
                        val widget = AdSandboxView(context.applicationContext, adObject!!)

                        val bannerWidth = bannerWidth(bannerSize.width, context)
                        // Pixel sizes are floored, for example 50dp at density 2.625 is 131.25 px
                        // and becomes 131.
                        val calculatedWidth = Math.floor(bannerWidth.toDouble()).toInt()

                        val bannerHeight = bannerHeight(bannerSize.height, context)
                        val calculatedHeight = Math.floor(bannerHeight.toDouble()).toInt()

                        val parentView = FrameLayout(context)
                        val layoutParams = FrameLayout.LayoutParams(calculatedWidth, calculatedHeight)
                        parentView.addView(widget, layoutParams)
                        callback.onAdLoaded(parentView)

                        if (logId != null) {
                            adivery.trackingManager?.updateLog(
                                logId,
                                null, null, null, null, null,
                                true, System.currentTimeMillis().toString()
                            )
                        } else {
                            AdiveryLogger.logWarning("DB ID should not be null!")
                        }
                    }
                }
            }


        }
    }

    private fun bannerHeight(bannerHeightParam: Int, context: Context): Float {
        // -2 picks a height from the screen size
        return if (bannerHeightParam != -2) {
            dpToPx(bannerHeightParam.toFloat(), context)
        } else {
            // smartBannerHeightPx returns the screen-dependent 50 or 90 dp converted to pixels, which
            // is used here as the height.
            smartBannerHeightPx(context)
        }
    }

    private fun bannerWidth(bannerWidthParam: Int, context: Context): Float {
        // -1 fills the whole screen width
        return if (bannerWidthParam != -1) {
            dpToPx(bannerWidthParam.toFloat(), context)
        } else {
            screenWidth(context).toFloat()
        }
    }

    private fun smartBannerHeightPx(context: Context): Float {
        return dpToPx(smartBannerHeight(context).toFloat(), context)
    }

    private fun smartBannerHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // Height in dp, for example 1920 px at density 3 is 640dp, which gives 50; 2400 px at
        // 2.625 is 914dp, which gives 90.
        val dpHeight = (displayMetrics.heightPixels / displayMetrics.density).toInt()
        // 50dp on screens up to 720dp tall, 90dp on taller ones
        return if (dpHeight <= 720) 50 else 90
    }

    private fun screenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    private fun prepareAppOpenAd(context: Context,
                                 adObject: AdObject<InterstitialCallback>,
                                 callback: InterstitialCallback,
                                 logId: Long?) {
        // The cast throws ClassCastException before any UI work when the context is not an
        // Activity.
        val activity = context as Activity
        runOnMainThread {

            val container = FrameLayout(context)
            // The label resource is looked up first; if that throws, for example when labelRes is
            // 0, the non-localized label is used instead.
            val appName: String = try {
                adivery.application.getString(adivery.application.applicationInfo.labelRes)
            } catch (e: Throwable) {
                adivery.application.applicationInfo.nonLocalizedLabel.toString()
            }
            val overlay = AppOpenOverlay(activity, container)
            val appIcon = getAppIconStream(adivery.application)
            val widget = AdSandboxView(
                context.applicationContext,
                adObject,
                object : AdSandboxView.SandboxCloseListener {
                    // A close from inside the sandbox goes through the overlay's own click
                    // handling, so both close paths share it.
                    override fun onFinished() {
                        overlay.onClick(null)
                    }
                }, appName, appIcon
            )
            widget.setAppIconRes(appIcon)
            container.addView(widget, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // The overlay is prepared before the callback gets its listener; it is added to a
            // window only once an activity is ready.
            overlay.attachOverlay()
            callback.onAdLoaded(object : BaseActivityListener() {
                override fun onActivityReady(activity: Activity) {
                    // The overlay is added before onAdShown and the log update, so "shown" is
                    // reported only after it is in the window.
                    overlay.addOverlayToWindow(activity)
                    callback.onAdShown()
                    if (logId != null) {
                        adivery.trackingManager?.updateLog(
                            logId,
                            null, null, null, null, null,
                            true, System.currentTimeMillis().toString()
                        )
                    } else {
                        AdiveryLogger.logWarning("DB ID should not be null!")
                    }
                }
            })
        }
    }

    private fun loadNativeAd(context: Context, adObject: AdObject<AdiveryNativeCallback>, logId: Long?) {
        try {
            val mainAd = buildNativeAd(context, adObject, logId)
            // Extra ads are built with the same log id as the main ad; with no extras, null is
            // passed to setExtraAds.
            val extraAds = adObject.extraAds?.map { extraAdObject ->
                buildNativeAd(context, extraAdObject, logId)
            }
            mainAd.setExtraAds(extraAds)
            adObject.callback.onAdLoaded(mainAd)
        } catch (e: JSONException) {
            AdiveryLogger.logWtf("Failed to parse ad object", e)
            adObject.callback.onAdLoadFailed("Internal error.")
        }
    }

    private fun buildNativeAd(
        context: Context,
        adObject: AdObject<AdiveryNativeCallback>,
        adId: Long?
    ): AdiveryNativeAd {
        val config = adObject.config
        // headline and call_to_action are required, while optString gives description and
        // advertiser an empty string when they are missing.
        val headline = config.getString("headline")
        val callToAction = config.getString("call_to_action")
        val description = config.optString("description")
        val advertiser = config.optString("advertiser")

        val mediaJson = adObject.media
        val iconAssetPath = mediaJson.optString("icon")
        val imageAssetPath = mediaJson.optString("image")

        return object : AdiveryNativeAd() {
            override fun getHeadline(): String =
                headline
            override fun getDescription(): String =
                description
            override fun getAdvertiser(): String =
                advertiser
            override fun getCallToAction(): String =
                callToAction
            // Images are not kept: each getIcon or getImage call reads and decodes the cached file
            // again, and returns null on failure.
            override fun getIcon(): Drawable? =
                loadImage(iconAssetPath)
            override fun getImage(): Drawable? =
                loadImage(imageAssetPath)

            override fun getIconUrl(): String =
                iconAssetPath

            override fun getImageUrl(): String =
                imageAssetPath

            override fun recordImpression() {
                // An impression queues the event, tells the callback, then stamps the log row as
                // shown.
                adObject.events.enqueueEvents("impression")
                adObject.callback.onAdShown()
                if (adId != null) {
                    adivery.trackingManager?.updateLog(
                        adId,
                        null, null, null, null, null,
                        true, System.currentTimeMillis().toString()
                    )
                } else {
                    AdiveryLogger.logWarning("DB ID should not be null!")
                }

            }

            // A click queues the event and opens the landing URL before notifying the callback;
            // the log row is not changed.
            override fun recordClick() {
                adObject.events.enqueueEvents("click")
                adObject.landingUrl.launchLandingUrl(context)
                adObject.callback.onAdClicked()
            }

        }
    }

    private fun loadImage(imagePath: String): Drawable? {
        return try {
            // use closes the cached stream after decoding; any exception, such as a missing cache
            // entry, is logged and gives null.
            FileCache.getCachedStream(imagePath).use { BitmapDrawable.createFromStream(it, null) }
        } catch (e: Exception) {
            AdiveryLogger.logWtf(String.format("Failed to load image asset from path %s", imagePath), e)
            null
        }
    }

}

/*
 * Connects the SDK's own ad network to the generic adapter contract. On init it reads impression
 * caps, a VAST URL and per-placement policies from the network params, and it builds loaders for
 * banner, interstitial, rewarded, native and app-open ads. Each loader fetches through
 * AdObject.loadAd, then wraps the result in a view, a show handler or a native ad object and hands
 * it to the caller's callback. Placement policies, parsed at init and again from each fresh ad
 * response, decide canShow and canFetch. fetchAdStream opens a tracking log row before a request
 * and fills in its status and elapsed time afterwards; loaders given that row's dbId update the
 * same row when the ad is shown or its impression is recorded.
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
import kotlin.math.floor
import com.adivery.sdk.InterstitialLoaderBase as InterstitialLoader
import com.adivery.sdk.AppOpenLoaderBase as FullscreenLoader
import com.adivery.sdk.AdFuture as AsyncStream
import com.adivery.sdk.AdNetworkBase as ShowHandler
import com.adivery.sdk.AdRequestUrls as AdUrls
import com.adivery.sdk.AdiveryInstance as AdiverySdk
import com.adivery.sdk.AppOpenOverlay as AppOverlay
import com.adivery.sdk.BaseActivityListener as ActivityCallback
import com.adivery.sdk.InterstitialCallback as AdCallback
import com.adivery.sdk.PlacementCooldown as PlacementConfig
import com.adivery.sdk.RewardedLoaderBase as RewardedLoader
import com.adivery.sdk.getAppIconStream as appIconStream
import com.adivery.sdk.runOnMainThread as runOnMain

class AdiveryAdAdapter : AdAdapter("ADIVERY", "com.adivery.sdk.Adivery") {
    /**
     * Policies keyed by placement id. parsePlacements replaces the whole list, and lookups take
     * the first entry whose id matches.
     */
    private val placementPolicies = ArrayList<PlacementConfig>()
    /**
     * Set only in onInitialized, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vastUrl: String

    override fun onInitialized() {
        AdiveryLogger.logDebug("adivery initialize called")

        // When the params carry impression_caps, the rules go to storage; when they don't, only a
        // warning is logged and the existing rules stay.
        params.optJSONArray("impression_caps")?.let { impressionCaps ->
            adivery.storage!!.updateRules(impressionCaps)
        } ?: AdiveryLogger.logWarning("No ImpressionCap found.")

        // getString throws JSONException if vast_url is absent, so init fails before the policy is
        // read.
        vastUrl = params.getString("vast_url")
        // The policy is optional here, but once present its placements array is required by
        // parsePlacements.
        params.optJSONObject("policy")?.let { parsePlacements(it) }
    }

    private fun parsePlacements(policy: JSONObject) {
        // Clearing first means a policy with fewer placements drops the old ones, and those
        // placement ids fall back to the permissive defaults in canShow and canFetch.
        placementPolicies.clear()
        val placementsJson = policy.getJSONArray("placements")
        (0 until placementsJson.length()).map { placementsJson.getJSONObject(it) }.forEach {
            placementPolicies.add(PlacementConfig(it.getString("placement_id"), it.getInt("backoff"), it.getBoolean("active")))
        }
    }

    override fun createBanner(
        bannerSize: BannerSize,
        onAdLoadedOrFailed: () -> Unit
    ): BannerAdapter {
        return createBannerAd(bannerSize)
    }

    private fun createBannerAd(bannerSize: BannerSize): BannerAdapter {
        return object : BannerAdapter() {
            override fun load(
                context: Context,
                params: JSONObject,
                bannerAdCallback: AdiveryBannerCallback,
                dbId: Long?
            ) {
                // The completion block builds views, so it is posted to the main thread.
                AdObject.loadAd(params, bannerAdCallback, adivery.tracker!!) { adObject ->
                    runOnMain {
                        val rootView = FrameLayout(context)
                        // For example, a bannerSize width of -1 takes the raw screen width in
                        // pixels, while any other width is treated as dp and converted. Both
                        // results are floored to whole pixels for the layout params.
                        val width = floor(
                            getBannerWidth(
                                bannerSize.width,
                                context
                            ).toDouble()
                        ).toInt()
                        val height = floor(
                            getBannerHeight(
                                bannerSize.height,
                                context
                            ).toDouble()
                        ).toInt()
                        // The sandbox view gets the application context rather than the caller's
                        // context. The non-null assertion means a null ad object throws here.
                        val adView = AdSandboxView(context.applicationContext, adObject!!)
                        val layoutParams = FrameLayout.LayoutParams(width, height)
                        rootView.addView(adView, layoutParams)
                        bannerAdCallback.onAdLoaded(rootView)
                        // The log row is stamped only after the banner has been delivered. The
                        // call passes true and the current time in milliseconds as a string,
                        // leaving the other fields null.
                        if (dbId != null) {
                            adivery.trackingManager?.updateLog(
                                dbId,
                                null,
                                null,
                                null,
                                null,
                                null,
                                true,
                                System.currentTimeMillis().toString()
                            )
                        } else {
                            AdiveryLogger.logError("DB ID should not be null!")
                        }
                    }
                }
            }

        }
    }

    // A height of -2 selects the smart banner height
    private fun getBannerHeight(height: Int, context: Context): Float {
        return if (height == -2) {
            getSmartBannerHeightPx(context)
        } else {
            dpToPx(height.toFloat(), context)
        }
    }

    // A width of -1 selects the full screen width
    private fun getBannerWidth(width: Int, context: Context): Float {
        return if (width == -1) {
            getScreenWidth(context).toFloat()
        } else {
            dpToPx(width.toFloat(), context)
        }
    }

    private fun getSmartBannerHeightPx(context: Context): Float {
        return dpToPx(getSmartBannerHeightDp(context).toFloat(), context)
    }

    private fun getSmartBannerHeightDp(context: Context): Int {
        // Example: a 1920 px tall screen at density 3.0 is 640 dp, which is no more than 720, so
        // the smart height is 50 dp before dpToPx converts it.
        val displayMetrics = context.resources.displayMetrics

        val screenHeightDp = (displayMetrics.heightPixels / displayMetrics.density).toInt()

        return if (screenHeightDp <= 720) {
            50
        } else {
            90
        }
    }

    private fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    override fun createStaticInterstitial(): InterstitialLoader {
        return object : InterstitialLoader() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: AdCallback,
                dbId: Long?
            ) {
                // The loaded callback receives a show handler rather than the ad itself. Nothing
                // is displayed and the log is not stamped until show() is called.
                AdObject.loadAd(params, callback, adivery.tracker!!) { adObject ->
                    callback.onAdLoaded(object : ShowHandler() {
                        override fun getName(): String = "ADIVERY"

                        override fun show(showFailed: (() -> Unit)?) {
                            // Launches the ad activity with the context captured at load time.
                            // Keeping that context alive until show is the caller's
                            // responsibility.
                            AdActivity.show(context, adObject)
                            if (dbId != null) {
                                adivery.trackingManager?.updateLog(
                                    dbId,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    System.currentTimeMillis().toString()
                                )
                            } else {
                                AdiveryLogger.logError("DB ID should not be null!")
                            }
                        }
                    })
                }
            }

        }
    }

    override fun createRewardedInterstitial(): RewardedLoader {
        return object : RewardedLoader() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: RewardedCallback,
                dbId: Long?
            ) {
                // Same flow as the static interstitial: load delivers a handler, and show() opens
                // AdActivity and stamps the log row.
                AdObject.loadAd(params, callback, adivery.tracker!!) { adObject ->
                    AdiveryLogger.logDebug("calling on ad loaded")
                    callback.onAdLoaded(object : ShowHandler() {
                        override fun getName(): String = "ADIVERY"

                        override fun show(showFailed: (() -> Unit)?) {
                            AdActivity.show(context, adObject)
                            if (dbId != null) {
                                adivery.trackingManager?.updateLog(
                                    dbId,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    System.currentTimeMillis().toString()
                                )
                            } else {
                                AdiveryLogger.logError("DB ID should not be null!")
                            }
                        }

                    })
                }
            }
        }
    }

    override fun createNativeAd(onAdLoadedOrFailed: () -> Unit): NativeAdFetcher {
        return object : NativeAdFetcher() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: AdiveryNativeCallback,
                dbId: Long?
            ) {
                // Only a non-null ad object leads to a native ad being delivered.
                AdObject.loadAd(params, callback, adivery.tracker!!) {
                    it?.let { adObject ->
                        notifyNativeAdLoaded(context, adObject, dbId)
                    }
                }
            }
        }
    }

    private fun buildNativeAd(
        context: Context,
        adObject: AdObject<AdiveryNativeCallback>,
        dbId: Long?
    ): AdiveryNativeAd {
        val jsonObject = adObject.config
        // headline and call_to_action are required, and a missing one throws JSONException, which
        // notifyNativeAdLoaded turns into a load failure. description, advertiser and the media
        // paths fall back to optString defaults instead.
        val headline = jsonObject.getString("headline")
        val callToAction = jsonObject.getString("call_to_action")
        val description = jsonObject.optString("description")
        val advertiser = jsonObject.optString("advertiser")

        val assets = adObject.media
        val iconPath = assets.optString("icon")
        val imagePath = assets.optString("image")

        return object : AdiveryNativeAd() {
            override fun getHeadline(): String {
                return headline
            }

            override fun getDescription(): String {
                return description
            }

            override fun getAdvertiser(): String {
                return advertiser
            }

            override fun getCallToAction(): String {
                return callToAction
            }

            // The image is read from the file cache on every call rather than being kept, so
            // repeated calls decode the file again.
            override fun getIcon(): Drawable? {
                return loadImageDrawable(iconPath)
            }

            override fun getImage(): Drawable? {
                return loadImageDrawable(imagePath)
            }

            override fun getIconUrl(): String {
                return iconPath
            }

            override fun getImageUrl(): String {
                return imagePath
            }

            // The impression event is queued and the publisher callback notified before the
            // tracking row is stamped.
            override fun recordImpression() {
                adObject.events.enqueueEvents("impression")
                adObject.callback.onAdShown()
                if (dbId != null) {
                    adivery.trackingManager?.updateLog(
                        dbId,
                        null,
                        null,
                        null,
                        null,
                        null,
                        true,
                        System.currentTimeMillis().toString()
                    )
                } else {
                    AdiveryLogger.logError("DB ID should not be null!")
                }
            }

            // The click event is queued before the landing URL opens, and the publisher's
            // onAdClicked runs last.
            override fun recordClick() {
                adObject.events.enqueueEvents("click")
                adObject.landingUrl.launchLandingUrl(context)
                adObject.callback.onAdClicked()
            }
        }
    }

    private fun notifyNativeAdLoaded(
        context: Context,
        adObject: AdObject<AdiveryNativeCallback>,
        dbId: Long?
    ) {
        try {
            val nativeAd = buildNativeAd(context, adObject, dbId)
            // Each extra ad is built with the same context and dbId as the main ad. A parse error
            // in any one of them aborts the whole load, so the publisher gets either all ads or a
            // failure.
            val relatedNativeAds =
                adObject.extraAds?.map { buildNativeAd(context, it, dbId) }
            // Stays null when the ad object has no extras.
            nativeAd.extraAds = relatedNativeAds

            adObject.callback.onAdLoaded(nativeAd)
        } catch (e: JSONException) {
            AdiveryLogger.logErrorWithThrowable("Failed to parse ad object", e)
            // The publisher sees only a generic message; the parse exception goes to the log.
            adObject.callback.onAdLoadFailed("Internal error.")
        }
    }

    private fun loadImageDrawable(imagePath: String): Drawable? {
        return try {
            // A path missing from the cache yields a null drawable. use closes the stream even
            // when decoding throws.
            FileCache.getCachedStream(imagePath)?.use { BitmapDrawable.createFromStream(it, null) }
        } catch (e: Exception) {
            AdiveryLogger.logErrorWithThrowable(String.format("Failed to load image asset from path %s", imagePath), e)
            null
        }
    }

    override fun createOpenApp(): FullscreenLoader {
        return object : FullscreenLoader() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: AdCallback,
                dbId: Long?
            ) {
                // Loading an app-open ad also prepares its overlay at once, through showAd.
                AdObject.loadAd(params, callback, adivery.tracker!!) { adObject ->
                    showAd(context, adObject, callback, dbId)
                }
            }
        }
    }

    private fun showAd(
        context: Context,
        adObject: AdObject<AdCallback>,
        callback: AdCallback,
        dbId: Long?
    ) {
        // The context must be an Activity; any other context makes this cast throw before anything
        // is posted.
        val activity = context as Activity
        runOnMain {
            val rootView = FrameLayout(context)
            var appName: String
            // Prefers the localized label resource. If that lookup throws, the non-localized label
            // is used instead.
            try {
                appName =
                    adivery.application.getString(adivery.application.applicationInfo.labelRes)
            } catch (e: Throwable) {
                appName = adivery.application.applicationInfo.nonLocalizedLabel.toString()
            }

            val appOverlay = AppOverlay(activity, rootView)
            val appIcon = appIconStream(application)
            // When the sandbox reports it has finished, the overlay receives a click with a null
            // view, which routes closing through the overlay's own handler.
            val adView = AdSandboxView(context.applicationContext, adObject, object :
                AdSandboxView.SandboxCloseListener {
                override fun onFinished() {
                    appOverlay.onClick(null)
                }
            }, appName, appIcon)
            adView.setAppIconRes(appIcon)

            // The ad view fills the overlay.
            rootView.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The overlay is attached during loading, but it is added to a window only once the
            // caller supplies a ready activity.
            appOverlay.attachOverlay()

            callback.onAdLoaded(object : ActivityCallback() {
                // This is the point where the ad becomes visible, so onAdShown and the log stamp
                // happen here rather than at load time.
                override fun onActivityReady(activity: Activity) {
                    appOverlay.addOverlayToWindow(activity)
                    callback.onAdShown()
                    if (dbId != null) {
                        adivery.trackingManager?.updateLog(
                            dbId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            true,
                            System.currentTimeMillis().toString()
                        )
                    } else {
                        AdiveryLogger.logError("DB ID should not be null!")
                    }
                }
            })
        }
    }

    /**
     * The placement id is passed through unchanged whatever network info is given.
     */
    override fun getNetworkPlacementId(placementId: String, network: AdRequest.NetworkInfo) =
        placementId

    override fun canShow(placementId: String): Boolean {
        // A placement with no policy entry is allowed. A listed one is allowed only while it is
        // active.
        val placement = placementPolicies.firstOrNull { it.placementId == placementId } ?: return true
        return placement.isActive
    }

    override fun canFetch(placementId: String): Boolean {
        // Fetching additionally requires the listed placement not to be cooling down. Unlisted
        // placements are always fetchable.
        val placement = placementPolicies.firstOrNull { it.placementId == placementId } ?: return true
        return placement.isActive && !placement.isCoolingDown
    }

    override fun fetchAdStream(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String,
        response: AdRequest.AdRequestResponse?,
        count: Int
    ): AsyncStream<AdRequest.AdRequestResponse?> {

        // A response supplied by the caller is wrapped as is, with no new request and no new log
        // row.
        if (response != null) {
            return AsyncStream.supplyAsync { response }
        } else {
            val startedAt = System.currentTimeMillis()
            // The row records the start time, the ad request URL, the placement and its type. The
            // result is null when there is no tracking manager, and the later updates are then
            // skipped.
            val dbId = adivery.trackingManager?.insertLog(
                startedAt.toString(),
                AdUrls.getAdRequestUrl(),
                placementId,
                placementType,
                null,
                null,
                null,
                null
            )
            return RequestManager.requestAd(context, adivery, placementId, placementType, count)
                .thenApply { response ->
                    response?.networks?.firstOrNull { it?.networkId == key }?.data?.optJSONObject("policy")
                        ?.let { parsePlacements(it) }
                    // Stores the log row id on the response so later stages can stamp the same
                    // row.
                    response?.cachedAt = dbId
                    if (dbId != null) {
                        // Example: a request started at 1000 ms and completed at 1250 ms records
                        // "250". A null response records its status code as the string "null".
                        val elapsed =
                            (System.currentTimeMillis() - startedAt).toString()
                        adivery.trackingManager?.updateLog(
                            dbId, null, null, null, response?.statusCode.toString(),
                            elapsed, null, null
                        )
                    }
                    response
                }
                .exceptionally { t ->
                    val cause = t.cause
                    // Only failures whose cause is an AdRequestException update the row with that
                    // status code and the elapsed time. Other failures leave the row as it was
                    // inserted.
                    if (cause is AdRequestException &&
                        dbId != null &&
                        adivery.trackingManager != null
                    ) {
                        adivery.trackingManager?.updateLog(
                            dbId, null, null, null, cause.statusCode.toString(),
                            (System.currentTimeMillis() - startedAt).toString(), null, null
                        )
                    }
                    // Rethrowing keeps the stream failed, so callers still see the same error.
                    throw t
                }


        }
    }

    override fun reportNotFilled(placementId: String, placementType: String) {
        // Calls markShown on the first matching policy and does nothing for unlisted placements.
        placementPolicies.firstOrNull { it.placementId == placementId }?.markShown()
    }

    /**
     * Logging follows the test mode flag.
     */
    override fun onTestModeChanged(testMode: Boolean) {
        AdiveryLogger.setEnabled(testMode)
    }
}

/*
 * Connects this SDK's own ad network to the mediation layer. fetchAd hands requests to SdkManager,
 * load() applies impression-cap rules from params and starts media preloading, and each create
 * method returns a handler whose loadAd passes params and callback to CachedAdObject.load together
 * with the shared mediaPreloader. When the cached ad object arrives, each format builds its result
 * differently. Banners wrap it in an AdSandboxView inside a sized FrameLayout, interstitial and
 * rewarded ads return a show action that opens AdActivity, native ads become an AdiveryNativeAd
 * read from its config and media JSON, and app-open ads are built into an AppOpenView. Every
 * handler reads adivery.mediaPreloader with !!, so it must be set before any load runs.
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

internal class AdiveryNetworkAdapter : NetworkAdapter("ADIVERY", "com.adivery.sdk.Adivery") {

    /**
     * Switches this SDK's logging on or off.
     */
    override fun setLoggingEnabled(loggingEnabled: Boolean) {
        AdLogger.setEnabled(loggingEnabled)
    }

    override fun fetchAd(context: Context,
                         adivery: AdiverySdk,
                         placementId: String,
                         placementType: String): AdFuture<PlacementAdRequest.AdResponse?> {
        // The ad request itself is delegated as it stands, so placement lookup and network work
        // happen inside SdkManager.requestAd.
        return SdkManager.requestAd(context, adivery, placementId, placementType)
    }

    /**
     * Adivery placements need no mapping, so the network config is ignored.
     */
    override fun getNetworkPlacement(placementId: String, network: PlacementAdRequest.NetworkConfig): String {
        return placementId
    }

    override fun load() {
        val impressionCaps = adivery.impressionCapManager
        // optJSONArray gives null both when the key is absent and when its value is not an array,
        // so both cases take the logging branch.
        val impCaps = params.optJSONArray("impression_caps")

        if (impCaps != null) {
            // When caps are present, impressionCapManager must be set, or this throws.
            impressionCaps!!.updateRules(impCaps)
        } else {
            AdLogger.info("No ImpressionCap found.")
        }

        // Media is preloaded whether or not impression caps were found.
        preloadMedia()
    }

    override fun createBanner(bannerSize: BannerSize): BannerCreator {
        return newBannerCreator(bannerSize)
    }

    override fun createStaticInterstitial(): AdLoadHandler {
        return object : AdLoadHandler() {
            override fun loadAd(context: Context, params: JSONObject, callback: BaseAdCallback) {
                // The show action keeps the context given at load time, so AdActivity is later
                // started from that context whenever show() is called.
                CachedAdObject.load<BaseAdCallback>(params, callback, adivery.mediaPreloader!!) { adObject ->
                    callback.onAdLoaded(object : ShowAction() { override fun show() {
                        AdActivity.show(context, adObject as AdObject<*>)
                    } })
                }
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedCreator {
        return object : RewardedCreator() {
            override fun loadAd(context: Context, params: JSONObject, callback: RewardedAdEventCallback) {
                // Same flow as the static interstitial. Nothing here signals a reward; the
                // callback only receives onAdLoaded with a show action.
                CachedAdObject.load(params, callback, adivery.mediaPreloader!!) { adObject ->
                    callback.onAdLoaded(object : ShowAction() { override fun show() {
                        AdActivity.show(context, adObject as AdObject<*>)
                    } })
                }
            }
        }
    }

    override fun createNative(): NativeAdLoadHandler {
        return object : NativeAdLoadHandler() {
            override fun loadAd(context: Context, params: JSONObject, callback: NativeAdEventCallback) {
                // A null adObject is skipped here, and buildNativeAd reports its own outcome
                // through adObject.callback.
                CachedAdObject.load(params, callback, adivery.mediaPreloader!!) { adObject ->
                    if (adObject != null) {
                        buildNativeAd(context, adObject)
                    }
                }
            }
        }
    }

    override fun createOpenApp(): AppOpenCreator {
        return (object : AppOpenCreator() {
            override fun loadAd(context: Context, params: JSONObject, callback: AppOpenCallback) {
                // buildAppOpenAd needs the context to be an Activity, because it casts it before
                // doing anything else.
                CachedAdObject.load(params, callback, adivery.mediaPreloader!!) { adObject ->
                    buildAppOpenAd(context, adObject, callback)
                }
            }
        })
    }

    private fun preloadMedia() {
        // Logs the preloader's string form, which is "null" when it is unset; the !! on the next
        // line then throws.
        AdLogger.debug("${adivery.mediaPreloader}")

        // The whole params object is passed on, and preloadMedia decides which media it fetches
        // from it.
        adivery.mediaPreloader!!.preloadMedia(params)
    }

    private fun newBannerCreator(bannerSize: BannerSize): BannerCreator {
        return object : BannerCreator() {
            override fun loadAd(context: Context, params: JSONObject, callback: BannerAdCallback) {
                CachedAdObject.load(params, callback, adivery.mediaPreloader!!) { adObject ->
                    AdUtils.runOnMainThread {
                        val adView = FrameLayout(context)
                        // Pixel sizes are floored, so 320 dp at density 2.625 gives 840 px.
                        val widthPixels = Math.floor(getBannerWidth(bannerSize.width, context).toDouble()).toInt()
                        val heightPixels = Math.floor(getBannerHeight(bannerSize.height, context).toDouble()).toInt()
                        // The sandbox view is given the application context, while the wrapping
                        // FrameLayout uses the load context.
                        adView.addView(AdSandboxView(context.applicationContext, adObject as AdObject<*>), FrameLayout.LayoutParams(widthPixels, heightPixels))

                        callback.onAdViewLoaded(adView)
                    }
                }
            }
        }
    }


    private fun getBannerHeight(height: Int, context: Context): Float {
        // -2 requests a height chosen from the screen size
        return if (height != -2) {
            AdUtils.dpToPixels(height.toFloat(), context)
        } else getSmartBannerHeight(context)

    }

    private fun getBannerWidth(width: Int, context: Context): Float {
        // -1 fills the whole screen width
        return if (width != -1) {
            AdUtils.dpToPixels(width.toFloat(), context)
        } else {
            getScreenWidth(context).toFloat()
        }
    }

    /**
     * The base height of 50 or 90 dp is converted with dpToPixels, so 90 dp at 480 dpi becomes 270
     * px.
     */
    private fun getSmartBannerHeight(context: Context): Float {
        return AdUtils.dpToPixels(getSmartBannerBaseHeight(context).toFloat(), context)
    }

    private fun getSmartBannerBaseHeight(context: Context): Int {
        // The 720 dp limit is inclusive, so a screen exactly 720 dp tall still gets 50 dp, and one
        // of 721 dp gets 90 dp.
        val displayMetrics = context.resources.displayMetrics
        // Screen height is measured in dp, so 1920 px at density 3.0 gives 640 dp, which selects
        // 50 dp.
        return if ((displayMetrics.heightPixels / displayMetrics.density).toInt() <= 720) 50 else 90
    }

    private fun getScreenWidth(context: Context): Int {
        // widthPixels is already in pixels, so the full-width case skips the dp conversion.
        return context.resources.displayMetrics.widthPixels
    }

    private fun buildAppOpenAd(context: Context, adObject: CachedAdObject<AppOpenCallback>, callback: AppOpenCallback) {
        // The context must be an Activity, or this cast throws before anything is scheduled on the
        // main thread.
        val activity = context as Activity
        AdUtils.runOnMainThread {
            val window = FrameLayout(context)

            var appName: String
            try {
                // With no label resource, labelRes is 0 and getString throws, so the plain label
                // is used instead.
                appName = adivery.application.getString(adivery.application.applicationInfo.labelRes)
            } catch (e: Throwable) {
                appName = adivery.application.applicationInfo.nonLocalizedLabel.toString()
            }

            // AppOpenView gets both the activity and the window FrameLayout that will hold the ad
            // view.
            val appOpenView = AppOpenView(activity, window)
            val appIcon = getAppIconStream(adivery.application)
            val adView = AdSandboxView(context.applicationContext, adObject as AdObject<*>, object : AdSandboxView.SandboxCloseListener {
                override fun onFinished() {
                    // When the sandbox reports it has finished, appOpenView.onClick is called with
                    // a null view.
                    appOpenView.onClick(null)
                }
            }, appName, appIcon)
            // The same icon value goes into the sandbox constructor and again into setAppIconRes.
            adView.setAppIconRes(appIcon)
            // The ad fills the whole window.
            window.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // The overlay is inflated before onAdLoaded, so it already exists when the caller
            // later attaches it.
            appOpenView.inflateOverlay()

            // onAdShown fires only once the caller supplies an activity to attach to.
            callback.onAdLoaded(object : ActivityAd() {
                override fun onActivity(activity: Activity) {
                    // This activity parameter shadows the outer one, so the view attaches to the
                    // activity given at show time, not the one from load time.
                    appOpenView.attachToWindow(activity)
                    callback.onAdShown()
                }
            })
        }
    }

    private fun buildNativeAd(context: Context, adObject: CachedAdObject<NativeAdEventCallback>) {
        try {
            val adSource = adObject.config

            // A missing headline or call_to_action fails the load, while description and
            // advertiser fall back to an empty string.
            val headlineText = adSource.getString("headline")
            val callToActionText = adSource.getString("call_to_action")
            val descriptionText = adSource.optString("description")
            val advertiserText = adSource.optString("advertiser")

            val assets = adObject.media
            // optString yields an empty string for a missing key, and getIconUrl and getImageUrl
            // then return that empty path.
            val iconPath = assets.optString("icon")
            val imagePath = assets.optString("image")

            // A null callback throws NullPointerException here, which the JSONException handler
            // below does not catch.
            val callback = adObject.callback!!

            callback.onAdLoaded(object : AdiveryNativeAd() {
                override fun getHeadline(): String = headlineText

                override fun getDescription(): String = descriptionText

                override fun getAdvertiser(): String = advertiserText

                override fun getCallToAction(): String = callToActionText

                // Each call decodes the image again, and a failed decode gives null.
                override fun getIcon(): Drawable? = loadImageDrawable(iconPath)

                override fun getImage(): Drawable? = loadImageDrawable(imagePath)

                override fun getIconUrl(): String = iconPath

                override fun getImageUrl(): String = imagePath

                override fun recordImpression() {
                    // The impression is queued before the callback hears of it.
                    adObject.events.enqueueEvents("impression")
                    callback.onAdShown()
                }

                override fun recordClick() {
                    // Order is event, then landing page, then callback.
                    adObject.events.enqueueEvents("click")
                    adObject.landingUrl.openLandingUrl(context)
                    callback.onAdClicked()
                }
            })

        } catch (e: JSONException) {
            AdLogger.error("Failed to parse ad object", e)
            // Only JSON parsing failures are turned into onAdLoadFailed, and only when a callback
            // is set.
            adObject.callback?.onAdLoadFailed("Internal error.")
        }

    }

    /**
     * Any failure to open or decode the image is logged and returns null.
     */
    private fun loadImageDrawable(imagePath: String): Drawable? {
        var ret: Drawable?
        try {
            // A null stream gives a null drawable without logging, while use closes a non-null
            // stream after decoding, even if decoding throws.
            val iconStream = FileCache.getCachedStream(imagePath)
            ret = iconStream?.use { BitmapDrawable.createFromStream(it, null) }
        } catch (e: Exception) {
            AdLogger.error(String.format("Failed to load image asset from path %s", imagePath), e)
            ret = null
        }

        return ret
    }
}

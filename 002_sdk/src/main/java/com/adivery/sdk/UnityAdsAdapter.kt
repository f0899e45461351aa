/*
 * Plugs the Unity Ads SDK into Adivery's mediation layer. onAttached reads the network params,
 * writes GDPR consent and starts UnityAds. Interstitial and rewarded loaders both go through
 * loadAd, which asks UnityAds.load for the placement named in the ad data. A successful load hands
 * the callback a UnityShowableAd, and showing it routes Unity's show events back through
 * UnityShowListener, which behaves differently for rewarded and interstitial callbacks. Banners
 * take a separate path through UnityBannerAd and BannerView. The proxy flag and mediation URL are
 * process-wide values that onAttached and each loadAd may overwrite.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Build
import com.adivery.mediation.URL
import com.adivery.mediation.UnityAdsURL
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import org.json.JSONException
import org.json.JSONObject

class UnityAdsAdapter : AdBase(KEY, SDK_CLASS_PATH) {

    /**
     * The network's own placement_id param is the id; the Adivery placementId is not used.
     * JSONObject.getString throws if the key is missing.
     */
    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String {
        return network.params.getString("placement_id")
    }

    override fun isSdkAvailable(): Boolean {
        // Unity Ads counts as available only on API 19 (KitKat) or later, and only when the base
        // class check also passes.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && super.isSdkAvailable()
    }

    override fun onAttached() {
        val metaData = MetaData(application)
        try {
            // A missing or non-string local key throws inside getString; the catch leaves useProxy
            // at its previous value.
            UnityAdsURL.useProxy = params.getString("local") == "true"
        } catch (ex: Throwable) {
            // Do nothing
        }
        val urlFromParams = params.optString("mediation_url")
        // optString yields an empty string for a missing key, so the global mediation URL is
        // replaced only by a non-empty value.
        if (urlFromParams.isNotEmpty()) {
            URL.MEDIATION_URL = urlFromParams
        }
        // Consent metadata is committed before initialize, so it is already set when the SDK
        // starts.
        metaData.set("gdpr.consent", gdpr);
        metaData.commit()
        // There is no catch here: a missing game_id throws JSONException out of onAttached, and
        // UnityAds is not initialized.
        val gameId = params.getString("game_id")
        UnityAds.setDebugMode(true)
        UnityAds.initialize(application, gameId, UnityInitListener())
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {

    }

    override fun fetchAd(context: Context, adivery: SdkCore, placementId: String, placementType: String, response: AdNetworks.AdResponse?, count: Int): AdFuture<AdNetworks.AdResponse?> {
        // The future's value is always null; ads for this network are loaded through the loaders
        // below instead.
        return AdFuture.supplyAsync<AdNetworks.AdResponse?> { null }
    }

    override fun createBanner(bannerSize: BannerSize, onAdLoadedOrFailed: () -> Unit): BannerProviderBase {
        return UnityBannerAd(bannerSize)
    }

    override fun createStaticInterstitial(): InterstitialLoaderBase {
        return object : InterstitialLoaderBase() {
            override fun load(context: Context, data: JSONObject, callback: InterstitialCallback, dbId: Long?) {
                // Both loader kinds share loadAd; the callback's runtime type later decides reward
                // versus close handling in UnityShowListener.
                this@UnityAdsAdapter.loadAd(context, data, callback)
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        return object : RewardedLoaderBase() {
            override fun load(context: Context, data: JSONObject, callback: RewardedCallback, dbId: Long?) {
                this@UnityAdsAdapter.loadAd(context, data, callback)
            }
        }
    }

    /**
     * Per-ad data can override the same proxy flag and mediation URL as onAttached, so whichever
     * call writes last wins.
     */
    private fun loadAd(context: Context, data: JSONObject, callback: DefaultAdiveryCallback) {
        val unityPlacementId: String

        try {
            // Without placement_id the load fails at once and UnityAds is never called.
            unityPlacementId = data.getString("placement_id")
        } catch (ex: JSONException) {
            AdiveryLogger.logError("UnityAdsAdapter: Failed to get placement_id from ad response params")
            callback.onAdLoadFailed("UnityAds: Failed to get placement_id from ad response params")
            return
        }

        try {
            UnityAdsURL.useProxy = data.getString("local") == "true"
        } catch (ex: Throwable) {
            // Ignore.
        }
        val urlFromParams = data.optString("mediation_url")
        if (urlFromParams.isNotEmpty()) {
            URL.MEDIATION_URL = urlFromParams
        }

        UnityAds.load(unityPlacementId, UnityLoadListener(callback, this, context, unityPlacementId))
    }

    internal fun resolveActivity(context: Context): Activity? {
        // Prefers the activity tracked by the SDK's lifecycle callbacks, otherwise falls back to
        // the context if it is an Activity, and returns null if neither applies.
        return adivery.lifecycleCallbacks.getTopActivity() ?: return context as? Activity

    }

    internal companion object {
        val KEY = "UNITYADS"
        private val SDK_CLASS_PATH = "com.unity3d.ads.UnityAds"
    }

    class UnityBannerAd(private val bannerSize: BannerSize) : BannerProviderBase() {

        override fun load(context: Context, data: JSONObject, callback: AdiveryBannerCallback, dbId: Long?) {
            // BannerView needs an Activity; any other context fails before a Unity call is made.
            if (context !is Activity) {
                AdiveryLogger.logDebug("UnityAdsAdapter: Banner ads require passing an Activity as Context parameter")
                callback.onAdLoadFailed("Internal error")
                return
            }

            val unityPlacementId: String
            try {
                unityPlacementId = data.getString("placement_id")
            } catch (ex: JSONException) {
                AdiveryLogger.logError("UnityAdsAdapter: Failed to get placement_id from ad response params")
                callback.onAdLoadFailed("Network error")
                return
            }

            // Only these two sizes are accepted; their width and height are passed directly to
            // UnityBannerSize.
            if (bannerSize != BannerSize.BANNER && bannerSize != BannerSize.MEDIUM_RECTANGLE) {
                callback.onAdLoadFailed("No ad available at the moment")
                return
            }

            val bannerView = BannerView(context, unityPlacementId,
                    UnityBannerSize(bannerSize.width, bannerSize.height))
            bannerView.setListener(UnityBannerListener(callback))
            bannerView.load()
        }

        class UnityBannerListener(private val callback: AdiveryBannerCallback) : BannerView.IListener {

            override fun onBannerLoaded(bannerAdView: BannerView?) {
                // A null view is dropped without any callback, so the caller then hears neither
                // success nor failure.
                if (bannerAdView != null) {
                    callback.onAdLoaded(bannerAdView);
                }
            }

            override fun onBannerClick(view: BannerView?) {
                callback.onAdClicked()
            }

            override fun onBannerFailedToLoad(view: BannerView?, errorInfo: BannerErrorInfo?) {
                AdiveryLogger.logError(String.format("UnityAdsAdapter: Failed to load banner: %s", if (errorInfo !== null) errorInfo.errorMessage else "Unknown reason"))
                // Unity's error text only goes to the log; the caller always gets the same generic
                // message.
                callback.onAdLoadFailed("No ad available at the moment")
            }

            override fun onBannerLeftApplication(view: BannerView?) {}
        }
    }

    class UnityInitListener : IUnityAdsInitializationListener {
        override fun onInitializationComplete() {
            AdiveryLogger.logInfo("UnityAds initialization completed.")
        }

        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
            AdiveryLogger.logInfo(String.format("UnityAds initialization failed with code %s: %s", error, message))
        }
    }

    class UnityLoadListener(private val callback: DefaultAdiveryCallback, private val adapter: UnityAdsAdapter, private val context: Context, private val unityPlacementId: String) : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String?) {
            AdiveryLogger.logDebug("UnityAds loaded new ad.")
            // The showable ad is built with the stored unityPlacementId, not the placementId
            // argument.
            callback.onAdLoaded(UnityShowableAd(adapter, context, unityPlacementId, callback))
        }

        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            AdiveryLogger.logDebug("Failed to load unity ad: " + message)
            // Unity's message is passed on when present; otherwise a generic one is used.
            callback.onAdLoadFailed(message ?: "No ad available at the moment")
        }
    }

    class UnityShowableAd(private val adapter: UnityAdsAdapter,
                                   private val context: Context,
                                   private val unityPlacementId: String,
                                   private val callback: DefaultAdiveryCallback) : UnityAdsBase() {

        override fun show(showFailed: (() -> Unit)?) {
            // The activity is resolved at show time, not at load time, so the current top activity
            // is used; it may be null.
            UnityAds.show(adapter.resolveActivity(context), unityPlacementId, UnityShowListener(callback, showFailed, adapter, unityPlacementId))
        }

        override fun isAvailable(): Boolean {
            AdiveryLogger.logDebug("unityAds ready: " + super.isAvailable())
            return super.isAvailable()
        }

        class UnityShowListener(private val callback: DefaultAdiveryCallback, private val showFailed: (() -> Unit)?,
                                         private val adapter: UnityAdsAdapter, private val unityPlacementId: String) : IUnityAdsShowListener {

            override fun onUnityAdsShowStart(placementId: String?) {
                callback.onAdShown()
            }

            override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                // Only a video watched to the end earns the reward and its "complete" event.
                when (callback) {
                    is RewardedCallback -> {
                        // Any other state, including SKIPPED or null, dismisses with completed
                        // false.
                        val completed = state == UnityAds.UnityAdsShowCompletionState.COMPLETED
                        callback.onDismissed(completed)
                        val placement = adapter.findPlacement(unityPlacementId)
                        val network = placement?.network
                        val events = network?.events
                        // The event is queued only when the Unity id maps to a placement that has
                        // a network and an events object; otherwise it is skipped without notice.
                        if (completed && placement !=null && network !=null && events !=null)
                        events.enqueueEvents("complete")

                    }
                    is InterstitialCallback -> callback.onAdClosed()
                }
            }

            override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                // The callback is told of the failure first; the optional showFailed hook runs
                // last.
                callback.onAdShowFailed(message ?: "Internal error")
                AdiveryLogger.logDebug("unityAds show failed: " + message)
                showFailed?.let { it() }
            }

            override fun onUnityAdsShowClick(placementId: String?) {
                callback.onAdClicked()
            }

        }

    }
}

/*
 * Holds the SDK-wide state and routes the public ad calls to a PlacementAdManager. init checks its
 * arguments and does its work only on the first call. It builds the cap manager and placement
 * manager and registers the activity tracker. It then sets up the file cache and cookie store, and
 * after that registers an installation listener and requests installation. When that response
 * arrives, each adapter class in a fixed list is created, checked and started with its matching
 * network config, then appended to adapters. Until init has run, the load and show calls do
 * nothing, and the calls that use !! throw NullPointerException.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

class AdiverySdk {
    /**
     * Registered with the application in init, so it only starts tracking after the first
     * successful init.
     */
    val activityCallbacks = ActivityLifecycleTracker()
    val adapters: MutableList<NetworkAdapter> = ArrayList()
    /**
     * Null before init, so the methods below that use a safe call do nothing, while isReady and
     * the listener methods throw.
     */
    private var adController: PlacementAdManager? = null
    var impressionCapManager: ImpressionCapManager? = null
        private set
    var appId: String? = null
        private set
    var userId: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts false and changes only through setEnabled, which the installation listener calls when
     * the response has debug set.
     */
    private var enabled = false
    lateinit var application: Application
    var mediaPreloader: SessionMediaPreloader? = null
        private set
    val isEnabled get() = enabled

    fun init(application: Application?, appId: String?) {
        if (application == null)
            throw NullPointerException("application parameter was null")
        if (appId.isNullOrEmpty())
            throw NullPointerException("appId parameter was null or empty")

        // A later init with any appId returns here, so callbacks are not registered twice and
        // managers are not replaced.
        if (this.appId != null) {
            return
        }

        impressionCapManager = ImpressionCapManager(application)
        adController = PlacementAdManager(impressionCapManager!!, this)
        this.application = application

        this.application.registerActivityLifecycleCallbacks(activityCallbacks)

        this.appId = appId
        this.mediaPreloader = SessionMediaPreloader()

        // Cache and cookie setup come first; the installation listener and request run only in the
        // then-step after them.
        AdFuture.runAsync {
            FileCache.initCache(application)
            CookieHelper.initCookieStore(application)
        }.then({
            // The listener is registered before the installation request is made.
            InstallationManager.registerListener { response ->
                if (response!!.debug) setEnabled(true)
                // Adapters that get configured are appended to adapters in this call order.
                configureAdapter(response, AdiveryNetworkAdapter::class.java)
                configureAdapter(response, AdmobAdapter::class.java)
                configureAdapter(response, UnityAdsNetworkAdapter::class.java)
                configureAdapter(response, AppLovinNetwork::class.java)
                configureAdapter(response, ChartboostNetworkAdapter::class.java)
                configureAdapter(response, VungleAdapter::class.java)
            }
            InstallationManager(application, appId).requestInstallation()
        }).onFailure { t ->
            AdLogger.error(String.format("SDK initialization failed: %s", t.message), t)
            null
        }
    }

    /**
     * Creates the adapter by reflection, so it needs a public no-argument constructor; a failure
     * is logged and that adapter is skipped. An adapter is started and kept only if it reports
     * available and the response lists a network whose networkId equals its key.
     */
    private fun configureAdapter(
        response: InstallationManager.InstallationResponse,
        adapterClass: Class<*>
    ) {
        var adapter: NetworkAdapter?

        adapter = try {
            adapterClass.newInstance() as NetworkAdapter
        } catch (e: Exception) {
            AdLogger.error(String.format("Adapter instantiation failed for %s", adapterClass.name), e)
            return
        }

        if (!adapter!!.isAvailable) {
            return
        }

        val networkConfig = response.networks.find { adapter.key == it?.networkId }

        if (networkConfig != null) {
            adapter.start(this, networkConfig.networkData, response.gdpr)

            // Logging follows the enabled flag. response.gdpr only goes to start.
            adapter.setLoggingEnabled(isEnabled)

            adapter?.also { adapters.add(it) }?.also {
                AdLogger.info(String.format("Configured network %s", it.key))
            }
        }
    }

    /**
     * Returns the first adapter with that key, or null before the installation response or when
     * that network was not configured.
     */
    fun findAdapter(key: String): NetworkAdapter? {
        return adapters.find { it.key == key }
    }

    /**
     * Pushes the flag to AdLogger and to every adapter configured so far; adapters configured
     * later read it in configureAdapter.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
        AdLogger.setEnabled(value)
        adapters.forEach {
            it.setLoggingEnabled(isEnabled)
        }
    }

    fun loadBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: BannerAdCallback
    ) {
        adController?.loadBanner(context, placementId, bannerSize, callback)
    }

    fun loadNative(context: Context, placementId: String, callback: NativeAdEventCallback) {
        // The wrapper delivers each native event to the caller through runOnMainThread.
        adController?.loadNative(context, placementId, MainThreadNativeEventCallback(callback))
    }

    fun showAd(placementId: String) {
        adController?.showAd(placementId)
    }

    fun loadInterstitial(context: Context, placementId: String) {
        adController?.loadInterstitialIfAbsent(context, placementId)
    }

    fun loadRewarded(context: Context, placementId: String) {
        adController?.loadRewardedIfAbsent(context, placementId)
    }

    fun loadAppOpen(activity: Activity?, placementId: String?) {
        // With adController null the arguments are never evaluated, so null activity or
        // placementId only throws after init.
        adController?.loadAppOpenIfAbsent(activity!!, placementId!!)
    }

    fun showAppOpen(activity: Activity, placementId: String) {
        adController?.showAppOpen(activity, placementId)
    }

    fun isReady(placementId: String): Boolean {
        return adController!!.isReady(placementId)
    }

    fun addListener(listener: AdiveryListener) {
        adController!!.addListener(listener)
    }

    fun removeListener(listener: AdiveryListener) {
        adController!!.removeListener(listener)
    }

    fun addPlacementListener(placementId: String, listener: AdiveryListener) {
        adController!!.addPlacementListener(placementId, listener)
    }

    fun removePlacementListener(placementId: String) {
        adController!!.removePlacementListener(placementId)
    }
}

/*
 * Holds the SDK's runtime state and is the entry point that starts it, configures ad network
 * adapters and forwards load and show calls to the placement manager. start validates its
 * arguments and ignores repeat calls until a refresh is due. It then builds the impression cap
 * store and placement manager, registers lifecycle callbacks and location updates, and runs
 * service setup in the background, followed by listener registration and RequestManager setup.
 * When an installation arrives, InstallationListener may enable test mode and request logging,
 * destroys the current adapters and rebuilds them through configureNetwork. Load and show calls
 * record an analytics event and then delegate, doing nothing further while adManager is null
 * before start.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.annotation.RequiresApi

import java.util.concurrent.TimeUnit
import com.adivery.data.location.LocationJobService
import com.adivery.data.location.LocationReceiver
import com.adivery.sdk.ActivityLifecycleTracker as LifecycleCallbacks
import com.adivery.sdk.AdAdapter as AdNetworkAdapter
import com.adivery.sdk.AdPlacementManager as AdManager
import com.adivery.sdk.ImpressionLimiter as ImpressionCapManager
import com.adivery.sdk.MainThreadBannerCallback as BannerCallbackWrapper
import com.adivery.sdk.ResponseLogStore as EventTracker
import com.adivery.sdk.isClassAvailable as hasClass

class AdiveryInstance {

    internal lateinit var application: Application
    internal var appId: String? = null
    /**
     * Rebuilt on each received installation, in the order of the configureNetwork calls in
     * InstallationListener; getNetwork returns the first adapter whose key matches.
     */
    private val networks = ArrayList<AdNetworkAdapter>()
    internal var userId: String? = null
    private var testMode = false
    internal var tracker: PreloadManager? = null
    private val lifecycleCallbacks = LifecycleCallbacks()
    /**
     * Stays 0 until isRefreshDue first returns true, and is then the time of the last refresh.
     */
    private var lastRequestTime: Long = 0
    internal var storage: ImpressionCapManager? = null
    private var adManager: AdManager? = null
    internal var trackingManager: EventTracker? = null
    private var locationReceiver: LocationReceiver? = null


    /**
     * Called from InstallationListener with the ADIVERY network's "app_key" and "base_url", each
     * an empty string when that network or field is absent.
     */
    fun initApptimize(context: Application, appKey: String, baseUrl: String) {
        AdiveryConfig.appKey = appKey
        val apptimizeBuilder =
            ApptimizeBuilder(context, appKey, baseUrl).setDebugEnabled(true)
        dc.instance().start(apptimizeBuilder)
        Log.i("TAG", "Apptimize sdk initialized: ${dc.instance().version}")
        Analytics.track("SDK Initialized successfully")
        ErrorReporter.init("https://SENTRY_PUBLIC_KEY@sentry.example//SENTRY_PROJECT_ID")
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun scheduleLocationJob() {
        val componentName = ComponentName(application, LocationJobService::class.java)
        // Job id 1001 is fixed, and cancelling that id before scheduling leaves a single 30-minute
        // periodic job when start runs again.
        val jobInfo = JobInfo.Builder(1001, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(TimeUnit.MINUTES.toMillis(30))
            .build()
        val jobScheduler =
            application.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(1001)
        jobScheduler.schedule(jobInfo)
    }

    /**
     * Returns true and stamps the time only when more than an hour has passed. For example, with
     * lastRequestTime 0 the difference is the whole current epoch time, so the result is true. A
     * second check ten minutes later returns false.
     */
    fun isRefreshDue(): Boolean {
        val currentTime = System.currentTimeMillis()
        val refreshInterval = TimeUnit.HOURS.toMillis(1)
        return if (currentTime - lastRequestTime > refreshInterval) {
            lastRequestTime = currentTime
            true
        } else {
            false
        }
    }

    fun configureNetwork(
        response: InstallationLoader.Installation,
        networkClass: Class<*>
    ) {
        // newInstance needs a public no-argument constructor; any failure, including a failed
        // cast, is logged and the adapter is skipped.
        val network: AdNetworkAdapter = try {
            networkClass.newInstance() as AdNetworkAdapter
        } catch (e: Exception) {
            val message = String.format("Adapter instantiation failed for %s", networkClass.name)
            AdiveryLogger.logErrorWithThrowable(message, e)
            return
        }

        if (!network.isAvailable()) {
            // Skip networks that are not available
            return
        }

        // An adapter joins the list only when the installation has a network whose id equals its
        // key, so without that entry getNetwork cannot find it.
        val networkConfig = response.networks.firstOrNull { it?.id == network.key }
        if (networkConfig != null) {
            network.initialize(this, networkConfig.data, response.debug)
            // The new adapter is given the current test mode here, since setTestMode only informs
            // adapters already in the list.
            network.onTestModeChanged(testMode)
            networks.add(network)
            AdiveryLogger.logDebug("Configured network " + network.key)
        }
    }

    private fun startShowTimer() {
        AdiveryConfig.isShowStarted = true
        Adivery.getInstance().startShowDebounce()
    }

    /**
     * True only after start has set appId and an installation has configured an ADIVERY adapter
     * with a non-empty vastUrl.
     */
    val isAdiveryReady: Boolean
        get() {
            if (appId == null) {
                return false
            }
            val adapter = getNetwork("ADIVERY") as AdiveryAdAdapter? ?: return false
            return adapter.vastUrl.isNotEmpty()
        }

    fun getApplication(): Application {
        return application
    }

    fun setApplication(application: Application) {
        this.application = application
    }

    fun getAppId(): String? {
        return appId
    }

    fun getNetworks(): List<AdNetworkAdapter> {
        return networks
    }

    fun getUserId(): String? {
        return userId
    }

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    /**
     * Also turns the logger on or off; adapters added later get the mode in configureNetwork.
     */
    fun setTestMode(test: Boolean) {
        testMode = test
        AdiveryLogger.setEnabled(testMode)
        for (network in networks) {
            network.onTestModeChanged(testMode)
        }
    }

    fun getTracker(): PreloadManager? {
        return tracker
    }

    fun getStorage(): ImpressionCapManager? {
        return storage
    }

    fun getLifecycleCallbacks(): LifecycleCallbacks {
        return lifecycleCallbacks
    }

    fun getTrackingManager(): EventTracker? {
        return trackingManager
    }

    fun setTrackingManager(trackingManager: EventTracker?) {
        this.trackingManager = trackingManager
    }

    /**
     * Synchronized so that two concurrent calls cannot both pass the appId and refresh check and
     * initialize twice.
     */
    @Synchronized
    fun start(application: Application?, appId: String) {
        if (application == null) {
            throw NullPointerException("application parameter was null")
        }
        if (TextUtils.isEmpty(appId)) {
            throw NullPointerException("appId parameter was null or empty")
        }

        // On the first call appId is null, so isRefreshDue is not evaluated and lastRequestTime
        // stays 0. That means the next call finds more than an hour elapsed and refreshes, and
        // later calls refresh at most hourly.
        if (this.appId != null && !isRefreshDue()) {
            return
        }

        // The store is recreated on each pass, but adManager is built only once, with the store
        // created on that first pass.
        storage = ImpressionCapManager(application)
        if (adManager == null) {
            adManager = AdManager(storage!!, Adivery.getInstance())
        }

        setApplication(application)
        // A refresh re-registers the same callbacks, so the earlier registration is dropped first.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        this.appId = appId
        this.tracker = PreloadManager()

        // initialize location api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasClass("com.adivery.data.location.LocationJobService")) {
            scheduleLocationJob()
        } else if (hasClass("com.adivery.data.location.LocationReceiver")) {
            locationReceiver?.let { application.unregisterReceiver(it) }
            application.registerReceiver(
                LocationReceiver().also { locationReceiver = it },
                IntentFilter("android.location.PROVIDERS_CHANGED")
            )
        }

        CookieManager.install(application)
        // Service setup runs off the calling thread, and initializeAds runs only after it
        // completes. A failure at either step goes to onInitFailed, which logs it.
        AdFuture.runAsync {
            initializeServices(application)
        }.then {
            initializeAds(application, appId, this)
        }.onFailure { e -> onInitFailed(e) }

    }

    /**
     * Null when no adapter has that key, for example before any installation has been received.
     */
    fun getNetwork(key: String): AdNetworkAdapter? {
        return networks.firstOrNull { it.key == key }
    }

    fun loadBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: AdiveryBannerCallback,
        retryOnError: Boolean
    ) {
        // When adManager is null before start, the analytics event is still recorded but no load
        // happens.
        Analytics.track("User Attempt Request", mutableMapOf("Placement Type" to "Banner", "Placement ID" to placementId))
        adManager?.loadBanner(context, placementId, bannerSize, BannerCallbackWrapper(callback), retryOnError)
    }

    fun loadNative(
        context: Context,
        placementId: String,
        callback: AdiveryNativeCallback,
        count: Int,
        retryOnError: Boolean
    ) {
        Analytics.track("User Attempt Request", mutableMapOf("Placement Type" to "Native", "Placement ID" to placementId))
        // Passing null for the view is the only difference from loadNativeIntoView.
        adManager?.loadNative(context, placementId, MainThreadNativeCallback(callback), null, count, retryOnError)
    }

    fun loadNativeIntoView(
        context: Context,
        placementId: String,
        callback: AdiveryNativeCallback,
        view: View,
        count: Int,
        retryOnError: Boolean
    ) {
        Analytics.track("User Attempt Request", mutableMapOf("Placement Type" to "Native", "Placement ID" to placementId))
        adManager?.loadNative(context, placementId, MainThreadNativeCallback(callback), view, count, retryOnError)
    }

    fun attachActivity(activity: Activity) {
    }

    fun showAd(placementId: String) {
        // startShowTimer() sets isShowStarted, so further calls do nothing while it stays set.
        if (!AdiveryConfig.isShowStarted) {
            Analytics.track("User Attempt Show Ad", mutableMapOf("Placement ID" to placementId))
            startShowTimer()
            adManager?.showAd(placementId)
        }
    }

    fun loadInterstitial(
        context: Context,
        placementId: String
    ) {
        Analytics.track("User Attempt Request", mutableMapOf("Placement Type" to "Interstitial", "Placement ID" to placementId))
        adManager?.loadInterstitialIfAbsent(context, placementId)
    }

    fun loadRewarded(
        context: Context,
        placementId: String
    ) {
        Analytics.track("User Attempt Request", mutableMapOf("Placement Type" to "Rewarded", "Placement ID" to placementId))
        adManager?.loadRewardedIfAbsent(context, placementId)
    }

    fun loadAppOpen(
        activity: Activity?,
        placementId: String?
    ) {
        Analytics.track("User Attempt Request", mutableMapOf("Placement Type" to "AppOpen", "Placement ID" to placementId))
        // When adManager is null the arguments are not evaluated, so the non-null assertions throw
        // NullPointerException only after start.
        adManager?.loadAppOpenIfAbsent(activity!!, placementId!!)
    }

    fun showAppOpen(
        activity: Activity,
        placementId: String
    ) {
        Analytics.track("User Attempt Show Ad", mutableMapOf("Placement Type" to "AppOpen", "Placement ID" to placementId))
        adManager?.showAppOpen(activity, placementId)
    }

    fun isAdReady(placementId: String): Boolean {
        // Yields false when adManager is null.
        return adManager?.isAdReady(placementId) ?: return false
    }

    fun addListener(listener: AdiveryListener) {
        adManager?.addListener(listener)
    }

    fun removeListener(listener: AdiveryListener) {
        adManager?.removeListener(listener)
    }

    fun addPlacementListener(placementId: String, listener: AdiveryListener) {
        adManager?.setPlacementListener(placementId, listener)
    }

    fun destroyAd(placementId: String) {
        adManager?.removePlacementListener(placementId)
    }

    /**
     * Returns the ADIVERY adapter's network placement id for this placement. The result is null
     * when that adapter is absent, when the cast fails, or when the placement is not found.
     */
    fun getPlacementData(placementId: String): String? {
        val network = try {
            getNetwork("ADIVERY") as AdiveryAdAdapter?
        } catch (e: Exception) {
            return null
        } ?: return null
        return network.findPlacement(placementId)?.networkPlacementId
    }

    /**
     * Closes request tracking, cancels pending work, destroys every adapter, then unregisters
     * callbacks and the receiver. The last steps read the lateinit application, so start must have
     * run before this is called.
     */
    fun destroy() {
        trackingManager?.close()
        adManager?.cancelAll()
        for (network in networks) {
            network.destroyAll()
        }
        tracker = null
        storage = null
        this.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        locationReceiver?.let { application.unregisterReceiver(it) }
        locationReceiver = null
    }

    class InstallationListener(
        private val adivery: AdiveryInstance,
        private val application: Application
    ) : InstallationLoader.InstallationListener {
        override fun onInstallationReceived(response: InstallationLoader.Installation?) {
            // Throws NullPointerException when the installation is null, before any state changes.
            response!!
            if (response.debug) adivery.setTestMode(true)

            adivery.initApptimize(
                application,
                response.networks.firstOrNull { it.id == "ADIVERY" }?.data?.optString("app_key") ?: "",
                response.networks.firstOrNull { it.id == "ADIVERY" }?.data?.optString("base_url") ?: ""
            )

            val networkInfo =
                response.networks.firstOrNull { n -> n?.id == "ADIVERY" }
            // Request tracking is replaced only when the flag is true; otherwise any existing
            // tracking manager is kept.
            if (networkInfo != null && networkInfo.data?.optBoolean("request_tracking_enabled") == true) {
                val trackingManager = EventTracker(application)
                trackingManager.uploadLogs()
                // A refresh replaces the tracker, so the earlier one is closed first.
                adivery.trackingManager?.close()
                adivery.setTrackingManager(trackingManager)
            }

            // A refresh replaces the adapters, so the earlier ones are destroyed and dropped.
            adivery.networks.forEach { it.destroyAll() }
            adivery.networks.clear()
            // The call order sets the order of the networks list and so the order getNetworks
            // returns.
            adivery.configureNetwork(
                response,
                AdiveryAdAdapter::class.java
            )

            adivery.configureNetwork(
                response,
                MintegralAdAdapter::class.java
            )

            adivery.configureNetwork(response, UnityAdsAdapter::class.java)
            adivery.configureNetwork(response, ChartboostAdapter::class.java)
            adivery.configureNetwork(response, IronSourceAdapter::class.java)
            adivery.configureNetwork(response, StartIoAdapter::class.java)

        }
    }


    companion object {
        /**
         * Runs on the background step of the AdFuture chain started in start.
         */
        private fun initializeServices(application: Application) {
            FileCache.initCache(application)
            FileCache.initCache(application)
        }

        /**
         * Runs only after initializeServices completes, as the then step of that chain.
         */
        private fun initializeAds(application: Application, appId: String, adivery: AdiveryInstance) {
            InstallationLoader.registerListener(InstallationListener(adivery, application))
            RequestManager.initialize(application, appId, adivery)
        }

        /**
         * Returns Void? so it fits the onFailure callback. The null result carries no meaning.
         */
        private fun onInitFailed(e: Throwable): Void? {
            AdiveryLogger.logWarningWithThrowable("SDK initialization failed: ${e.message}", e)
            return null
        }
    }
}

/*
 * Holds the SDK state and forwards ad calls to an AdPlacementManager. Load, show and listener
 * calls do nothing until initialize has created that manager. initialize checks its arguments,
 * then sets up impression limiting, lifecycle callbacks and location tracking. It then chains
 * cache and advertising-id setup before fetching configuration. When an installation response
 * arrives, its listener rebuilds the adapters list in a fixed order through configureAdapter, and
 * it may replace the tracking store. loggingEnabled is shared state that setLoggingEnabled and
 * configureAdapter push into every adapter.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import androidx.annotation.RequiresApi
import com.adivery.data.location.LocationJobService
import com.adivery.data.location.LocationReceiver
import java.util.concurrent.TimeUnit
import java.util.function.Function

class SdkCore {

    /**
     * Last value given to setLoggingEnabled, applied to each adapter as it is configured.
     */
    private var loggingEnabled: Boolean = false

    private var customId: String? = null

    /**
     * Epoch milliseconds of the last initialize run that passed the hourly check; 0 before any
     * run.
     */
    private var lastTrackingTime: Long = 0

    /**
     * Kept in configuration order, and findAdapter returns the first adapter whose key matches.
     */
    val adapters: MutableList<AdBase> = ArrayList()

    var appId: String? = null
    var trackingManager: ResponseLogStore? = null
    private var locationReceiver: LocationReceiver? = null

    var userId: String?
        get() = customId
        set(value) {
            customId = value
        }

    var preloadManager: PreloadManager? = null
        private set

    /**
     * Set by initialize, so calling destroy before initialize throws
     * UninitializedPropertyAccessException when the callbacks are unregistered.
     */
    lateinit var application: Application

    var impressionLimiter: ImpressionLimiter? = null
        private set

    private var adsManager: AdPlacementManager? = null

    val lifecycleCallbacks: ActivityLifecycleTracker = ActivityLifecycleTracker()

    /**
     * Schedules job 1001 to run every 30 minutes on any network; the earlier job with that id is
     * cancelled first, so only one stays scheduled.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleLocationJob() {
        val serviceName = ComponentName(application, LocationJobService::class.java)
        val jobInfo = JobInfo.Builder(1001, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .build()
        val jobScheduler = application.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(1001)
        jobScheduler.schedule(jobInfo)
    }

    /**
     * Returns true and stamps the time once more than an hour has passed. With lastTrackingTime 0,
     * the first call is always true.
     */
    private fun shouldRefreshTracking(): Boolean {
        val time = System.currentTimeMillis()
        if (time - lastTrackingTime > TimeUnit.HOURS.toMillis(1)) {
            lastTrackingTime = time
            return true
        }
        return false
    }

    /**
     * The class needs a no-arg constructor. The adapter is dropped if it cannot be created, if its
     * SDK is missing, if the response has no network with its key, or if it fails to initialize.
     */
    fun configureAdapter(
            installationResponse: InstallationLoader.Installation,
            adapterClass: Class<*>
    ) {
        val adapter: AdBase
        try {
            adapter = adapterClass.newInstance() as AdBase
        } catch (e: Exception) {
            AdiveryLogger.logWtf(
                String.format(
                        "Adapter instantiation failed for %s",
                        adapterClass.name
                ), e
            )
            return
        }
        if (!adapter.isSdkAvailable()) return
        // The first network whose id equals the adapter key supplies its data.
        val network =
            installationResponse.networks.find { network -> network?.id == adapter.key } ?: return
        try {
            adapter.initialize(this, network.data, installationResponse.gdpr)
        } catch (e: Exception) {
            // A network whose required keys are missing is skipped; the others are still configured.
            AdiveryLogger.logWtf(String.format("Adapter initialization failed for %s", adapter.key), e)
            return
        }
        // Logging is set before the adapter is added, so later setLoggingEnabled calls reach it too.
        adapter.setLoggingEnabled(loggingEnabled)
        adapters.add(adapter)
        AdiveryLogger.logInfo("Configured network " + adapter.key)
    }

    /**
     * ShowDebounceFlag stays true for 10 seconds, until ShowDebounceTimer finishes.
     */
    fun startShowDebounce() {
        ShowDebounceFlag.setEnabled(true)
        ShowDebounceTimer().start()
    }

    /**
     * True only after initialize has set appId and an installation response has configured the
     * ADIVERY adapter with a non-empty vastUrl.
     */
    val isAdsReady: Boolean
        get() {
            if (appId == null) {
                return false
            }
            val adiveryAdapter =
                (findAdapter("ADIVERY") as AdiveryAdapter?) ?: return false
            return adiveryAdapter.vastUrl.isNotEmpty()
        }

    /**
     * This also switches logging and pushes the new state to every configured adapter.
     */
    fun setLoggingEnabled(enabled: Boolean) {
        this.loggingEnabled = enabled
        AdiveryLogger.setEnabled(enabled)
        adapters.forEach {
            it.setLoggingEnabled(this.loggingEnabled)
        }
    }

    /**
     * Gives null before any installation response or when that network was dropped.
     */
    fun findAdapter(key: String): AdBase? =
        adapters.firstOrNull { it.key == key }

    fun loadBanner(
            context: Context,
            placementId: String,
            bannerSize: BannerSize,
            callback: AdiveryBannerCallback,
            retryOnError: Boolean
    ) {
        // Before initialize creates adsManager, the call is dropped and the callback is never
        // invoked.
        adsManager?.loadBanner(
            context,
            placementId,
            bannerSize,
            MainThreadBannerCallback(callback),
            retryOnError
        )
    }

    fun loadNativeAds(
            context: Context,
            placementId: String,
            callback: AdiveryNativeCallback,
            count: Int,
            retryOnError: Boolean
    ) {
        // Passes null as the view, whereas loadNativeAdsIntoView passes the caller's view.
        adsManager?.loadNative(
            context,
            placementId,
            MainThreadNativeCallback(callback),
            null,
            count,
            retryOnError
        )
    }

    fun loadNativeAdsIntoView(
            context: Context,
            placementId: String,
            callback: AdiveryNativeCallback,
            view: View,
            count: Int,
            retryOnError: Boolean
    ) {
        adsManager?.loadNative(
            context,
            placementId,
            MainThreadNativeCallback(callback),
            view,
            count,
            retryOnError
        )
    }

    fun onActivityPaused(activity: Activity) {
        // Both sides of the first comparison are the same literal, so the consent dialog is
        // requested on every pause.
        if ("plusRelease" == "plusRelease" || "plusRelease" == "unityPlus") {
            GdprConsentDialog.showConsentDialog(activity)
        }
    }

    fun showAd(placementId: String) {
        // A second call within the 10-second debounce is ignored, even for another placement.
        if (!ShowDebounceFlag.isEnabled()) {
            startShowDebounce()
            adsManager?.showAd(placementId)
        }
    }

    fun prepareInterstitialAd(context: Context, placementId: String) {
        adsManager?.loadInterstitialIfAbsent(context, placementId)
    }

    fun prepareRewardedAd(context: Context, placementId: String) {
        adsManager?.loadRewardedIfAbsent(context, placementId)
    }

    fun prepareAppOpenAd(activity: Activity?, placementId: String?) {
        // The !! checks run only when adsManager exists; a null activity or placement then throws
        // NullPointerException.
        adsManager?.loadAppOpenIfAbsent(activity!!, placementId!!)
    }

    fun showAppOpenAd(activity: Activity, placementId: String) {
        adsManager?.showAppOpen(activity, placementId)
    }

    /**
     * False before initialize.
     */
    fun isAdReady(placementId: String): Boolean = adsManager?.isAdReady(placementId) ?: false

    fun addListener(adiveryAdListener: AdiveryListener) {
        adsManager?.addListener(adiveryAdListener)
    }

    fun removeListener(adiveryAdListener: AdiveryListener) {
        adsManager?.removeListener(adiveryAdListener)
    }

    fun addPlacementListener(placementId: String, adiveryAdListener: AdiveryListener) {
        adsManager?.setPlacementListener(placementId, adiveryAdListener)
    }

    fun removePlacementListener(placementId: String) {
        adsManager?.removePlacementListener(placementId)
    }

    fun getVastUrl(placementId: String): String? {
        // Any exception from the lookup or the cast, and an absent adapter, give null.
        val adiveryAdapter = try {
            findAdapter("ADIVERY") as AdiveryAdapter?
        } catch (e: Exception) {
            return null
        } ?: return null
        return buildPlacementUrl(adiveryAdapter, placementId)
    }

    /**
     * appId, adsManager, lastTrackingTime and the adapters list are kept, so an initialize within
     * an hour of the last run returns early.
     */
    fun destroy() {
        trackingManager?.close()
        adsManager?.cancelAll()
        adapters.forEach { it.destroyAll() }
        preloadManager = null
        impressionLimiter = null
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        // Only a receiver registered by initialize is unregistered.
        locationReceiver?.let { application.unregisterReceiver(it) }
        locationReceiver = null
    }

    /**
     * Synchronized, so concurrent calls cannot both pass the hourly check and build the state
     * twice.
     */
    @Synchronized
    fun initialize(app: Application?, appId: String) {
        // An empty appId also throws NullPointerException, not IllegalArgumentException.
        if (app == null) {
            throw NullPointerException("application parameter was null")
        }
        if (TextUtils.isEmpty(appId)) {
            throw NullPointerException("appId parameter was null or empty")
        }
        // The check runs first, so the first call stamps lastTrackingTime and a repeat call
        // within the hour returns.
        if (!shouldRefreshTracking() && this.appId != null) return
        // A fresh limiter is made on each run that passes the check.
        impressionLimiter = ImpressionLimiter(app)
        // adsManager is created only once and keeps the ImpressionLimiter from the first run, even
        // after impressionLimiter is replaced.
        if (adsManager == null) {
            adsManager = AdPlacementManager(impressionLimiter!!, this)
        }
        application = app
        // Unregistered first, so a start after the hour does not register the callbacks twice.
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        this.appId = appId
        preloadManager = PreloadManager()
        ErrorReporter.init("https://SENTRY_PUBLIC_KEY@sentry.example//52")

        // On API 21 and later with the job service present, the periodic job is used. Otherwise a
        // receiver for provider changes is registered when its class is present, and with neither
        // class nothing is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isClassAvailable("com.adivery.data.location.LocationJobService")) {
            scheduleLocationJob()
        } else if (isClassAvailable("com.adivery.data.location.LocationReceiver")) {
            // Drops the receiver from an earlier run, so only one stays registered.
            locationReceiver?.let { app.unregisterReceiver(it) }
            app.registerReceiver(
                    LocationReceiver().also { locationReceiver = it },
                    IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            )
        }

        CookieBridge.init(app)
        // fetchConfiguration is chained after cache and advertising-id setup, and a failure in
        // either stage reaches the handler that logs it.
        AdFuture.runAsync {
            initCacheAndAdvertisingId(app)
        }.thenRun {
            fetchConfiguration(app, appId, this)
        }.exceptionally(Function { throwable ->
            val message = String.format(
                "SDK initialization failed: %s",
                throwable.message
            )
            AdiveryLogger.logErrorWithThrowable(
                message,
                throwable
            )
            null
        })
    }

    /**
     * Counts down 10 seconds with 1-second ticks that do nothing; only onFinish matters.
     */
    private class ShowDebounceTimer : CountDownTimer(10000, 1000) {

        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            ShowDebounceFlag.setEnabled(false)
        }
    }

    companion object {

        /**
         * Opening FileCache here lets later downloads be stored.
         */
        private fun initCacheAndAdvertisingId(application: Application) {
            FileCache.initCache(application)
            AdvertisingIdClient.initialize(application)
        }

        private fun fetchConfiguration(
                application: Application,
                appId: String,
                sdk: SdkCore
        ) {
            InstallationLoader.registerListener(object : InstallationLoader.InstallationListener {
                override fun onInstallationReceived(installationResponse: InstallationLoader.Installation?) {
                    // A null installation response throws NullPointerException.
                    val response = installationResponse!!
                    // The debug flag can only turn logging on, never off.
                    if (response.debug) sdk.setLoggingEnabled(true)
                    val adiveryData =
                            response.networks.find { network -> network?.id == "ADIVERY" }?.data

                    // Tracking starts only when the ADIVERY network data has
                    // request_tracking_enabled set to true; otherwise any existing tracker is
                    // kept.
                    if (adiveryData?.optBoolean("request_tracking_enabled") == true) {
                        // A later installation replaces the tracker, so the earlier one is closed.
                        sdk.trackingManager?.close()
                        sdk.trackingManager =
                                ResponseLogStore(application).apply { uploadLogs() }
                    }

                    // This order sets the order of adapters, which findAdapter relies on. A later
                    // installation replaces the adapters of an earlier one.
                    sdk.adapters.clear()
                    sdk.configureAdapter(
                            response,
                            AdiveryAdapter::class.java
                    )
                    // The literal comparison is always true, so the AdMob adapter is always
                    // attempted.
                    if ("plusRelease" == "plusRelease" || "plusRelease" == "unityPlus") {
                        sdk.configureAdapter(
                                response,
                                AdMobAdapter::class.java
                        )
                    }
                    sdk.configureAdapter(
                            response,
                            MintegralAdapter::class.java
                    )
                    sdk.configureAdapter(
                            response,
                            UnityAdsAdapter::class.java
                    )
                    sdk.configureAdapter(
                            response,
                            ChartboostRewardedAdapter::class.java
                    )
                    sdk.configureAdapter(
                            response,
                            IronSourceAdapter::class.java
                    )
                    sdk.configureAdapter(
                            response,
                            StartIoAdapter::class.java
                    )
                    sdk.configureAdapter(
                            response,
                            AppLovinNetwork::class.java
                    )
                    sdk.configureAdapter(
                            response,
                            VungleAdapter::class.java
                    )
                }
            })
            // The installation listener is registered before initializeAsync is called.
            AdRequestManager.initializeAsync(application, appId, sdk)
        }
    }
}

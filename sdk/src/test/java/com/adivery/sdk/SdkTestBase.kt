package com.adivery.sdk

import android.app.Application
import com.adivery.stubs.StandInAdServer
import com.adivery.stubs.StandInNetworks
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in ad server for each test and points the SDK at it through AdRequestUrls.
 * The servers stay up until the tests end, so tracking pings that an earlier test queued still
 * succeed instead of backing off the shared tracking queue of later tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {

    lateinit var server: StandInAdServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StandInAdServer().start()
        AdRequestUrls.baseUrl = server.baseUrl
        Adivery.instance = null
        ShowDebounceFlag.setEnabled(false)
        StandInNetworks.reset()
    }


    /** Records what the SDK reports to a listener, one word per event. */
    class RecordingListener : AdiveryListener() {
        val events = mutableListOf<String>()
        override fun log(placementId: String, log: String) { events.add("log") }
        override fun onInterstitialAdLoaded(placementId: String) { events.add("loaded") }
        override fun onInterstitialAdShown(placementId: String) { events.add("shown") }
        override fun onInterstitialAdClicked(placementId: String) { events.add("clicked") }
        override fun onInterstitialAdClosed(placementId: String) { events.add("closed") }
        override fun onRewardedAdLoaded(placementId: String) { events.add("loaded") }
        override fun onRewardedAdShown(placementId: String) { events.add("shown") }
        override fun onRewardedAdClicked(placementId: String) { events.add("clicked") }
        override fun onRewardedAdClosed(placementId: String, isReward: Boolean) { events.add("closed reward=$isReward") }
        override fun onAppOpenAdLoaded(placementId: String) { events.add("loaded") }
        override fun onAppOpenAdShown(placementId: String) { events.add("shown") }
        override fun onAppOpenAdClosed(placementId: String) { events.add("closed") }
    }

    fun installation(vararg networks: JSONObject, debug: Boolean = false): String =
        JSONObject().put("networks", JSONArray(networks.toList())).put("debug", debug).put("cache_time", 1)
            .put("ip-status-url", server.baseUrl + "/ip-status").toString()

    fun adiveryNetwork(): JSONObject = JSONObject().put("id", "ADIVERY").put("vast_url", server.baseUrl + "/vast")

    /** Configures the SDK against the server and waits until the installation is applied. */
    fun configure(vararg networks: JSONObject = arrayOf(adiveryNetwork()), debug: Boolean = false, expected: Int = networks.size) {
        server.installation = installation(*networks, debug = debug)
        Adivery.configure(app, "app-1")
        waitFor { Adivery.getInstance().adapters.size == expected }
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; fails after ten seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }
}

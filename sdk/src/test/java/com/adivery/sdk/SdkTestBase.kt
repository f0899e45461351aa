package com.adivery.sdk

import android.app.Application
import com.adivery.stubs.StandInAdServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in ad server for each test and points the SDK at it through AdRequestUrls.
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
        DebugFlag.setEnabled(false)
        // Tracking pings of earlier tests went to their stopped servers; their back-off is dropped.
        UrlPinger.taskQueue.clear()
        UrlPinger.activeCount = 0
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun installation(vararg networks: JSONObject, debug: Boolean = false): String =
        JSONObject().put("networks", JSONArray(networks.toList())).put("debug", debug).put("cache_time", 1).toString()

    fun adiveryNetwork(): JSONObject = JSONObject().put("id", "ADIVERY").put("vast_url", server.baseUrl + "/vast")

    /** Configures the SDK against the server and waits until the installation is applied. */
    fun configure(vararg networks: JSONObject = arrayOf(adiveryNetwork()), debug: Boolean = false) {
        server.installation = installation(*networks, debug = debug)
        Adivery.configure(app, "app-1")
        waitFor { Adivery.getInstance().adapters.size == networks.size }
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

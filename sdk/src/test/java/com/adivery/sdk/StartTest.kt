/*
 * Checks the SDK's start-up and public settings. These are the installation request configure
 * posts, the logging switch, global and per-placement listeners hearing load failures, the user id
 * on ad requests, and isLoaded before any load. Its private RecordingListener keeps each log text
 * prefixed with its placement id, unlike the base class's one-word events.
 */
package com.adivery.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class StartTest : SdkTestBase() {

    private class RecordingListener : AdiveryListener() {
        val logs = mutableListOf<String>()
        override fun log(placementId: String, log: String) {
            logs.add("$placementId: $log")
        }
    }

    @Test
    fun configurePostsInstallationAndConfiguresAdapters() {
        // debug true in the installation switches logging on, checked on the Adivery tag below.
        configure(debug = true)
        val body = JSONObject(server.awaitRequest("/installation")!!.body)
        assertEquals("app-1", body.getString("app_id"))
        // The device block carries the platform's model string.
        assertEquals(android.os.Build.MODEL, body.getJSONObject("device").getString("model"))
        assertEquals(listOf("ADIVERY"), Adivery.getInstance().adapters.map { it.key })
        // debug: true switched logging on.
        assertTrue(ShadowLog.getLogsForTag("Adivery").isNotEmpty())
    }

    /**
     * An empty app id makes configure throw NullPointerException, which this test expects.
     */
    @Test(expected = NullPointerException::class)
    fun configureRefusesAnEmptyAppId() {
        Adivery.configure(app, "")
    }

    @Test
    fun setLoggingEnabledSwitchesLogging() {
        Adivery.setLoggingEnabled(true)
        AdiveryLogger.logInfo("on")
        Adivery.setLoggingEnabled(false)
        AdiveryLogger.logInfo("off")
        // Only the message logged while logging was enabled appears.
        assertEquals(listOf("on"), ShadowLog.getLogsForTag("Adivery").map { it.msg })
    }

    @Test
    fun listenersHearLoadFailuresUntilRemoved() {
        configure()
        server.setAdError("p1", 400, """{"errors":["bad placement"]}""")
        val global = RecordingListener()
        val placement = RecordingListener()
        Adivery.addGlobalListener(global)
        Adivery.addPlacementListener("p1", placement)
        Adivery.prepareInterstitialAd(app, "p1")
        waitFor { global.logs.isNotEmpty() && placement.logs.isNotEmpty() }
        // Messages reach the global listener prefixed with the placement id.
        assertTrue(global.logs[0].startsWith("p1: "))

        Adivery.removeGlobalListener(global)
        // Removal is by placement id; the same listener object is then added again for p2.
        Adivery.removePlacementListener("p1")
        server.setAdError("p2", 400, """{"errors":["bad placement"]}""")
        Adivery.addPlacementListener("p2", placement)
        Adivery.prepareInterstitialAd(app, "p2")
        waitFor { placement.logs.size == 2 }
        // The removed global listener hears nothing of the p2 failure.
        assertEquals(1, global.logs.size)
    }

    @Test
    fun setUserIdIsSentWithAdRequests() {
        configure()
        Adivery.setUserId("user-7")
        // The user id set just before is sent in the ad request body as user_id.
        Adivery.prepareRewardedAd(app, "p1")
        val request = server.awaitRequest("/ad-request")
        assertNotNull(request)
        assertEquals("user-7", JSONObject(request!!.body).getString("user_id"))
    }

    @Test
    fun isLoadedIsFalseBeforeAnyLoad() {
        configure()
        // With nothing prepared, no placement counts as loaded.
        assertFalse(Adivery.isLoaded("p1"))
    }
}

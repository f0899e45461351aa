/*
 * Exercises the SDK core against the local server that SdkTestBase starts. It covers rewarded ads
 * over two more networks, a GDPR consent dialog shown after the IP status check, request logging
 * and its upload on a later configure, and the scheduled location job. It also covers the VAST
 * URL, destroy and restart, and cookie storage. Each test first installs networks through
 * configure and waits for the adapters, then drives the public Adivery calls and checks listener
 * events, server requests or platform state. Setting Adivery.instance to null acts as a new app
 * start, because the next configure then builds a new core.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Context
import android.widget.Button
import com.adivery.stubs.StandInNetworks
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpCookie
import java.net.URI
import java.util.concurrent.TimeUnit

/** The jobs joined from part 001 and the rest of the core's public surface. */
class CoreJobsTest : SdkTestBase() {

    /**
     * Wraps one network entry in the ad response shape the server returns, {"networks":[network]},
     * so each placement here is served by a single network.
     */
    private fun response(network: JSONObject) = JSONObject().put("networks", JSONArray().put(network)).toString()

    /**
     * Loads, shows and closes a rewarded ad whose placement id equals the network id, so the
     * lastShown check ties the shown ad to this placement; [id] is added to
     * StandInNetworks.filling so the network's unit fills.
     */
    private fun rewardedOver(network: String, id: String, params: JSONObject): RecordingListener {
        // The APPLOVIN load fails without an Activity, as the app-context case below shows, so a
        // resumed one is built first.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StandInNetworks.filling += id
        server.setAdResponse(network, response(params))
        val listener = RecordingListener()
        Adivery.addPlacementListener(network, listener)
        Adivery.prepareRewardedAd(activity, network)
        waitFor { Adivery.isLoaded(network) }
        ShowDebounceFlag.setEnabled(false)
        // Cleared so the wait below sees only the ad this call shows, not one left from an earlier
        // call.
        StandInNetworks.lastShown = null
        Adivery.showAd(network)
        waitFor { StandInNetworks.lastShown?.network == network }
        // Closing with true makes the network report an earned reward, which reaches the listener
        // as onRewardedAdClosed with isReward true, recorded as "closed reward=true".
        StandInNetworks.lastShown!!.close(true)
        waitFor { listener.events.contains("closed reward=true") }
        return listener
    }

    @Test
    fun rewardedOverAppLovinAndVungle() {
        // Installs ADIVERY plus two networks with their keys; configure waits until three adapters
        // exist.
        configure(adiveryNetwork(), JSONObject().put("id", "APPLOVIN").put("sdk_key", "key"), JSONObject().put("id", "VUNGLE").put("app_id", "app"))
        // Adapter order follows the order of the networks in the installation.
        assertEquals(listOf("ADIVERY", "APPLOVIN", "VUNGLE"), Adivery.getInstance().adapters.map { it.key })
        // Without an Activity the AppLovin load fails with a reason.
        server.setAdResponse("app-context", response(JSONObject().put("id", "APPLOVIN").put("ad_unit_id", "max-unit")))
        val appContext = RecordingListener()
        Adivery.addPlacementListener("app-context", appContext)
        Adivery.prepareRewardedAd(app, "app-context")
        // A failed load reaches this listener only as a log event.
        waitFor { appContext.events.contains("log") }
        rewardedOver("APPLOVIN", "max-unit", JSONObject().put("id", "APPLOVIN").put("ad_unit_id", "max-unit"))
        rewardedOver("VUNGLE", "vungle-placement", JSONObject().put("id", "VUNGLE").put("placement_id", "vungle-placement"))
    }

    @Test
    fun gdprConsentIsAskedOnceAfterTheIpStatusCheck() {
        // The server answers the IP check as verified and under GDPR, the case in which consent is
        // asked.
        server.ipStatus = """{"verified":true,"gdpr":true}"""
        configure()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Pausing an activity is the lifecycle hook that brings up the dialog; the /ip-status
        // count shows the check ran first.
        Adivery.getInstance().onActivityPaused(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(server.countRequests("/ip-status") > 0)
        // Confirming dismisses the dialog.
        dialog.findViewById<Button>(R.id.confirm_button).performClick()
        assertFalse(dialog.isShowing)

        Adivery.getInstance().onActivityPaused(activity)
        // A second pause opens no new dialog, so the latest dialog is still the first one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun requestsAreLoggedAndUploadedOnTheNextConfigure() {
        // request_tracking_enabled turns on local logging of ad requests, failed ones included.
        configure(adiveryNetwork().put("request_tracking_enabled", true))
        server.setAdError("logged", 400, """{"errors":["bad placement"]}""")
        Adivery.prepareInterstitialAd(app, "logged")
        waitFor { server.countRequests("/ad-request") > 0 }
        // Only rows older than five seconds are uploaded, on the app's next start.
        Thread.sleep(5500)
        // Dropping the singleton acts as a new app start, so the configure below builds a new core
        // that uploads the logged rows.
        Adivery.instance = null
        Adivery.configure(app, "app-1")
        // Waits up to ten seconds; the rows arrive under items in the upload body.
        val upload = server.awaitRequest("/request-analytics", 10_000)!!
        val item = JSONObject(upload.body).getJSONArray("items").getJSONObject(0)
        assertEquals("logged", item.getString("placement"))
        assertEquals("INTERSTITIAL", item.getString("placement_type"))
    }

    @Test
    fun configureSchedulesTheLocationJob() {
        configure()
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // single fails if the job with id 1001 is missing or listed more than once.
        val job = scheduler.allPendingJobs.single { it.id == 1001 }
        // The job repeats every 30 minutes, that is 1 800 000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.intervalMillis)
    }

    @Test
    fun vastUrlOfAPlacement() {
        // Before configure the core reports ads as not ready.
        assertFalse(Adivery.getInstance().isAdsReady)
        configure()
        assertTrue(Adivery.getInstance().isAdsReady)
        // The URL is the vast_url from adiveryNetwork, baseUrl + /vast, with the placement id as
        // query parameter.
        assertEquals("${server.baseUrl}/vast?placement_id=p1", Adivery.getInstance().getVastUrl("p1"))
    }

    @Test
    fun destroyStopsTheSdkAndALaterConfigureWorks() {
        configure()
        Adivery.getInstance().destroy()
        Robolectric.buildActivity(Activity::class.java).setup()
        // After destroy the lifecycle callbacks no longer track activities, so a newly resumed
        // activity is not the top one.
        assertNull(Adivery.getInstance().lifecycleCallbacks.getTopActivity())

        // A configure within the hour returns; the app's next start works again.
        Adivery.instance = null
        configure()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity, Adivery.getInstance().lifecycleCallbacks.getTopActivity())

        // An hour later the same instance starts again; the new installation replaces its adapters.
        val core = Adivery.getInstance()
        val first = core.adapters.single()
        // Zeroing the private lastTrackingTime by reflection makes the last start look more than
        // an hour old without waiting.
        SdkCore::class.java.getDeclaredField("lastTrackingTime").apply { isAccessible = true }.setLong(core, 0L)
        Adivery.configure(app, "app-1")
        // Waits for a different adapter object, not just a non-empty list, because the old adapter
        // stays until the new installation is applied.
        waitFor { core.adapters.firstOrNull().let { it != null && it !== first } }
        assertEquals(listOf("ADIVERY"), core.adapters.map { it.key })
    }

    @Test
    fun aCookieStoredFromAnEmptyPathIsSentWithTheHostsRequests() {
        val store = PrefsCookieStore(app)
        store.add(URI("http://127.0.0.1:1"), HttpCookie("session", "1"))
        // A cookie added for a URI with no path still matches a request to a path on the same host
        // and port.
        assertEquals(listOf("session"), store.get(URI("http://127.0.0.1:1/ad-request")).map { it.name })
    }
}

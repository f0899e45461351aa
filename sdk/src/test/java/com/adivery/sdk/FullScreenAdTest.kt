/*
 * Drives full-screen ADIVERY ads end to end. The server returns an ad with an HTML bundle or a
 * video, the SDK loads it, and showAd starts AdActivity. The test then plays the bundle's part by
 * calling methods on the Environment JavaScript bridge, or fires the video view's listeners.
 * Listener events, tracking requests to /track/<name> and started activities show the outcome.
 * Further tests cover the app-open overlay window, impression caps, inactive placements and a
 * server error, and each load runs after configure and before its show.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.AdActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

class FullScreenAdTest : SdkTestBase() {

    /**
     * Each tracker is a one-element array pointing at the server, so any event can be checked with
     * awaitRequest on /track/<name>.
     */
    private fun track(name: String) = JSONArray().put("${server.baseUrl}/track/$name")

    /** An ADIVERY ad response with an HTML bundle, or a video when [video] is set. */
    private fun adiveryAd(placementType: String, video: Boolean = false): String {
        val events = JSONObject()
        // Every event the tests assert on gets its own tracker URL.
        listOf("impression", "click", "complete", "skip", "firstQuartile", "midpoint", "thirdQuartile").forEach { events.put(it, track(it)) }
        val config = JSONObject().put("landing_url", "https://landing.example/").put("headline", "Headline")
            .put("call_to_action", "Install").put("placement_type", placementType).put("events", events)
        val media = JSONArray()
        // The video entry points at /video.mp4, which showVideo serves before loading.
        if (video) media.put(JSONObject().put("id", "video").put("url", "${server.baseUrl}/video.mp4"))
        val network = JSONObject().put("id", "ADIVERY").put("bundle", "${server.baseUrl}/bundle.html")
            .put("media", media).put("config", config)
        return JSONObject().put("networks", JSONArray().put(network)).toString()
    }

    private fun load(placementId: String, prepare: () -> Unit): RecordingListener {
        // Serves the bundle URL named in adiveryAd's response before the load starts.
        server.setMedia("/bundle.html", "<html><body>ad</body></html>".toByteArray(), "text/html")
        val listener = RecordingListener()
        Adivery.addPlacementListener(placementId, listener)
        prepare()
        waitFor { Adivery.isLoaded(placementId) }
        return listener
    }

    private fun showInAdActivity(placementId: String): ActivityController<AdActivity> {
        Adivery.showAd(placementId)
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the intent is kept from the
        // first non-null poll.
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(AdActivity::class.java.name, intent!!.component!!.className)
        // Robolectric records the started activity without launching it, so AdActivity is built
        // from the captured intent and taken to resumed.
        return Robolectric.buildActivity(AdActivity::class.java, intent).setup()
    }

    private fun bridge(activity: AdActivity): Any {
        // The sandbox is the first child of the content root; its Environment interface is the
        // object the bundle's script calls.
        val sandbox = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AdSandboxView
        return shadowOf(sandbox).getJavascriptInterface("Environment")
    }

    private fun Any.call(method: String, vararg args: Any) {
        // Finds the bridge method by name alone and calls it by reflection, so the first method
        // with that name is the one used.
        javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(this, *args)
    }

    @Test
    fun interstitialLoadsShowsTracksAndCloses() {
        configure()
        server.setAdResponse("inter", adiveryAd("INTERSTITIAL"))
        val listener = load("inter") { Adivery.prepareInterstitialAd(app, "inter") }
        assertEquals(listOf("loaded"), listener.events)

        val bridge = bridge(showInAdActivity("inter").get())
        // The HTML bundle reports through the Environment bridge, as its script would.
        bridge.call("onAdShown")
        // callTrackers takes an array of URLs; the impression request is awaited at the end.
        bridge.call("callTrackers", arrayOf("${server.baseUrl}/track/impression"))
        bridge.call("onAdClicked")
        // openLandingUrl starts an intent for landing_url, checked below through the next started
        // activity.
        bridge.call("openLandingUrl")
        bridge.call("onAdClosed")
        waitFor { listener.events.contains("closed") }
        // take(4) checks the order of the first four events and allows later ones.
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), listener.events.take(4))
        assertEquals("https://landing.example/", shadowOf(app).nextStartedActivity.dataString)
        assertNotNull(server.awaitRequest("/track/impression"))
    }

    private fun showVideo(): Pair<RecordingListener, ActivityController<AdActivity>> {
        configure()
        // The body only has to be served; playback is driven through the view's shadow rather than
        // by the bytes.
        server.setMedia("/video.mp4", ByteArray(64), "video/mp4")
        server.setAdResponse("rewarded", adiveryAd("REWARDED", video = true))
        val listener = load("rewarded") { Adivery.prepareRewardedAd(app, "rewarded") }
        // Returns the listener together with the resumed AdActivity controller.
        return listener to showInAdActivity("rewarded")
    }

    @Test
    fun rewardedVideoCompletionReportsTheRewardAndNoSkip() {
        val (listener, controller) = showVideo()
        val activity = controller.get()
        val video = activity.findViewById<VideoView>(R.id.adivery_video_player)
        // With a 12 000 ms duration, seeking to 4 000 ms passes the first quartile at 3 000 ms, so
        // firstQuartile is tracked.
        shadowOf(video).setDuration(12_000)
        video.seekTo(4_000)
        waitFor { listener.events.contains("shown") }
        // Firing the completion listener ends the video as watched, which reports the reward and
        // finishes the activity.
        shadowOf(video).onCompletionListener.onCompletion(MediaPlayer())
        waitFor { listener.events.contains("closed reward=true") }
        assertTrue(activity.isFinishing)
        // Ends the activity's lifecycle before the tracking requests are checked.
        controller.pause().stop().destroy()
        assertNotNull(server.awaitRequest("/track/firstQuartile"))
        assertNotNull(server.awaitRequest("/track/complete"))
        // The half-second pause gives a late skip ping time to arrive, so the zero count below
        // means none was sent.
        Thread.sleep(500)
        assertEquals(0, server.countRequests("/track/skip"))
    }

    @Test
    fun skippingTheVideoReportsNoReward() {
        val (listener, controller) = showVideo()
        // Closing before the video completes reports no reward and sends the skip tracker.
        controller.get().findViewById<View>(R.id.adivery_close_button).performClick()
        waitFor { listener.events.contains("closed reward=false") }
        assertNotNull(server.awaitRequest("/track/skip"))
    }

    @Test
    fun aPlaybackErrorClosesWithoutAnImpression() {
        val (listener, controller) = showVideo()
        val video = controller.get().findViewById<VideoView>(R.id.adivery_video_player)
        // An error from the player closes the ad without reward; the pause below gives any
        // impression ping time to arrive before the zero count is checked.
        shadowOf(video).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        waitFor { listener.events.contains("closed reward=false") }
        Thread.sleep(500)
        assertEquals(0, server.countRequests("/track/impression"))
    }

    @Test
    fun appOpenOverlayShowsOverTheActivityAndCloses() {
        configure()
        // The overlay shows the app's name and icon, which an app has and the test app lacks.
        app.applicationInfo.icon = android.R.drawable.sym_def_app_icon
        app.applicationInfo.nonLocalizedLabel = "Example"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.setAdResponse("open", adiveryAd("APP_OPEN"))
        val listener = load("open") { Adivery.prepareAppOpenAd(activity, "open") }
        Adivery.showAppOpenAd(activity, "open")
        waitFor { listener.events.contains("shown") }
        // The overlay is added as a window on the activity's window manager, not as an activity,
        // so it is the last view in the shadow's window list.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        val container = windows.last().findViewById<ViewGroup>(R.id.adivery_ad_layout).getChildAt(0) as ViewGroup
        val sandbox = container.getChildAt(0) as AdSandboxView
        // Closing through the bridge removes the overlay window.
        shadowOf(sandbox).getJavascriptInterface("Environment").call("onAdClosed")
        waitFor { listener.events.contains("closed") }
        // Exactly one window fewer means the overlay, and nothing else, was removed.
        assertEquals(windows.size - 1, Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.size)
    }

    @Test
    fun impressionCapStopsAShowPastTheCap() {
        // A cap of one impression per day on placement inter.
        val caps = JSONArray().put(JSONObject().put("placement_ids", JSONArray().put("inter")).put("window", "day").put("count", 1))
        configure(adiveryNetwork().put("impression_caps", caps))
        // A repeat configure within the hour keeps the first start and its caps.
        Adivery.configure(app, "app-1")
        server.setAdResponse("inter", adiveryAd("INTERSTITIAL"))
        val listener = load("inter") { Adivery.prepareInterstitialAd(app, "inter") }
        // The first show counts one impression, which reaches the cap.
        bridge(showInAdActivity("inter").get()).apply { call("onAdShown"); call("onAdClosed") }
        // The placement is loaded again after the close; the test waits for that before the second
        // show.
        waitFor { Adivery.isLoaded("inter") }
        ShowDebounceFlag.setEnabled(false)
        Adivery.showAd("inter")
        // Past the cap the show is refused with a log event and no activity is started.
        waitFor { listener.events.last() == "log" }
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun inactivePlacementIsNotLoaded() {
        // The policy marks placement inactive with active false.
        val policy = JSONObject().put("placements", JSONArray().put(JSONObject().put("placement_id", "inactive").put("backoff", 60).put("active", false)))
        configure(adiveryNetwork().put("policy", policy))
        server.setAdResponse("inactive", adiveryAd("INTERSTITIAL"))
        Adivery.prepareInterstitialAd(app, "inactive")
        // Gives a request time to go out, so the check below can show that none was sent for this
        // placement.
        Thread.sleep(500)
        // Matches the quoted id in the request body.
        assertTrue(server.requests.none { it.path == "/ad-request" && it.body.contains("\"inactive\"") })
        assertFalse(Adivery.isLoaded("inactive"))
    }

    @Test
    fun serverErrorReachesTheListenerOnce() {
        configure()
        server.setAdError("bad", 400, """{"errors":["bad placement"]}""")
        val listener = RecordingListener()
        Adivery.addPlacementListener("bad", listener)
        Adivery.prepareInterstitialAd(app, "bad")
        waitFor { listener.events.isNotEmpty() }
        // After the first event, the sleep gives any retry or second callback time to arrive.
        Thread.sleep(1000)
        // Runs the main looper once more so callbacks posted during the sleep are delivered.
        waitFor { true }
        // A 400 error yields exactly one log event and a single request, with no retry.
        assertEquals(listOf("log"), listener.events)
        assertEquals(1, server.requests.count { it.body.contains("\"bad\"") })
    }
}

/*
 * Serves ads through the outside networks' adapters, which report to StandInNetworks. A unit fills
 * only if its id is in StandInNetworks.filling, lastShown holds the ad last shown, and click and
 * close on it report back to the adapter. Each test installs ADIVERY plus the networks it needs
 * through start, and the ad server then names one or more networks per placement in order.
 * loadShowAndClose drives one interstitial or rewarded cycle and returns the listener, while the
 * banner and native tests check the views handed to the app.
 */
package com.adivery.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.adivery.stubs.StandInNetworks
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.services.banners.BannerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Ads served through the outside networks' stand-ins, in the order the ad server gives. */
class NetworksTest : SdkTestBase() {

    /**
     * Installation entries carry each network's keys under the id that the SDK uses as the adapter
     * key.
     */
    private val admob = JSONObject().put("id", "ADMOB")
    private val unity = JSONObject().put("id", "UNITYADS").put("game_id", "game")
    private val chartboost = JSONObject().put("id", "CHARTBOOST").put("app_id", "app").put("signature_id", "signature")
    private val mintegral = JSONObject().put("id", "MINTEGRAL").put("app_id", "app").put("app_key", "key")
    private val ironSource = JSONObject().put("id", "IRONSOURCE").put("app_key", "key").put("local", false)
    private val startApp = JSONObject().put("id", "StartIO").put("app_id", "app")

    /**
     * Set by start; the networks load and show with this Activity rather than the Application.
     */
    private lateinit var activity: Activity

    /** Configures the SDK with [networks], then opens an activity for the networks that need one. */
    private fun start(vararg networks: JSONObject) {
        configure(adiveryNetwork(), *networks)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Lists the networks in the order given, which is the order in which they are tried.
     */
    private fun response(vararg networks: JSONObject) = JSONObject().put("networks", JSONArray(networks.toList())).toString()

    /**
     * fallback_time 1 is the one-second wait the waterfall test measures before the next network
     * is tried; the pairs add placement keys such as ad_unit_id.
     */
    private fun network(id: String, vararg params: Pair<String, Any>) =
        JSONObject().put("id", id).put("fallback_time", 1).apply { params.forEach { put(it.first, it.second) } }

    /** Loads [placementId] of [type] from [networks], shows it, clicks it and closes it. */
    private fun loadShowAndClose(placementId: String, type: String, vararg networks: JSONObject, rewarded: Boolean = false): RecordingListener {
        server.setAdResponse(placementId, response(*networks))
        val listener = RecordingListener()
        Adivery.addPlacementListener(placementId, listener)
        // Any type other than REWARDED is loaded as an interstitial.
        if (type == "REWARDED") Adivery.prepareRewardedAd(activity, placementId) else Adivery.prepareInterstitialAd(activity, placementId)
        waitFor { Adivery.isLoaded(placementId) }
        ShowDebounceFlag.setEnabled(false)
        // Cleared so the wait below sees the ad from this show, not one left from an earlier call.
        StandInNetworks.lastShown = null
        Adivery.showAd(placementId)
        waitFor { StandInNetworks.lastShown != null }
        StandInNetworks.lastShown!!.click()
        // rewarded sets what the network reports on close; interstitial closes carry no reward
        // flag, so it shows only in rewarded events.
        StandInNetworks.lastShown!!.close(rewarded)
        // Waits for either close form, plain closed or closed reward=....
        waitFor { listener.events.any { it.startsWith("closed") } }
        return listener
    }

    @Test
    fun interstitialOverAdMobAndUnity() {
        start(admob, unity)
        // Both units fill, so each placement is served by its only network.
        StandInNetworks.filling += listOf("admob-unit", "unity-placement")
        val overAdMob = loadShowAndClose("a", "INTERSTITIAL", network("ADMOB", "ad_unit_id" to "admob-unit"))
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), overAdMob.events.take(4))
        // lastShown still holds this ad after the close and names the network that showed it.
        assertEquals("ADMOB", StandInNetworks.lastShown!!.network)
        val overUnity = loadShowAndClose("u", "INTERSTITIAL", network("UNITYADS", "placement_id" to "unity-placement"))
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), overUnity.events.take(4))
        assertEquals("UNITYADS", StandInNetworks.lastShown!!.network)
    }

    @Test
    fun rewardedOverAdMobAndUnityReportsTheReward() {
        start(admob, unity)
        StandInNetworks.filling += listOf("admob-unit", "unity-placement")
        val overAdMob = loadShowAndClose("a", "REWARDED", network("ADMOB", "ad_unit_id" to "admob-unit"), rewarded = true)
        assertTrue(overAdMob.events.contains("closed reward=true"))
        val overUnity = loadShowAndClose("u", "REWARDED", network("UNITYADS", "placement_id" to "unity-placement"), rewarded = true)
        assertTrue(overUnity.events.contains("closed reward=true"))
    }

    @Test
    fun bannerOverAdMobAndUnity() {
        start(admob, unity)
        StandInNetworks.filling += listOf("admob-unit", "unity-placement")
        val banners = mutableListOf<View>()
        val callback = object : AdiveryBannerCallback() {
            override fun onAdLoaded(adView: View) { banners.add(adView) }
        }
        server.setAdResponse("a", response(network("ADMOB", "ad_unit_id" to "admob-unit")))
        server.setAdResponse("u", response(network("UNITYADS", "placement_id" to "unity-placement")))
        // LARGE_BANNER on one placement and BANNER on the other, so the sizes can be told apart.
        Adivery.loadBannerAd(activity, "a", BannerSize.LARGE_BANNER, callback)
        Adivery.loadBannerAd(activity, "u", BannerSize.BANNER, callback)
        waitFor { banners.size == 2 }
        val adView = banners.filterIsInstance<AdView>().single()
        // LARGE_BANNER maps to a 320 by 100 ad size in the ADMOB view.
        assertEquals(listOf(320, 100), listOf(adView.adSize.width, adView.adSize.height))
        // The UNITYADS banner is handed over as the network's own BannerView.
        assertTrue(banners.any { it is BannerView })
    }

    @Test
    fun nativeOverAdMobIsBoundInTheNativeAdView() {
        start(admob)
        StandInNetworks.filling += "admob-unit"
        server.setAdResponse("n", response(network("ADMOB", "ad_unit_id" to "admob-unit")))
        val nativeView = AdiveryNativeAdView(activity)
        val listener = object : AdiveryAdListener() {
            var loaded = false
            override fun onAdLoaded() { loaded = true }
        }
        nativeView.setListener(listener)
        // The layout is found by name at runtime in the test app's resources.
        nativeView.setNativeAdLayout(app.resources.getIdentifier("publisher_admob_native_ad", "layout", app.packageName))
        nativeView.loadAd("n")
        waitFor { listener.loaded }
        val adView = nativeView.findViewById<NativeAdView>(R.id.adivery_native_ad_view)
        // The headline includes the unit id and is bound both to the layout's TextView and to the
        // NativeAdView's native ad.
        assertEquals("Headline admob-unit", (adView.headlineView as TextView).text.toString())
        assertEquals("Install", (adView.callToActionView as TextView).text.toString())
        assertEquals("Headline admob-unit", adView.nativeAd.headline)
    }

    @Test
    fun theNextNetworkServesWhenTheFirstDoesNotFillAfterAdMobsWait() {
        start(admob, unity)
        // Only the second network's unit fills; no-fill is not in the list.
        StandInNetworks.filling += "unity-placement"
        val start = System.currentTimeMillis()
        val listener = loadShowAndClose("m", "INTERSTITIAL",
            network("ADMOB", "ad_unit_id" to "no-fill"), network("UNITYADS", "placement_id" to "unity-placement"))
        assertEquals("UNITYADS", StandInNetworks.lastShown!!.network)
        assertTrue(listener.events.contains("closed"))
        // AdMob was polled for its fallback_time of one second before Unity was shown.
        assertTrue(System.currentTimeMillis() - start >= 1000)
    }

    @Test
    fun rewardedOverChartboost() {
        start(chartboost)
        StandInNetworks.filling += "cb-location"
        val listener = loadShowAndClose("c", "REWARDED", network("CHARTBOOST", "ad_unit_id" to "cb-location"), rewarded = true)
        // The reward flag arrives with the fourth event, the close.
        assertEquals(listOf("loaded", "shown", "clicked", "closed reward=true"), listener.events.take(4))

        // With an empty ad_unit_id the load fails with a reason.
        server.setAdResponse("no-unit", response(network("CHARTBOOST", "ad_unit_id" to "")))
        val noUnit = RecordingListener()
        Adivery.addPlacementListener("no-unit", noUnit)
        Adivery.prepareRewardedAd(activity, "no-unit")
        waitFor { noUnit.events.contains("log") }
    }

    @Test
    fun interstitialAndRewardedOverMintegral() {
        start(mintegral)
        StandInNetworks.filling += listOf("unit-i", "unit-r")
        // MINTEGRAL takes both a placement_id and a unit_id; the unit_id is the one that must
        // fill.
        val interstitial = loadShowAndClose("i", "INTERSTITIAL", network("MINTEGRAL", "placement_id" to "p-i", "unit_id" to "unit-i"))
        assertTrue(interstitial.events.contains("closed"))
        // A complete tracker in the network entry is expected to be pinged once the rewarded ad
        // finishes.
        val complete = JSONObject().put("complete", JSONArray().put("${server.baseUrl}/track/complete"))
        val rewarded = loadShowAndClose("r", "REWARDED", network("MINTEGRAL", "placement_id" to "p-r", "unit_id" to "unit-r", "events" to complete), rewarded = true)
        assertTrue(rewarded.events.contains("closed reward=true"))
        assertNotNull(server.awaitRequest("/track/complete"))
    }

    @Test
    fun interstitialAndRewardedOverIronSource() {
        start(ironSource)
        // The placements give IRONSOURCE no unit, so the filled ids are the names the adapter
        // loads under.
        StandInNetworks.filling += listOf("DefaultInterstitial", "DefaultRewardedVideo")
        val interstitial = loadShowAndClose("i", "INTERSTITIAL", network("IRONSOURCE"))
        assertTrue(interstitial.events.contains("closed"))
        val rewarded = loadShowAndClose("r", "REWARDED", network("IRONSOURCE"), rewarded = true)
        assertTrue(rewarded.events.contains("closed reward=true"))
    }

    @Test
    fun interstitialAndRewardedOverStartApp() {
        start(startApp)
        // StartIO placements name no unit; FULLPAGE serves the interstitial and REWARDED_VIDEO the
        // rewarded ad.
        StandInNetworks.filling += listOf("FULLPAGE", "REWARDED_VIDEO")
        server.setAdResponse("i", response(network("StartIO")))
        Adivery.prepareInterstitialAd(activity, "i")
        waitFor { Adivery.isLoaded("i") }
        // Shown without the click and close cycle; only the network name of the shown ad is
        // checked.
        Adivery.showAd("i")
        waitFor { StandInNetworks.lastShown?.network == "StartIO" }
        val rewarded = loadShowAndClose("r", "REWARDED", network("StartIO"), rewarded = true)
        assertTrue(rewarded.events.contains("closed reward=true"))
    }

    @Test
    fun aSkippedOrClosedAdOverUnityAppLovinAndStartAppReportsOneCloseWithoutAReward() {
        start(unity, JSONObject().put("id", "APPLOVIN").put("sdk_key", "key"), startApp)
        StandInNetworks.filling += listOf("unity-placement", "max-unit", "REWARDED_VIDEO", "FULLPAGE")
        // Each call leaves rewarded false, so every rewarded close must report no reward, and each
        // placement exactly one close.
        val closes = listOf(
            loadShowAndClose("u", "REWARDED", network("UNITYADS", "placement_id" to "unity-placement")),
            loadShowAndClose("m", "REWARDED", network("APPLOVIN", "ad_unit_id" to "max-unit")),
            loadShowAndClose("s", "REWARDED", network("StartIO")),
            loadShowAndClose("i", "INTERSTITIAL", network("StartIO")),
        ).map { listener -> listener.events.filter { it.startsWith("closed") } }
        // The interstitial close has no reward flag, hence plain closed.
        assertEquals(listOf(listOf("closed reward=false"), listOf("closed reward=false"), listOf("closed reward=false"), listOf("closed")), closes)
    }

    @Test
    fun aNetworkWithoutItsKeysIsSkipped() {
        // MINTEGRAL lacks app_key here, so only two adapters are built and configure waits for
        // two.
        configure(adiveryNetwork(), JSONObject().put("id", "MINTEGRAL").put("app_id", "app"), unity, expected = 2)
        assertEquals(listOf("ADIVERY", "UNITYADS"), Adivery.getInstance().adapters.map { it.key })
    }
}

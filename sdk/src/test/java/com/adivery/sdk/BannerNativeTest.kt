/*
 * Tests banner and native ads against a local server. Each test configures the SDK, registers an
 * ADIVERY response and its media for a placement, and loads through either the Adivery API or a
 * publisher view. It then waits and checks view sizes, bound text, listener events and the
 * tracking requests the server received. Page actions on HTML banners are simulated by calling the
 * Environment script bridge by reflection. Native clicks go through recordClick or a real view
 * click. The last test needs no server and checks AdiveryNativeAdMediaView by itself.
 */
package com.adivery.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import com.google.android.gms.ads.nativead.MediaView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

class BannerNativeTest : SdkTestBase() {

    /**
     * Each tracker list holds one URL under /track/<name>, so a fired tracker shows up at the
     * server as that path.
     */
    private fun track(name: String) = JSONArray().put("${server.baseUrl}/track/$name")

    /**
     * Fills every field the native tests read. The events entry maps impression and click to
     * tracker URLs on this server.
     */
    private fun config(placementType: String, headline: String) = JSONObject()
        .put("landing_url", "https://landing.example/").put("placement_type", placementType)
        .put("headline", headline).put("call_to_action", "Install").put("description", "Description")
        .put("advertiser", "Advertiser").put("events", JSONObject().put("impression", track("impression")).put("click", track("click")))

    private fun media() = JSONArray()
        .put(JSONObject().put("id", "icon").put("url", "${server.baseUrl}/icon.png"))
        .put(JSONObject().put("id", "image").put("url", "${server.baseUrl}/image.png"))

    /** An ADIVERY response; a native one lists [extra] more ads in extra_configs. */
    private fun adiveryAd(placementType: String, extra: Int = 0): String {
        // Each extra config gets its own media and a headline "Extra 1", "Extra 2" and so on. With
        // extra = 2 the response carries three ads, the main one first.
        val config = config(placementType, "Headline")
        if (extra > 0) {
            config.put("extra_configs", JSONArray((1..extra).map { config(placementType, "Extra $it").put("media", media()) }))
        }
        val network = JSONObject().put("id", "ADIVERY").put("media", media()).put("config", config)
        // Only banner responses carry a bundle URL; native responses have config and media alone.
        if (placementType == "BANNER") network.put("bundle", "${server.baseUrl}/bundle.html")
        return JSONObject().put("networks", JSONArray().put(network)).toString()
    }

    private fun serve(placementId: String, placementType: String, extra: Int = 0) {
        // A 4 by 4 PNG is served as both /icon.png and /image.png, together with a small HTML page
        // for the banner bundle.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.setMedia("/icon.png", png.toByteArray(), "image/png")
        server.setMedia("/image.png", png.toByteArray(), "image/png")
        server.setMedia("/bundle.html", "<html><body>banner</body></html>".toByteArray(), "text/html")
        server.setAdResponse(placementId, adiveryAd(placementType, extra))
    }

    private fun View.bridge(): Any {
        // Looks for the sandbox first as this view's first child, and otherwise as the first child
        // of that child.
        val sandbox = ((this as ViewGroup).getChildAt(0) as? AdSandboxView) ?: (getChildAt(0) as ViewGroup).getChildAt(0)
        return shadowOf(sandbox as AdSandboxView).getJavascriptInterface("Environment")
    }

    private fun Any.call(method: String, vararg args: Any) {
        // Picks the first public method with that name, whatever its parameters, and invokes it.
        // args must fit that method's signature, as the String array passed to callTrackers does.
        javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(this, *args)
    }

    /**
     * Records each callback as a word in call order, so a test can check both which events arrived
     * and how many.
     */
    private class RecordingAdListener : AdiveryAdListener() {
        val events = mutableListOf<String>()
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdShown() { events.add("shown") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onError(reason: String) { events.add("error") }
    }

    /**
     * Looks up a layout id by name in the app's package; an unknown name gives 0.
     */
    private fun layout(name: String) = app.resources.getIdentifier(name, "layout", app.packageName)

    @Test
    fun loadBannerAdGivesAViewSizedByTheBannerSize() {
        configure()
        serve("banner", "BANNER")
        var banner: View? = null
        var clicks = 0
        val callback = object : AdiveryBannerCallback() {
            override fun onAdLoaded(adView: View) { banner = adView }
            override fun onAdClicked() { clicks++ }
        }
        // MEDIUM_RECTANGLE is expected to give a 300 by 250 dp sandbox, which is checked below in
        // pixels through dpToPx.
        Adivery.loadBannerAd(app, "banner", BannerSize.MEDIUM_RECTANGLE, callback)
        waitFor { banner != null }
        val sandbox = (banner as ViewGroup).getChildAt(0) as AdSandboxView
        assertEquals(dpToPx(300f, app).toInt(), sandbox.layoutParams.width)
        assertEquals(dpToPx(250f, app).toInt(), sandbox.layoutParams.height)
        // The test calls callTrackers with the impression URL as the page would, then expects that
        // path to arrive at the server.
        banner!!.bridge().call("callTrackers", arrayOf("${server.baseUrl}/track/impression"))
        banner!!.bridge().call("onAdClicked")
        waitFor { clicks == 1 }
        assertNotNull(server.awaitRequest("/track/impression"))
    }

    @Test
    fun smartBannerFillsTheScreenWidth() {
        configure()
        serve("banner", "BANNER")
        var banner: View? = null
        Adivery.loadBannerAd(app, "banner", BannerSize.SMART_BANNER, object : AdiveryBannerCallback() {
            override fun onAdLoaded(adView: View) { banner = adView }
        })
        waitFor { banner != null }
        val params = (banner as ViewGroup).getChildAt(0).layoutParams
        // SMART_BANNER takes the full display width in pixels, with a height of 50 dp.
        assertEquals(app.resources.displayMetrics.widthPixels, params.width)
        assertEquals(dpToPx(50f, app).toInt(), params.height)
    }

    @Test
    fun bannerViewFromXmlShowsTheBannerAndReportsClicks() {
        configure()
        serve("banner", "BANNER")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(layout("publisher_views"))
        val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // publisher_views holds the banner view as its first child; the native test below takes
        // the second child.
        val bannerView = view.getChildAt(0) as AdiveryBannerAdView
        val listener = RecordingAdListener()
        bannerView.setBannerAdListener(listener)
        bannerView.loadAd()
        // Waits for two conditions: the loaded event and a child view attached to the banner view.
        waitFor { listener.events.contains("loaded") && bannerView.childCount > 0 }
        val sandbox = (bannerView.getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(dpToPx(300f, app).toInt(), sandbox.layoutParams.width)
        bannerView.getChildAt(0).bridge().call("onAdClicked")
        waitFor { listener.events.contains("clicked") }
    }

    @Test
    fun bannerViewFromCodeNeedsAPlacementAndReportsErrors() {
        configure()
        val bannerView = AdiveryBannerAdView(app)
        val listener = RecordingAdListener()
        bannerView.setBannerAdListener(listener)
        // No placement id is set, so the listener must hear nothing. The sleep followed by waitFor
        // { true } gives any late callback time to arrive before the empty-list check.
        bannerView.loadAd()
        Thread.sleep(300)
        waitFor { true }
        assertEquals(emptyList<String>(), listener.events)

        // The response has one ADIVERY network with an empty config, so the load ends without an
        // ad.
        server.setAdResponse("empty", """{"networks":[{"id":"ADIVERY","config":{}}]}""")
        bannerView.setBannerSize(BannerSize.BANNER)
        bannerView.loadAd("empty")
        // The test waits 500 ms more after the first event, so a duplicate error would also fail
        // the equality check below.
        waitFor { listener.events.isNotEmpty() }
        Thread.sleep(500)
        waitFor { true }
        // One network and no fill: the failure reaches the listener once.
        assertEquals(listOf("error"), listener.events)
    }

    @Test
    fun loadNativeAdCarriesTheAdAndRecordsImpressionAndClick() {
        configure()
        serve("native", "NATIVE")
        var loaded: NativeAd? = null
        Adivery.loadNativeAd(app, "native", object : AdiveryNativeCallback() {
            override fun onAdLoaded(ad: NativeAd) { loaded = ad }
        })
        waitFor { loaded != null }
        // The cast holds because the server's response lists only the ADIVERY network.
        val ad = loaded as AdiveryNativeAd
        assertEquals(listOf("Headline", "Description", "Advertiser", "Install"), listOf(ad.headline, ad.description, ad.advertiser, ad.callToAction))
        assertNotNull(ad.icon)
        assertNotNull(ad.image)
        ad.recordImpression()
        ad.recordClick()
        assertNotNull(server.awaitRequest("/track/impression"))
        assertNotNull(server.awaitRequest("/track/click"))
        // recordClick opens the landing URL through an activity intent, which the shadow
        // application keeps for this check.
        assertEquals("https://landing.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun severalNativeAdsAreAskedForAndGiven() {
        configure()
        serve("native", "NATIVE", extra = 2)
        var loaded: NativeAd? = null
        val callback = object : AdiveryNativeCallback() {
            override fun onAdLoaded(ad: NativeAd) { loaded = ad }
        }
        // Asks for three ads in one request. The request body's count field is checked, and allAds
        // must list the ads in the server's order, main ad first.
        Adivery.getInstance().loadNativeAds(app, "native", callback, 3, true)
        waitFor { loaded != null }
        assertEquals(3, JSONObject(server.awaitRequest("/ad-request")!!.body).getInt("count"))
        assertEquals(listOf("Headline", "Extra 1", "Extra 2"), loaded!!.allAds.map { (it as AdiveryNativeAd).headline })
    }

    @Test
    fun nativeViewFromXmlBindsThePublisherLayout() {
        configure()
        serve("native", "NATIVE")
        // This activity gets window focus, which the banner XML test does not ask for.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        activity.setContentView(layout("publisher_views"))
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val nativeView = root.getChildAt(1) as AdiveryNativeAdView
        val listener = RecordingAdListener()
        nativeView.setListener(listener)
        nativeView.loadAd()
        waitFor { listener.events.contains("loaded") }
        assertEquals("Headline", nativeView.findViewById<TextView>(R.id.adivery_headline).text.toString())
        assertEquals("Advertiser", nativeView.findViewById<TextView>(R.id.adivery_advertiser).text.toString())
        assertNotNull(nativeView.findViewById<ImageView>(R.id.adivery_icon).drawable)
        // The image slot is a container, so the bound image shows up as an ImageView child and not
        // as a drawable on the slot itself.
        assertTrue(nativeView.findViewById<ViewGroup>(R.id.adivery_image).getChildAt(0) is ImageView)
        // The view is on screen, so the impression is recorded.
        waitFor { listener.events.contains("shown") }
        assertNotNull(server.awaitRequest("/track/impression"))
        // A real click on the call-to-action view must reach the listener and open the same
        // landing URL as recordClick does.
        nativeView.findViewById<View>(R.id.adivery_call_to_action).performClick()
        waitFor { listener.events.contains("clicked") }
        assertEquals("https://landing.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun nativeViewFromCodeInflatesTheGivenLayout() {
        configure()
        serve("native", "NATIVE")
        val nativeView = AdiveryNativeAdView(app)
        val listener = RecordingAdListener()
        nativeView.setListener(listener)
        // The layout and placement id are set before loadAd, and the inflated views are then found
        // by their adivery_ ids.
        nativeView.setNativeAdLayout(layout("publisher_native_ad"))
        nativeView.setPlacementId("native")
        nativeView.loadAd()
        waitFor { listener.events.contains("loaded") }
        assertEquals("Install", nativeView.findViewById<TextView>(R.id.adivery_call_to_action).text.toString())
    }

    @Test
    fun mediaViewShowsAnImageOrMediaContent() {
        val mediaView = AdiveryNativeAdMediaView(app)
        val image = ColorDrawable()
        // setMediaImage returns the ImageView it filled, or null for a null drawable; the null
        // case also sets the media view to GONE.
        assertSame(image, mediaView.setMediaImage(image)!!.drawable)
        assertNull(mediaView.setMediaImage(null))
        assertEquals(View.GONE, mediaView.visibility)

        // A minimal AdiveryNativeAd with every text field blank and only an image set, used to
        // reach its mediaContent.
        val ad = object : AdiveryNativeAd() {
            override fun getHeadline() = ""
            override fun getDescription() = ""
            override fun getAdvertiser() = ""
            override fun getCallToAction() = ""
            override fun getIcon() = null
            override fun getImage() = image
            override fun getIconUrl() = ""
            override fun getImageUrl() = ""
            override fun recordImpression() {}
            override fun recordClick() {}
        }
        // setMediaContent returns the MediaView it adds, which must be the media view's first
        // child.
        val content: MediaView = mediaView.setMediaContent(ad.mediaContent)
        assertSame(content, mediaView.getChildAt(0))
        // The ad's mediaContent must report the ad's image as its main image.
        assertSame(ad.mediaContent.mainImage, image)
    }
}

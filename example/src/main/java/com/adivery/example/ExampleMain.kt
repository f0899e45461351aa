/*
 * Starts a local ad server and fills it with an installation answer, media files and one ad
 * response for each placement the example uses. It then runs ExampleRun through JUnit. All of this
 * setup, and the adivery.base_url property, must be in place before runClasses, which is where the
 * app starts. Afterwards it prints failure traces and the tracking paths the server received,
 * stops the server and exits with 0 only on success.
 */
package com.adivery.example

import com.adivery.stubs.StandInAdServer
import org.junit.runner.JUnitCore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/**
 * Starts the stand-in ad server with the example's data, points the SDK at it and runs the
 * example app under Robolectric.
 */
object ExampleMain {

    @JvmStatic
    fun main(args: Array<String>) {
        val server = StandInAdServer().start()
        val url = server.baseUrl
        // The installation lists a single ADIVERY network whose vast_url points back at this
        // server.
        server.installation = """{"networks":[{"id":"ADIVERY","vast_url":"$url/vast"}],"cache_time":1}"""
        server.setMedia("/bundle.html", "<html><body>An example ad</body></html>".toByteArray(), "text/html")
        server.setMedia("/video.mp4", ByteArray(1024), "video/mp4")
        server.setAdResponse(ExampleActivity.INTERSTITIAL, adiveryAd(url, "INTERSTITIAL", ""))
        server.setAdResponse(ExampleActivity.REWARDED, adiveryAd(url, "REWARDED", """{"id":"video","url":"$url/video.mp4"}"""))
        server.setAdResponse(ExampleActivity.APP_OPEN, adiveryAd(url, "APP_OPEN", ""))
        // An 8 by 8 PNG is encoded in memory and served once as /image.png. The native response
        // below uses that same URL for both its icon and its image.
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.setMedia("/image.png", image.toByteArray(), "image/png")
        val images = """{"id":"icon","url":"$url/image.png"},{"id":"image","url":"$url/image.png"}"""
        server.setAdResponse("example-banner", adiveryAd(url, "BANNER", ""))
        server.setAdResponse("example-native", adiveryAd(url, "NATIVE", images))
        System.setProperty("adivery.base_url", url)
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { println(it.trace) }
        println("tracking requests: " + server.requests.filter { it.path.startsWith("/track/") }.map { it.path })
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /**
     * Builds one ADIVERY response. media is spliced raw into the JSON array, so an empty string
     * gives an empty list, and callers must pass JSON objects already joined with commas.
     */
    private fun adiveryAd(url: String, type: String, media: String) = """{"networks":[{"id":"ADIVERY",
        "bundle":"$url/bundle.html","media":[$media],
        "config":{"landing_url":"https://landing.example/","headline":"Example","call_to_action":"Open",
        "placement_type":"$type","events":{"impression":["$url/track/impression"],"complete":["$url/track/complete"]}}}]}"""
}

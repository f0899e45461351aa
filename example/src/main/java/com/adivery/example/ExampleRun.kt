/*
 * Builds ExampleActivity, then for eight seconds of wall time repeatedly advances the main looper
 * and acts on ads as they appear. Each activity the SDK starts is built from its intent. If it
 * holds the video player, the video is completed; otherwise its WebView is told the ad was shown
 * and then closed. Views in the activity's window manager that contain adivery_ad_layout are
 * closed through the same script bridge.
 */
package com.adivery.example

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.adivery.sdk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/**
 * The example app's run under Robolectric. It stands in for the user: the HTML ads are closed
 * through their script bridge, as the ad's page would, and the video is played to its end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = ExampleApp::class)
class ExampleRun {

    @Test
    fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The application info gets a label and an icon before ExampleActivity is built.
        app.applicationInfo.nonLocalizedLabel = "Example"
        app.applicationInfo.icon = android.R.drawable.sym_def_app_icon
        val main = Robolectric.buildActivity(ExampleActivity::class.java).setup().windowFocusChanged(true).get()
        // Each pass idles 250 ms of looper time but sleeps only 50 ms of wall time. The looper
        // clock therefore runs ahead of wall time, and the 11-second rewarded delay comes due
        // after 44 passes.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            // Takes the next started intent off the queue and builds that activity class by name,
            // so every activity the SDK launches is driven here.
            shadowOf(app).nextStartedActivity?.let { intent ->
                val ad = Robolectric.buildActivity(Activity::class.java.classLoader!!
                    .loadClass(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
                val video = ad.findViewById<VideoView>(R.id.adivery_video_player)
                if (video != null) {
                    // Calls the completion listener directly with a new MediaPlayer, as if the
                    // video had played to its end.
                    shadowOf(video).onCompletionListener.onCompletion(MediaPlayer())
                } else {
                    // The first content child is taken as the ad's WebView, and onAdShown is sent
                    // before onAdClosed.
                    close(ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), "onAdShown", "onAdClosed")
                }
            }
            Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views
                .mapNotNull { it.findViewById<ViewGroup>(R.id.adivery_ad_layout) }
                .forEach { close((it.getChildAt(0) as ViewGroup).getChildAt(0), "onAdClosed") }
            Thread.sleep(50)
        }
    }

    private fun close(sandbox: View, vararg calls: String) {
        // Fetches the object registered under the script name Environment and calls each named
        // no-argument method on it by reflection, in the order given.
        val bridge = shadowOf(sandbox as android.webkit.WebView).getJavascriptInterface("Environment")
        calls.forEach { bridge.javaClass.getMethod(it).apply { isAccessible = true }.invoke(bridge) }
    }
}

/*
 * Gathers Android helpers for reading device and app facts (carrier, location, screen size and
 * density, orientation, installer, package and metadata, user agent), scheduling work on the main
 * thread, judging whether an ad view is really on screen, and small jobs such as hashing a URL,
 * formatting numbers, closing streams and opening links. The shared state is the two cached
 * user-agent strings and one Handler bound to the main looper. getUserAgent, runOnMainThread and
 * fetchWebViewUserAgent cooperate through a CountDownLatch. isAdViewVisible relies on
 * getViewRectOnScreen and calculateCoveragePercent to measure how much later-drawn views cover the
 * ad.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min

internal object AdUtils {
    /**
     * Starts as an empty string, so the first getDefaultHttpAgent call reads the system property;
     * it stays empty, and is re-read on each call, while that property is empty or unreadable.
     */
    private var httpAgent: String? = ""
    /**
     * Null until fetchWebViewUserAgent succeeds; once it is non-null, getUserAgent returns it
     * without fetching again.
     */
    private var webViewAgent: String? = null
    /**
     * Every post, delayed post and cancel in this object goes through this one Handler, so
     * cancelOnMainThread can remove only runnables posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Reads until read() returns -1 and decodes all bytes as UTF-8 in one go, so a multi-byte
     * character split across two 1024-byte reads still decodes correctly; the stream is not closed
     * here.
     */
    fun readStreamToString(inputStream: InputStream): String? {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length: Int
        while (inputStream.read(buffer).also { length = it } != -1) {
            byteArrayOutputStream.write(buffer, 0, length)
        }
        return byteArrayOutputStream.toString("UTF-8")
    }

    /**
     * get carrier name
     *
     * @return the network operator name, or null if it is empty
     */
    fun getCarrierName(context: Context): String? {
        val carrierName =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .networkOperatorName
        return if (TextUtils.isEmpty(carrierName)) null else carrierName
    }

    /**
     * The size is total blocks times block size divided by 50, clamped to 30–100 MB; for example
     * 16 GB total gives about 327 MB, which is cut to 100 MB, while 1 GB gives about 20 MB, which
     * is raised to 30 MB. If StatFs rejects the path, defaultSize is clamped instead.
     */
    fun calculateCacheSize(cacheDir: File, defaultSize: Long): Long {
        var size = defaultSize
        try {
            val statFs = StatFs(cacheDir.absolutePath)
            val available = statFs.blockCount.toLong() * statFs.blockSize.toLong()
            // Target 2% of the total space.
            size = available / 50
        } catch (ignored: IllegalArgumentException) {
            AdLogger.debug("cannot calculate cache size")
        }
        // Bound inside min/max size for disk cache.
        return max(min(size, 100 * 1024 * 1024L), 30 * 1024 * 1024L)
    }

    fun calculateDefaultCacheSize(cacheDir: File): Long {
        // 30MB
        val DEFAULT_SIZE = 30 * 1024 * 1024L;
        return calculateCacheSize(cacheDir, DEFAULT_SIZE)
    }

    /**
     * Blocks the calling thread until the latch is released. Called on the main thread,
     * runOnMainThread runs the fetch inline, so the latch is already at zero before await; from
     * another thread it waits for the posted fetch. If the fetch left the cached value null or
     * empty, the system HTTP agent is returned instead.
     */
    fun getUserAgent(context: Context): String? {
        if (webViewAgent != null)
            return webViewAgent!!

        val latch = CountDownLatch(1)
        runOnMainThread(Runnable { fetchWebViewUserAgent(context, latch) })
        try {
            latch.await()
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }

        if (TextUtils.isEmpty(webViewAgent)) {
            return getDefaultHttpAgent()
        }
        return webViewAgent!!
    }

    fun getDefaultHttpAgent(): String? {
        if (TextUtils.isEmpty(httpAgent)) {
            // System.getProperty with a default of "" means a missing property yields an empty
            // string, not null.
            try {
                httpAgent = System.getProperty("http.agent", "")
            } catch (ignored: Throwable) {
                AdLogger.info("Failed to obtain default HTTP agent string.", ignored)
            }
        }
        return httpAgent
    }

    @SuppressLint("MissingPermission")
    fun getBestLocation(context: Context): Location? {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val bestProvider = locationManager.getBestProvider(Criteria(), false) ?: return null

        var location: Location? = null
        try {
            location = locationManager.getLastKnownLocation(bestProvider)

            if (location == null) {
                val providers = locationManager.allProviders
                // With only one provider that provider is the best one, which has already been
                // tried.
                if (providers.size > 1) {
                    for (provider in providers) {
                        if (provider == null || provider == bestProvider) {
                            continue
                        }
                        location = locationManager.getLastKnownLocation(provider)
                        if (location != null) {
                            break
                        }
                    }
                }
            }
        } catch (ignored: SecurityException) {
        } catch (ignored: IllegalArgumentException) {
        }

        return location

    }

    /**
     * get Screen size in pixels
     *
     * @return - Point size
     */
    fun getScreenSize(context: Context): Point {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return size
    }

    /**
     * get density dpi
     *
     * @return - int density
     */
    fun getScreenDensityDpi(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getMetrics(displayMetrics)
        return displayMetrics.densityDpi
    }

    /**
     * On Android R and above the install-source answer is returned as is, even when it is null;
     * the older getInstallerPackageName call is used only below R or when the newer call throws.
     */
    fun getInstallerPackageName(context: Context): String? {
        var installer: String? = null
        val packageManager = context.packageManager
        val packageName = context.getPackageName()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val sourceInfo = packageManager.getInstallSourceInfo(packageName)
                return sourceInfo.installingPackageName
            } catch (ignored: Exception) {
                AdLogger.error("Could not get package installation source info.")
            }
        }

        try {
            installer = packageManager.getInstallerPackageName(packageName)
        } catch (ignored: Exception) {
            AdLogger.error("Could not get installer package name.")
        }

        return installer
    }

    fun getPackageInfo(context: Context): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            // A missing own package is rethrown as AdRequestException rather than returned as null.
            throw AdRequestException("Internal error", ex)
        }
    }

    /**
     * Collects the package of every activity that can handle a market details link, skipping empty
     * names; any failure yields whatever was collected so far, often an empty array.
     */
    fun getMarketPackageNames(context: Context): JSONArray {
        val googlePlayUri = "market://details?id=com.android.chrome"
        val url = Uri.parse(googlePlayUri)
        val intent = Intent(Intent.ACTION_VIEW, url)
        val result = JSONArray()
        try {
            val activities =
                context.packageManager.queryIntentActivities(intent, 0)
            for (info in activities) {
                val packageName = info.activityInfo.packageName
                if (TextUtils.isEmpty(packageName)) {
                    continue
                }
                result.put(packageName)
            }
        } catch (ignored: Exception) {
        }
        return result
    }

    /**
     * Runs synchronously when already on the main thread, so code after this call can rely on the
     * work being done; from any other thread the work runs later, with no ordering promise
     * relative to the caller.
     */
    fun runOnMainThread(runnable: Runnable) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    fun runOnMainThreadDelayed(runnable: Runnable, timeout: Long) {
        mainHandler.postDelayed(runnable, timeout)
    }

    /**
     * Removes only pending posts of this exact Runnable instance; one that has already started is
     * not stopped.
     */
    fun cancelOnMainThread(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }

    /**
     * minVisiblePercent is a fraction in 0..1, not a percentage. Checks run in order: visible and
     * focused with nonzero alpha, enough of its own area unclipped, inside the content view's
     * rectangle, then overlap by later siblings up to the root. Any exception in these checks
     * makes the method report the view as visible.
     */
    fun isAdViewVisible(adView: View, minVisiblePercent: Float): Boolean {
        try {
            val adRect = Rect()
            val viewRect: Rect
            val adViewVisible = adView.getGlobalVisibleRect(adRect)
                    && adView.isShown
                    && adView.hasWindowFocus()
                    && !isViewTransparent(adView)
            if (!adViewVisible)
                return false

            // A view not yet measured has zero area and counts as not visible, which also keeps
            // the division below from producing NaN.
            val viewArea = (adView.width * adView.height).toFloat()
            if (viewArea == 0f)
                return false
            // Visible share of the ad view's area, as a fraction.
            val visiblePercent = adRect.width() * adRect.height() / viewArea
            if (visiblePercent < minVisiblePercent) {
                AdLogger.verbose("Ad View is not completely visible ($visiblePercent), show wasn't tracked")
                return false
            }

            // Traverse up to find ad window.
            var parentView = adView.parent as View
            while (parentView.id != android.R.id.content) {
                parentView = parentView.parent as View
            }
            viewRect = Rect()
            parentView.getGlobalVisibleRect(viewRect)
            if (!Rect.intersects(adRect, viewRect)) {
                AdLogger.verbose("Ad View is out of current window, show wasn't tracked")
                return false
            }

            // Walk up from the ad view to the root, checking at each level the visible
            // siblings drawn after it that overlap with the ad view.
            val rootView = adView.rootView as ViewGroup
            var current: ViewGroup? = adView.parent as ViewGroup
            var currentView: View = adView
            var coverCount = 0
            while (true) {
                if (current == null) {
                    return true
                }
                // Only children after currentView are checked, because children with a higher
                // index are drawn on top of it.
                var index = current.indexOfChild(currentView)
                while (++index < current.childCount) {
                    val child = current.getChildAt(index)
                    if (child.visibility != View.VISIBLE) {
                        continue
                    }
                    val location = IntArray(2)
                    child.getLocationInWindow(location)
                    // The child rectangle is in window coordinates while adRect comes from
                    // getGlobalVisibleRect, and the two are compared directly.
                    val childRect = getViewRectOnScreen(child)
                    if (Rect.intersects(adRect, childRect)) {
                        val coveragePercent = calculateCoveragePercent(adRect, childRect)
                        var visibleId = child.id.toString()
                        try {
                            visibleId = currentView.context.resources.getResourceEntryName(child.id)
                        } catch (ignored: Exception) {
                        }
                        val message = String.format(
                            "Ad view is overlapped by another visible view (type: %s, id: %s), visible percent: %s",
                            child.javaClass.simpleName,
                            visibleId,
                            coveragePercent
                        )
                        AdLogger.verbose(message)
                        // coveragePercent is the uncovered share in 0..100, so dividing by 100
                        // brings it to the same 0..1 scale as minVisiblePercent.
                        if (coveragePercent / 100 < minVisiblePercent) {
                            AdLogger.verbose("Ad View is covered by another view, show wasn't tracked")
                            return false
                        }
                        // Three overlapping visible views end the check as not visible, even if
                        // each one alone leaves enough of the ad uncovered.
                        if (++coverCount >= 3) {
                            // No need to check more.
                            AdLogger.verbose("Ad View is covered by too many views, show wasn't tracked")
                            return false
                        }
                    }
                }
                // Stops after checking the root's own children, so the cast below never climbs
                // past the root.
                if (current == rootView) {
                    break
                }
                currentView = current
                current = current.parent as ViewGroup
            }

            return true
        } catch (t: Exception) {
            AdLogger.wtf("Unexpected visibility tracker error occured.", t)
            return true
        }
    }

    /**
     * Despite the name, the result is the percentage of viewRect left uncovered. For example, view
     * (0,0,100,100) and cover (50,0,150,100) overlap 50x100 = 5000 of 10000 pixels, giving 50.0;
     * rectangles that do not touch give 100.0.
     */
    fun calculateCoveragePercent(viewRect: Rect, coveringRect: Rect): Float {
        val viewArea = viewRect.width() * viewRect.height()
        if (viewArea == 0) {
            return 0f
        }
        // Each overlap is clamped at zero so rectangles that are apart on one axis add no overlap
        // area.
        val xOverlap =
            Math.max(0, Math.min(viewRect.right, coveringRect.right) - Math.max(viewRect.left, coveringRect.left))
        val yOverlap =
            Math.max(0, Math.min(viewRect.bottom, coveringRect.bottom) - Math.max(viewRect.top, coveringRect.top))
        return (viewArea - xOverlap * yOverlap) / viewArea.toFloat() * 100
    }

    /**
     * Built from window coordinates plus the view's measured size, so the rectangle ignores
     * clipping by parents.
     */
    fun getViewRectOnScreen(adView: View): Rect {
        val location = IntArray(2)
        adView.getLocationInWindow(location)
        return Rect(
            location[0],
            location[1],
            location[0] + adView.width,
            location[1] + adView.height
        )
    }

    fun isViewTransparent(view: View): Boolean {
        return view.alpha == 0f
    }

    private fun md5Hash(bytes: ByteArray): ByteArray? {
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.update(bytes)
            return messageDigest.digest()
        } catch (e: NoSuchAlgorithmException) {
            AdLogger.wtf("MD5 hash is not supported.", e)
        }
        return null
    }

    /**
     * The MD5 digest is read as a signed BigInteger, made non-negative and written in base 36,
     * giving a short key from letters and digits. If MD5 is unavailable, the !! throws.
     */
    fun getUrlHash(url: String): String? {
        val bytes = url.toByteArray()
        val digest = md5Hash(bytes)
        val bi = BigInteger(digest!!).abs()
        return bi.toString(36)
    }

    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (ignored: Exception) {
                AdLogger.debug("Failed to close closeable.", ignored)
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-activity context; a missing
     * handler or bad URL is only logged.
     */
    fun openUrl(context: Context, url: String?) {
        try {
            AdLogger.info(String.format("Launching url: %s", url))
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (ex: Exception) {
            AdLogger.error(String.format("Failed to launch url: %s", url), ex)
        }
    }

    /**
     * Negative values are returned unchanged rather than scaled. Otherwise the scale is densityDpi
     * / 160, so at 480 dpi 10 dp becomes 30 px.
     */
    fun dpToPixels(dp: Float, context: Context): Float {
        if (dp < 0) {
            return dp
        }

        val metrics = context.resources.displayMetrics
        val scale = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
        return dp * scale
    }

    /**
     * Combines the configuration's orientation with the display rotation: a rotation of 180 or 270
     * degrees picks the reverse form of landscape or portrait. An undefined orientation falls back
     * to plain portrait.
     */
    fun getScreenOrientation(context: Context): Int {
        val rotation =
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                .rotation
        val orientation = context.resources.configuration.orientation
        var result: Int
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else {
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            Configuration.ORIENTATION_PORTRAIT -> if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else {
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            else -> {
                AdLogger.info("Unknown screen orientation. Defaulting to portrait.")
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        return result
    }

    /**
     * Formats with US grouping and exactly numDigits fraction digits, so 1234.5 with 2 gives
     * "1,234.50". Each character of source is then replaced by the character at the same index in
     * dest, so the two strings must keep equal length and matching order.
     */
    fun formatNumber(number: Double, numDigits: Int): String? {
        val format = NumberFormat.getNumberInstance(Locale.US)
        format.minimumFractionDigits = numDigits
        format.maximumFractionDigits = numDigits
        val source = "0123456789,."
        val dest = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u066c\u066b"
        var result = format.format(number)
        var i = 0
        while (i <= source.length - 1) {
            result = result.replace(source[i], dest[i])
            i++
        }
        return result
    }

    /**
     * Returns null when application info cannot be loaded, when there is no metadata bundle, or
     * when the key is absent.
     */
    fun getAdMobAppId(context: Context): String? {

        val info = getApplicationInfo(context)
        return info?.let {
            info.metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
        }
    }

    fun getApplicationInfo(context: Context): ApplicationInfo? {
        return try {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (ex: PackageManager.NameNotFoundException) {
            AdLogger.error("failed to load application info", ex)
            null
        }
    }

    /**
     * Loads the web view user agent string and releases the latch when done.
     */
    private fun fetchWebViewUserAgent(context: Context, latch: CountDownLatch) {
        try {
            // Below JELLY_BEAN_MR1 the agent can only be read from a WebView instance, which is
            // why this runs on the main thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webViewAgent = WebView(context).settings.userAgentString
            } else {
                webViewAgent = WebSettings.getDefaultUserAgent(context)
            }
        } catch (ignored: Throwable) {
            AdLogger.info("Failed to obtain HTTP agent string.", ignored)
        } finally {
            latch.countDown()
        }
    }
}

/*
 * Collects device, app and environment facts for ad requests, and provides helpers for main-thread
 * work, view visibility, hashing, opening links and number formatting. All main-thread helpers
 * share one Handler on the main Looper. runOnMainThread runs work inline when already on that
 * thread and posts it otherwise; both it and postDelayed wrap the work so a thrown Throwable is
 * logged instead of reaching the looper. The user agent is cached in a top-level var after the
 * first WebView lookup, with the system http.agent property as the fallback. Most lookups catch
 * their platform exceptions and return null, an empty result or a default.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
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
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * One handler bound to the main looper, shared by runOnMainThread, postDelayed and cancelCallback.
 */
val mainHandler = Handler(Looper.getMainLooper())
/**
 * Cache for getDefaultUserAgent; it starts empty, so the first call reads the system property.
 */
var userAgent: String? = ""
/**
 * Returns null rather than an empty string when the telephony service reports no operator name.
 */
fun getCarrierName(context: Context): String? {
    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val carrierName = manager.networkOperatorName

    return if (TextUtils.isEmpty(carrierName)) null else carrierName
}

/**
 * The block count times block size is divided by 50. defaultValue survives only when StatFs
 * rejects the path, and it is clamped like any computed size. Example: a 64GB volume gives about
 * 1.28GB, which is cut to 100MB; a 1GB volume gives about 20MB, which is raised to 30MB.
 */
fun getCacheSize(cacheDirectory: File, defaultValue: Long): Long {
    var cacheSize = defaultValue
    try {
        val statFs = StatFs(cacheDirectory.absolutePath)
        val available = (statFs.blockCount).toLong() *
                statFs.blockSize.toLong()
        // Target 2% of the total space, bounded between 30MB and 100MB.
        cacheSize = available / 50
    } catch (e: IllegalArgumentException) {
        AdiveryLogger.logDebug("cannot calculate cache size")
    }

    return max(min(cacheSize, (100 * 1024 * 1024).toLong()), (30 * 1024 * 1024).toLong())
}

fun getDefaultCacheSize(cacheDirectory: File): Long {
    return getCacheSize(cacheDirectory, (30 * 1024 * 1024).toLong())
}

var webViewUserAgent: String? = null

/**
 * On the main thread the posted lookup runs inline, so the latch is already released when await is
 * reached. From any other thread the caller blocks until the main thread has run the lookup.
 */
fun getUserAgent(context: Context): String? {

    val latchAgent = CountDownLatch(1)
    if (webViewUserAgent != null) {
        return webViewUserAgent
    }

    runOnMainThread {
        try {
            // Below API 17 the agent can only be read from a constructed WebView's settings; later
            // APIs return it without creating a view.
            webViewUserAgent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WebView(context).settings.userAgentString
            } else {
                WebSettings.getDefaultUserAgent(context)
            }
        } catch (se: Throwable) {
            AdiveryLogger.logInfoWithThrowable("Failed to obtain HTTP agent string.", se)
        } finally {
            // Released in finally so await returns even when the lookup throws.
            latchAgent.countDown()
        }
    }

    try {
        // If interrupted, the code goes on with whatever value webViewUserAgent holds at that
        // moment.
        latchAgent.await()
    } catch (e: InterruptedException) {
        e.printStackTrace()
    }

    // A null or empty result falls back to the http.agent property. The fallback is not stored in
    // webViewUserAgent, so after a failed lookup (null) a later call tries the WebView again.
    if (TextUtils.isEmpty(webViewUserAgent)) {
        return getDefaultUserAgent()
    }

    return webViewUserAgent
}

fun getDefaultUserAgent(): String? {
    if (TextUtils.isEmpty(userAgent)) {
        try {
            userAgent = System.getProperty("http.agent", "")
        } catch (t: Throwable) {
            AdiveryLogger.logInfoWithThrowable("Failed to obtain default HTTP agent string.", t)
        }
    }

    return userAgent
}

/**
 * Asks the provider picked for empty Criteria, counting disabled providers too (enabledOnly is
 * false). If it has no fix, every other provider is tried in listed order and the first non-null
 * fix is returned. A SecurityException or IllegalArgumentException ends the search and returns the
 * last value read.
 */
@SuppressLint("MissingPermission")
fun getLastKnownLocation(context: Context): Location? {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val criteria = Criteria()
    val provider = locationManager.getBestProvider(criteria, false) ?: return null
    var location: Location? = null
    try {
        location = locationManager.getLastKnownLocation(provider)

        // Fallback to other providers in case of possible null value
        if (location == null) {
            val allProviders = locationManager.allProviders
            // With only one provider, it is the one already tried.
            if (allProviders.size > 1) {
                for (providerToTry in allProviders) {
                    // We already tried the best provider
                    if (providerToTry == null || providerToTry == provider) {
                        continue
                    }

                    location = locationManager.getLastKnownLocation(providerToTry)
                    if (location != null) {
                        return location
                    }
                }
            }
        }

        return location
    } catch (e: SecurityException) {
        // Means that the user doesn't allow using location
    } catch (e: IllegalArgumentException) {
        // Device doesn't have provider
    }
    return location
}

/**
 * Pixel size of the default display as Display.getSize reports it for the current rotation.
 */
fun getScreenSize(context: Context): Point {
    val wm =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val size = Point()
    wm.defaultDisplay.getSize(size)
    return size
}

/**
 * Returns the bucketed densityDpi value, not the scale factor.
 */
fun getScreenDensity(context: Context): Int {
    val metrics = DisplayMetrics()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
        metrics
    )

    return metrics.densityDpi
}

/**
 * On API 30 and later the install-source API is tried first. When it throws, or on older versions,
 * the older installer-name call is used. The result is null when both calls throw.
 */
fun getInstallerPackage(context: Context): String? {
    val packageName = context.packageName
    val pm = context.packageManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
            return pm.getInstallSourceInfo(packageName).installingPackageName
        } catch (e: Exception) {
            AdiveryLogger.logInfo("Could not get package installation source info.")
        }
    }
    try {
        return pm.getInstallerPackageName(packageName)
    } catch (e: Exception) {
        AdiveryLogger.logInfo("Could not get installer package name.")
    }
    return null
}

/**
 * Unlike most helpers here, a missing own package is rethrown as AdRequestException instead of
 * being returned as null.
 */
fun getPackageInfo(context: Context): PackageInfo? {
    try {
        return context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        throw AdRequestException("Internal error", e)
    }
}

/**
 * Collects the package names of all activities that resolve a market details link into a JSON
 * array, skipping empty names. Any exception is swallowed and the entries gathered so far are
 * returned.
 */
fun getMarketPackages(context: Context): JSONArray {
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.android.chrome")
    )
    val result = JSONArray()
    try {
        for (info in context.packageManager.queryIntentActivities(intent, 0)) {
            val marketPackage = info.activityInfo.packageName
            if (!TextUtils.isEmpty(marketPackage)) {
                result.put(marketPackage)
            }
        }
    } catch (ignored: Exception) {
    }
    return result
}

/**
 * Exceptions from posting are swallowed silently; exceptions from the runnable itself are logged
 * by the wrapper.
 */
fun runOnMainThread(runnable: Runnable) {
    try {
        val safeRunnable = wrapSafe(runnable)
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            safeRunnable.run()
        } else {
            mainHandler.post(safeRunnable)
        }
    } catch (t: Throwable) {
    }
}

/**
 * Each call builds a new wrapper Runnable, so a Handler holds the wrapper, not the runnable passed
 * in.
 */
fun wrapSafe(runnable: Runnable) = Runnable { runSafely(runnable) }

private fun runSafely(runnable: Runnable) {
    try {
        runnable.run()
    } catch (t: Throwable) {
        AdiveryLogger.logErrorWithThrowable("Runnable error: ", t)
    }
}

/**
 * Class.forName with the default class loader also runs the class's static initializer when it
 * loads.
 */
fun hasDataCollector(): Boolean {
    try {
        Class.forName("com.adivery.data.DataCollector")
    } catch (e: ClassNotFoundException) {
        return false
    }
    return true
}

fun postDelayed(runnable: Runnable, delayMillis: Long) {
    mainHandler.postDelayed(wrapSafe(runnable), delayMillis)
}

fun cancelCallback(runnable: Runnable) {
    mainHandler.removeCallbacks(runnable)
}

/**
 * A view counts as visible only when all of these hold: it has an on-screen rect, is shown, its
 * window has focus, its alpha is not zero, its visible area is at least minPercent of its full
 * area, it lies under the android.R.id.content root, and it overlaps that root's visible rect.
 */
fun isViewVisible(view: View, minPercent: Float): Boolean {
    return try {
        val screenRect = Rect()
        val visible =
            view.getGlobalVisibleRect(screenRect) && view.isShown && view.hasWindowFocus() && !isTransparent(
                view
            )
        if (!visible) return false
        val size = view.width * view.height
        // A zero width or height would divide by zero below, so it is reported as not visible.
        if (size == 0) return false
        val visibleSize = screenRect.width() * screenRect.height()
        // Example: a 200x100 view whose visible rect is 200x40 gives 8000/20000 = 0.4, which fails
        // a minPercent of 0.5.
        val percent = visibleSize.toFloat() / size
        if (percent < minPercent) {
            AdiveryLogger.logVerbose("Ad View is not completely visible ($percent), show wasn't tracked")
            return false
        }
        val parent = view.parent
        // A detached view, or one whose parent is not a View, counts as not visible.
        if (parent !is View) {
            return false
        }
        var parentView: View = parent
        // Climb up the view hierarchy until we find the root view
        while (parentView.id != android.R.id.content) {
            val hierarchyParent = parentView.parent
            if (hierarchyParent is View) {
                parentView = hierarchyParent
            } else {
                return false
            }
        }
        val parentVisibleRect = Rect()
        parentView.getGlobalVisibleRect(parentVisibleRect)

        if (!Rect.intersects(screenRect, parentVisibleRect)) {
            AdiveryLogger.logVerbose("Ad View is out of current window, show wasn't tracked")
            return false
        }
        true
    } catch (ex: Exception) {
        AdiveryLogger.logErrorWithThrowable("Unexpected visibility tracker error occurred.", ex)
        // An unexpected failure reports the view as visible rather than hidden.
        true
    }
}

fun isTransparent(tracked: View): Boolean {
    return tracked.alpha == 0f
}

/**
 * Returns null only when the platform has no MD5 digest.
 */
fun md5(bytes: ByteArray): ByteArray? {
    try {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(bytes)
        return digest.digest()
    } catch (e: NoSuchAlgorithmException) {
        AdiveryLogger.logWtf("MD5 hash is not supported.", e)
    }
    return null
}

/**
 * Reads the 16-byte digest as a signed big-endian integer, takes its absolute value and prints it
 * in base 36, giving a short key for the URL.
 */
fun hashUrl(url: String): String? {
    val hashed = md5(url.toByteArray())
    return BigInteger(hashed).abs().toString(36)
}

fun openUrl(context: Context, url: String?) {
    try {
        AdiveryLogger.logInfo(String.format("Launching url: %s", url))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK is needed for startActivity from a non-activity context. A missing handler or
        // bad URL is logged, not thrown.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    } catch (e: Exception) {
        AdiveryLogger.logWtf(String.format("Failed to launch url: %s", url), e)
    }
}

/**
 * Scales by densityDpi / 160 and returns negative inputs unchanged. Example: 48dp at 480dpi gives
 * 48 * 3 = 144px.
 */
fun dpToPx(dp: Float, context: Context): Float {
    return if (dp < 0) dp
    else {
        val density = context.resources.displayMetrics.densityDpi.toFloat()
        dp * (density / DisplayMetrics.DENSITY_DEFAULT)
    }
}

/**
 * Combines the configuration's orientation with the display rotation; rotations 180 and 270 give
 * the reverse variant. Example: landscape at ROTATION_270 yields
 * SCREEN_ORIENTATION_REVERSE_LANDSCAPE. Any other configuration value defaults to portrait.
 */
fun getScreenOrientation(context: Context): Int {
    val wm =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val rotation = wm.defaultDisplay.rotation
    val orientation = context.resources.configuration.orientation
    var result: Int

    when (orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> {
            result = when (rotation) {
                Surface.ROTATION_180, Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
        Configuration.ORIENTATION_PORTRAIT -> {
            result = when (rotation) {
                Surface.ROTATION_180, Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        else -> {
            AdiveryLogger.logInfo("Unknown screen orientation. Defaulting to portrait.")
            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
    return result
}

fun formatNumber(number: Double, decimal: Int): String? {
    // The US locale fixes the separators as comma and dot, which the index-by-index swap below
    // relies on.
    val format = NumberFormat.getNumberInstance(Locale.US)
    format.minimumFractionDigits = decimal
    format.maximumFractionDigits = decimal

    val englishChars = "0123456789,."
    val persianChars = "۰۱۲۳۴۵۶۷۸۹٬٫"

    // Example: 1234.5 with decimal 2 formats to "1,234.50". Each digit, comma and dot is then
    // replaced by the character at the same index in persianChars.
    var result = format.format(number)
    for (i in 0 until (englishChars.length))
        result = result.replace(englishChars[i], persianChars[i])

    return result
}

/**
 * Null when the application info cannot be loaded, has no meta-data, or lacks this key.
 */
fun getAdMobAppId(context: Context): String? {
    val applicationInfo: ApplicationInfo =
        getApplicationInfo(context) ?: return null
    return applicationInfo.metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
}

fun getApplicationInfo(context: Context): ApplicationInfo? {
    return try {
        val packageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        applicationInfo
    } catch (e: PackageManager.NameNotFoundException) {
        AdiveryLogger.logErrorWithThrowable("failed to load application info", e)
        null
    }
}

/**
 * getJSONObject runs on every index before any launch is tried, so one non-object entry aborts the
 * whole list. Otherwise variants are tried in order, stopping at the first launch that reports
 * success.
 */
fun openLandingUrls(context: Context, config: String) {
    try {
        val variants = JSONArray(config)
        for (variant in (0 until variants.length()).map {
            variants.getJSONObject(it)
        }) {
            // Skip invalid configuration variants
            if (variant != null && IntentLauncher(variant).launchLandingUrl(context)) {
                return
            }
        }
    } catch (e: JSONException) {
        AdiveryLogger.logErrorWithThrowable(
            "Cannot open landing url with config",
            e
        )
    }
}

fun buildPlacementUrl(
    adiveryAdapter: AdiveryAdapter,
    placementId: String
): String {
    // Keeps the adapter's vastUrl and its existing query and appends placement_id, which the
    // builder URL-encodes.
    return Uri.parse(adiveryAdapter.vastUrl)
        .buildUpon()
        .appendQueryParameter("placement_id", placementId)
        .build().toString()
}

// Random offset within a tenth of the given bound in either direction
fun randomJitter(variation: Long) = Random.nextDouble(
    -(variation / 10).toDouble(),
    (variation / 10).toDouble()
)

/**
 * Draws the app icon into a 48dp square ARGB_8888 bitmap and returns it as in-memory PNG bytes.
 * The quality argument is ignored because PNG is lossless.
 */
fun getAppIconStream(application: Application): InputStream {
    val appIcon = application.applicationInfo.icon
    val image = application.resources.getDrawable(appIcon)
    val bitmap = Bitmap.createBitmap(
        dpToPx(48f, application).toInt(),
        dpToPx(48f,application).toInt(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    image.setBounds(0, 0, canvas.width, canvas.height)
    image.draw(canvas)
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
    val byteArray = stream.toByteArray()
    return ByteArrayInputStream(byteArray)
}

fun getLanguage(): String = Locale.getDefault().language

fun getTimeZoneId(): String = TimeZone.getDefault().id

/**
 * Same reflection check as hasDataCollector, applied to any class name; loading also runs the
 * class's static initializer.
 */
fun isClassAvailable(className: String): Boolean {
    return try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

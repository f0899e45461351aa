/*
 * Collects device details: carrier name, screen size and density, and a user agent string.
 * getUserAgent fills cachedUserAgent once on the main thread while the caller waits on a latch.
 * When that route leaves it empty, getUserAgent falls back to getHttpAgent, which reads the
 * http.agent system property.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.util.concurrent.CountDownLatch

object DeviceInfo {
    var userAgent: String? = ""
    var cachedUserAgent: String? = null
    val mainHandler = Handler(Looper.getMainLooper())

    fun getCarrierName(context: Context): String? {
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = telManager.networkOperatorName
        return if (TextUtils.isEmpty(carrierName)) null else carrierName
    }

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * On the main thread, runOnMainThread runs the block inline, so the latch is already at zero
     * when await runs and nothing waits. From any other thread, the caller blocks until the posted
     * block finishes. If the block throws, cachedUserAgent stays null and the next call tries
     * again.
     */
    fun getUserAgent(context: Context): String? {
        val latch = CountDownLatch(1)
        cachedUserAgent?.let {
            return it
        }

        runOnMainThread(Runnable {
            try {
                cachedUserAgent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) WebView(context).settings.userAgentString
                else WebSettings.getDefaultUserAgent(context)

            } catch (ignored: Throwable) {
            } finally {
                // This is in finally so that await returns even when creating the WebView throws.
                latch.countDown()
            }
        })

        try {
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return if (TextUtils.isEmpty(cachedUserAgent)) {
            getHttpAgent()
        } else cachedUserAgent
    }

    fun getHttpAgent(): String? {
        if (TextUtils.isEmpty(userAgent)) {
            try {
                // If the property is unset, userAgent stays empty and later calls read the
                // property again.
                userAgent = System.getProperty("http.agent", "")
            } catch (ignored: Throwable) {

            }
        }
        return userAgent
    }

    fun getScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return size
    }

    fun getScreenDensity(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.densityDpi
    }

}

/*
 * A WebView subclass set up to run injected JavaScript with most browser features turned off. The
 * constructor disables file-URL cross access, caching, storage, zoom, scrollbars and long-press,
 * and makes the background transparent. On KitKat and newer it also looks up evaluateJavascript by
 * reflection and stores it in a companion field that every instance shares. evaluate hands the
 * script to the main thread as an EvaluateTask. That task calls the stored method, or loadUrl on
 * older releases, and it logs a null script or any thrown exception instead of passing it on.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import java.lang.reflect.Method

@Suppress("unused")
open class JsWebView : WebView {

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    constructor(context: Context?) : super(context!!) {
        val settings = settings
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Each constructor overwrites the shared evaluateMethod. If the lookup fails it
                // stays null, and the !! in run() then throws; the catch there logs the error, so
                // the script is dropped without a crash.
                evaluateMethod = WebView::class.java.getMethod(
                    "evaluateJavascript",
                    String::class.java,
                    ValueCallback::class.java
                )
            } catch (e: NoSuchMethodException) {
                AdiveryLogger.logWtf("Method evaluateJavascript not found.", e)
                evaluateMethod = null
            }
        }
        settings.apply {
            @Suppress("DEPRECATION")
            setAppCacheEnabled(false)

            cacheMode = WebSettings.LOAD_NO_CACHE

            javaScriptEnabled = true
            databaseEnabled = false
            domStorageEnabled = false
            setGeolocationEnabled(false)

            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false

            loadWithOverviewMode = false
            textZoom = 100
            useWideViewPort = true

            builtInZoomControls = false
            setSupportZoom(false)
            displayZoomControls = false

            setRenderPriority(WebSettings.RenderPriority.NORMAL)
            setNeedInitialFocus(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mediaPlaybackRequiresUserGesture = false
            }
            setEnableSmoothTransition(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            javaScriptCanOpenWindowsAutomatically = false

            @Suppress("DEPRECATION")
            lightTouchEnabled = false

            @Suppress("DEPRECATION")
            pluginState = WebSettings.PluginState.OFF

            @Suppress("DEPRECATION")
            savePassword = false

            @Suppress("DEPRECATION")
            saveFormData = false

            setSupportMultipleWindows(false)
        }

        setHorizontalScrollBarEnabled(false)
        setVerticalScrollBarEnabled(false)
        // A scale of 0 tells WebView to use its default initial scale.
        setInitialScale(0)

        setBackgroundColor(Color.TRANSPARENT)
        background = ColorDrawable(Color.TRANSPARENT)
        setBackgroundResource(0)

        // Returning true consumes the long press, so no selection or context menu is started.
        setOnLongClickListener { true }
        isLongClickable = false
        isHapticFeedbackEnabled = false
    }

    fun evaluate(data: String?) {
        runOnMainThread(EvaluateTask(data, this))
    }

    /**
     * Runs on the main thread, as WebView requires, and carries the script and the view it
     * targets.
     */
    inner class EvaluateTask internal constructor(
        private val script: String?,
        private val webView: WebView
    ) : Runnable {

        override fun run() {
            if (script == null) {
                AdiveryLogger.logError("Could not process JavaScript, the string is null.")
                return
            }
            try {
                AdiveryLogger.logDebug(String.format("Invoking JavaScript: %s", script))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The null ValueCallback means any value the script returns is discarded.
                    evaluateMethod!!.invoke(webView, script, null)
                } else {
                    loadUrl(script)
                }
            } catch (e: Exception) {
                AdiveryLogger.logErrorWithThrowable("Error while processing JavaScript string.", e)
            }

        }

    }

    companion object {

        /**
         * Holds the evaluateJavascript method for all instances, since it belongs to WebView
         * itself and not to one view.
         */
        private var evaluateMethod: Method? = null
    }
}

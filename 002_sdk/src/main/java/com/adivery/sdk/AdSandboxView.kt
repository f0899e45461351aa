/*
 * Hosts an ad bundle in a WebView and connects it to native code through a bridge named
 * "Environment". The page reads config and media through the bridge and reports init, click,
 * reward and close events, which are forwarded to the ad's callback and the close listener.
 * Requests are first offered to assetLoader so it can serve the app icon from a stream.
 * Sandbox.onViewShown is invoked once the page has initialized and the visibility tracker reports
 * the view shown, whichever of the two happens last.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.InputStream
import org.json.JSONException
import com.adivery.sdk.ViewVisibilityTracker.VisibilityListener

/**
 * appName and iconStream are written into the ad's config and media before the bundle loads, so
 * the page sees them on its first read.
 */
@SuppressLint("ViewConstructor")
class AdSandboxView @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface") constructor(
    context: Context,
    private val adObject: AdObject<*>,
    private val closeListener: SandboxCloseListener?,
    appName: String?,
    iconStream: InputStream?
) : JsWebView(context), VisibilityListener {

    private val callback: AdiveryCallback? = adObject.callback
    /**
     * This fixed URL goes into media as "app_icon" and is registered with assetLoader, so requests
     * for it are answered from the icon stream.
     */
    private val appIconUrl = "https://cdn.adsdk.example/media/app.jpg"
    /**
     * The initialized and viewVisible flags form a two-sided handshake. Whichever of
     * onAdInitialized and onShown runs second triggers onViewShown.
     */
    private var initialized = false
    private var viewVisible = false
    /**
     * Set by the page and reported to RewardedCallback.onDismissed when the ad closes.
     */
    private var rewarded = false
    private var closed = false
    private val trackers = EventSender()
    var assetLoader = AppIconResolver()
    private val jsBridge = JsBridge()

    interface SandboxCloseListener {
        fun onFinished()
    }

    /**
     * Without a close listener, app name or icon, a close only notifies the callback.
     */
    constructor(context: Context, adObject: AdObject<*>) :
        this(context, adObject, null, null, null)

    /**
     * The config and media edits come before loadUrl at the end of init, so the bridge getters
     * return the edited JSON. A JSONException while adding app_name is ignored.
     */
    init {
        if (!appName.isNullOrEmpty()) {
            try {
                adObject.config.put("app_name", appName)
            } catch (e: JSONException) {
            }
        }

        if (iconStream != null) {
            setAppIconRes(iconStream)
        }

        webChromeClient = ConsoleChromeClient()

        this.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView, errorCode: Int, description: String,
                failingUrl: String
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                AdiveryLogger.logInfo("Failed to load Url in WebView: $description, Url: $failingUrl")
            }

            // assetLoader returns null for URLs it does not serve, and those fall through to
            // normal loading.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.resolveUri(request.url)
                ?: super.shouldInterceptRequest(view, request)

            @Deprecated("Deprecated in Java")
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? =
                assetLoader.openResource(url)
                    ?: super.shouldInterceptRequest(view, url)


            // Forwards to the older overload, so both error paths log the same way.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) = onReceivedError(
                view,
                error.errorCode,
                error.description.toString(),
                request.url.toString()
            )


            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            // Below O, returning false leaves the crash unhandled. On newer versions, returning
            // true keeps the app process alive after the renderer is gone.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false
                }
                super.onRenderProcessGone(view, detail)
                val didCrash = detail?.didCrash() ?: false
                AdiveryLogger.logError("webView crash $didCrash")
                // The callback, removal and listener run only when the view still has a ViewGroup
                // parent. Otherwise the crash is only logged.
                if (view != null && view.parent is ViewGroup) {
                    callback?.onAdShowFailed("Internal error")
                    (view.parent as ViewGroup).removeView(view)
                    view.destroy()
                    closeListener?.onFinished()
                }
                return true
            }
        }

        // Registered before loadUrl so page scripts can reach window.Environment from the start.
        addJavascriptInterface(jsBridge, "Environment")
        loadUrl(adObject.bundleUrl)
    }

    /**
     * Its methods are called by page JavaScript on the WebView's JavaScript thread, not on the
     * main thread.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun getConfig(): String = adObject.config.toString()

        @JavascriptInterface
        fun getMedia(): String = adObject.media.toString()

        @JavascriptInterface
        fun openUrl(url: String?) {
            openUrl(context, url)
        }

        @JavascriptInterface
        fun openLandingUrl() {
            adObject.landingUrl.launchLandingUrl(context);
        }

        @JavascriptInterface
        fun launchAndroidIntent(config: String) {
            openLandingUrls(context, config)
        }

        @JavascriptInterface
        fun callTrackers(urls: Array<String>) {
            // Each URL is handed to trackers.resend in the order given.
            for (url in urls) {
                trackers.resend(url)
            }
        }

        @JavascriptInterface
        fun onAdInitialized() {
            initialized = true
            // If the tracker already reported the view visible, the pending onShown step is run
            // now.
            if (viewVisible) {
                onShown()
            }
        }

        @JavascriptInterface
        fun onAdClicked() {
            callback?.onAdClicked()
        }

        /**
         * Forwarded only when the callback is a DefaultAdiveryCallback. Otherwise it is dropped.
         */
        @JavascriptInterface
        fun onAdShown() {
            (callback as? DefaultAdiveryCallback)?.onAdShown()
        }

        @JavascriptInterface
        fun onAdRewarded() {
            rewarded = true
        }

        /**
         * Interstitial callbacks get onAdClosed, and rewarded ones get onDismissed with the reward
         * flag. The listener is notified only in those branches, so other callback types get
         * neither call.
         */
        @JavascriptInterface
        fun onAdClosed() {
            closed = true
            if (callback is InterstitialCallback) {
                callback.onAdClosed()
                closeListener?.onFinished()
            } else if (callback is RewardedCallback) {
                callback.onDismissed(rewarded)
                closeListener?.onFinished()
            } else if (callback is InterstitialCallback) {
                callback.onAdClosed()
                closeListener?.onFinished()
            }
        }
    }

    private class ConsoleChromeClient : WebChromeClient() {
        override fun getDefaultVideoPoster(): Bitmap? {
            // A 1x1 bitmap is returned as the video poster in place of the default one.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Only ERROR-level console messages are logged, with their line number.
            if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                AdiveryLogger.logError("${consoleMessage.lineNumber()}: ${consoleMessage.message()}")
            }
            return super.onConsoleMessage(consoleMessage)
        }

        @Deprecated("Deprecated in Java")
        override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
            // Reduces sourceID to its file name for the log line. It falls back to the raw
            // sourceID if that fails.
            var fileName: String? = null
            try {
                val sourceFile = File(sourceID)
                fileName = sourceFile.name
            } catch (e: Exception) {
                AdiveryLogger.logErrorWithThrowable("Could not handle sourceId", e)
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                AdiveryLogger.logDebug("JavaScript (sourceId=${fileName ?: sourceID}, line=$lineNumber): $message")
            }
        }

    }

    /**
     * For example, ("Sandbox", "onViewShown") evaluates
     * "javascript:window.Sandbox.onViewShown();".
     */
    fun invokeScript(name: String, method: String) {
        evaluate("javascript:window.$name.$method();")
    }

    /**
     * The stream is registered with assetLoader even when adding the URL to media fails.
     */
    fun setAppIconRes(inputStream: InputStream) {
        try {
            adObject.media.put("app_icon", appIconUrl)
        } catch (e: JSONException) {
            AdiveryLogger.logDebug("AdSandbox: failed to send app_icon to web-view")
        }
        assetLoader.setAppIcon(appIconUrl, inputStream)
    }

    fun notifyBackPressed() {
        invokeScript("Sandbox", "onBackPressed")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tracking starts only while no shown event has arrived yet.
        if (!viewVisible) {
            ViewVisibilityTracker.track(this, 1000, 0.9f, this)
        }
    }

    /**
     * Stops tracking whenever the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ViewVisibilityTracker.untrack(this)
    }

    /**
     * Called by the visibility tracker. The page is notified only after it has initialized, and
     * otherwise onAdInitialized does it later.
     */
    override fun onShown() {
        viewVisible = true
        if (initialized) {
            invokeScript("Sandbox", "onViewShown")
        }
    }

    /**
     * Tracking stops after the impression, so the view is not tracked further.
     */
    override fun onImpression() {
        ViewVisibilityTracker.untrack(this)
    }
}

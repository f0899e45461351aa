/*
 * Shows an ad view full screen over an activity in a separate window. attachOverlay must run
 * first: it inflates the overlay, puts the ad view in its container and watches for window
 * attachment. addOverlayToWindow then pushes the container below the cutout or status bar and adds
 * the overlay through the activity's WindowManager, and onClick removes it on the main thread. The
 * shared attached flag stops a second add.
 */
package com.adivery.sdk

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

class AppOpenOverlay(private val activity: Activity, private val adView: View) : View.OnClickListener {

    private class CutoutInsets {
        var top = 0
        var left = 0
        var right = 0
        var bottom = 0
    }

    private var overlayView: View? = null
    private var attached = false

    fun attachOverlay() {
        val inflater = LayoutInflater.from(activity)
        val layoutRes = R.layout.adivery_app_open_layout
        val decorView = activity.window.peekDecorView()
        // The decor view is passed only so the layout's root parameters are resolved; attachToRoot
        // is false, so nothing joins the activity's hierarchy here.
        overlayView = inflater.inflate(layoutRes, decorView as ViewGroup, false)
        overlayView!!.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Set once the overlay reaches a window; addOverlayToWindow checks it so the same view
            // is not added again.
            override fun onViewAttachedToWindow(v: View) {
                attached = true
            }

            override fun onViewDetachedFromWindow(v: View) {
                // not required
            }
        })
        val adContainer = overlayView!!.findViewById<FrameLayout>(R.id.adivery_ad_layout)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The ad view fills the ad container, whose top margin addOverlayToWindow sets later.
        adView.layoutParams = layoutParams
        adContainer.addView(adView)
    }

    fun addOverlayToWindow(activity: Activity) {
        // Returns early when attachOverlay has not run or the overlay is already attached to a
        // window.
        val overlayView = overlayView ?: return
        if (attached) {
            return
        }
        val adContainer = overlayView.findViewById<FrameLayout>(R.id.adivery_ad_layout)
        val insets = getCutoutInsets(activity)
        val lp = adContainer.layoutParams as FrameLayout.LayoutParams
        if (insets != null) {
            AdiveryLogger.logDebug("top insets ${insets.top}")
        }
        // The top margin is the cutout's top inset, or the status bar height when no cutout insets
        // were found. For example, a 24dp status bar at density 3 gives a 72px margin.
        val statusHeight = if (insets != null) insets.top else getStatusBarHeight()
        lp.setMargins(0, statusHeight, 0, 0)
        adContainer.layoutParams = lp
        val windowManager = activity.windowManager
        val windowParams = WindowManager.LayoutParams()
        windowParams.gravity = Gravity.BOTTOM
        windowParams.x = 0
        windowParams.y = 0
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // FLAG_LAYOUT_IN_SCREEN lets the full-screen window start under the status bar, which is
        // why the container needs the top margin; the screen stays on while it shows.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        windowParams.format = PixelFormat.TRANSLUCENT
        windowParams.windowAnimations = 0
        try {
            // Removing first clears any earlier add; when the view is not in the window manager
            // the call throws and the error is ignored.
            windowManager.removeViewImmediate(this.overlayView)
        } catch (ignored: Throwable) {
        }
        windowManager.addView(this.overlayView, windowParams)
    }

    override fun onClick(v: View?) {
        runOnMainThread {
            removeOverlay()
        }
    }

    private fun removeOverlay() {
        activity.windowManager.removeViewImmediate(overlayView)
    }

    private fun getCutoutInsets(activity: Activity): CutoutInsets? {
        val insets = CutoutInsets()
        // Returns null below P, and also on P itself because cutout is only read from Q on; a null
        // result makes the caller fall back to the status bar height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null
        }
        val windowManager = activity.windowManager
        if (windowManager == null) {
            AdiveryLogger.logDebug("window is null")
            return null
        }
        val display = windowManager.defaultDisplay
        if (display == null) {
            AdiveryLogger.logDebug("insets are null")
            return null
        }
        var displayCutout: DisplayCutout? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            displayCutout = display.cutout
        }
        if (displayCutout == null) {
            AdiveryLogger.logDebug("display cutout is null")
            return null
        }
        insets.top = displayCutout.safeInsetTop
        insets.left = displayCutout.safeInsetLeft
        insets.bottom = displayCutout.safeInsetBottom
        insets.right = displayCutout.safeInsetRight
        return insets
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId =
            activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the platform has no such dimen, leaving the height 0.
        if (resourceId > 0) {
            result = activity.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
}

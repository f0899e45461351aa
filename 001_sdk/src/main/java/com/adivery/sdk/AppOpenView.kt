/*
 * Displays an app-open ad view as a full-screen overlay window above an Activity. inflateOverlay
 * must run first: it inflates the overlay layout and puts the ad view inside its ad container.
 * attachToWindow then sets the container's top margin and adds the overlay to the Activity's
 * window manager, and onClick removes it again. The attached flag, set by an attach listener,
 * keeps attachToWindow from adding the overlay twice.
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

class AppOpenView(private val activity: Activity, private val adView: View) : View.OnClickListener
{
    private var overlay: View? = null

    override fun onClick(v: View?)
    {
        AdUtils.runOnMainThread(Runnable {
            activity.windowManager.removeViewImmediate(
                overlay
            )
        })
    }

    fun inflateOverlay()
    {
        val inflater = LayoutInflater.from(activity)
        // Inflating against the decor view with attachToRoot false gives the root layout params
        // from that parent without adding it there.
        val ad = inflater.inflate(R.layout.adivery_app_open_layout,
            activity.window.peekDecorView() as ViewGroup,
            false)

        overlay = ad
        overlay!!.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(v: View) {
                attached = true
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })

        val layout = overlay!!.findViewById<FrameLayout>(R.id.adivery_ad_layout)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        adView.layoutParams = params
        layout.addView(adView)
    }

    // Set only on attach and never reset on detach, so once the overlay has been shown,
    // attachToWindow stays a no-op for this instance.
    private var attached = false

    fun attachToWindow(activity: Activity)
    {
        // Does nothing before inflateOverlay or once the overlay has been attached.
        if(overlay == null || attached) {return}

        val layout = overlay!!.findViewById<FrameLayout>(R.id.adivery_ad_layout)

        val insets = computeInsets(activity)
        val params = layout.layoutParams as FrameLayout.LayoutParams
        // With cutout insets the container keeps a zero top margin; without them it is pushed down
        // by the status bar height, for example 63 px when that dimension resolves to 63.
        val top = if (insets != null)
        {
            AdLogger.debug("top insets " + insets.top)
            0
        }
        else
            statusBarHeight()

        params.setMargins(0, top, 0, 0)
        layout.layoutParams = params
        val windowManager = activity.windowManager

        val windowParams = WindowManager.LayoutParams().apply {
            gravity = Gravity.BOTTOM
            x = 0
            y = 0
            height = WindowManager.LayoutParams.MATCH_PARENT
            width = WindowManager.LayoutParams.MATCH_PARENT
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            format = PixelFormat.TRANSLUCENT
            windowAnimations = 0
        }

        // Removes any earlier copy of the overlay before adding it; the exception thrown when it
        // is not in the window is ignored.
        try {
            windowManager.removeViewImmediate(overlay)
        } catch (ignored: Throwable) {
        }

        windowManager.addView(overlay, windowParams)
    }

    internal class Insets {
        var top = 0
        var left = 0
        var bottom = 0
        var right = 0
    }

    private fun computeInsets(activity: Activity): Insets? {
        val insets = Insets()
        // Returns null below API 28, and also on API 28 itself, because the cutout is read only
        // from API 29 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // display cutout unsupported in old devices
            return null
        }
        val windowManager = activity.windowManager
        if (windowManager == null) {
            AdLogger.debug("window is null")
            return null
        }
        val display = windowManager.defaultDisplay
        if (display == null) {
            AdLogger.debug("insets are null")
            return null
        }
        var cutout: DisplayCutout? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cutout = display.cutout
        }
        if (cutout == null) {
            // display cutout is null
            AdLogger.debug("display cutout is null")
            return null
        }

        // All four safe insets are copied, but attachToWindow only logs top.
        insets.top = cutout.safeInsetTop
        insets.left = cutout.safeInsetLeft
        insets.bottom = cutout.safeInsetBottom
        insets.right = cutout.safeInsetRight
        return insets
    }

    private fun statusBarHeight(): Int {
        var result = 0
        // getIdentifier returns 0 when the resource is missing, which leaves the height at 0.
        val resourceId =
            activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = activity.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
}

/*
 * Watches views for on-screen visibility and reports two events through VisibilityListener.
 * onShown fires the first time a view passes isViewVisible at the given percent, and onImpression
 * fires once it has stayed visible for the required time. track replaces any earlier watcher for
 * the same view. Each watcher hooks the view's pre-draw and detach callbacks and holds the view
 * only through a weak reference. A visible check starts a delayed timer. When the timer fires, the
 * view detaches or the view is collected, detach decides on the impression, removes the listeners
 * and drops the watcher from the shared list under its lock.
 */
package com.adivery.sdk

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

object ViewVisibilityTracker {

    interface VisibilityListener {
        fun onShown()
        fun onImpression()
    }

    private class VisibilityWatcher(
        view: View,
        private val requiredTimeMs: Long,
        private val visibilityPercent: Float,
        private val callback: VisibilityListener
    ) {
        val viewRef = WeakReference(view)
        private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
        private var attachListener: View.OnAttachStateChangeListener? = null
        private var visibleSince = 0L
        private var shownNotified = false
        private var impressed = false
        /**
         * The impression is decided in detach. For example, with requiredTimeMs 1000, a view
         * visible from t=0 reaches t=1000 when the timer fires, so elapsed is 1000 ≥ 1000 and
         * onImpression is called.
         */
        private val timeoutTask = Runnable { detach() }
        private var timerRunning = false

        fun attach() {
            // If the view has been garbage-collected, tracking ends at once.
            val v = viewRef.get() ?: return detach()

            if (preDrawListener == null) {
                preDrawListener = ViewTreeObserver.OnPreDrawListener {
                    checkVisibility()
                    true
                }
            }

            if (attachListener == null) {
                attachListener = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    override fun onViewDetachedFromWindow(v: View) {
                        detach()
                    }
                }
            }

            v.addOnAttachStateChangeListener(attachListener)
            v.viewTreeObserver.addOnPreDrawListener(preDrawListener)
            checkVisibility()
        }

        fun checkVisibility() {
            val v = viewRef.get() ?: return detach()

            if (isViewVisible(v, visibilityPercent)) {
                if (!shownNotified) {
                    callback.onShown()
                    shownNotified = true
                }
                // The timer starts only once per visible stretch and never after an impression.
                if (!timerRunning && !impressed) {
                    visibleSince = System.currentTimeMillis()
                    postDelayed(timeoutTask, requiredTimeMs)
                    timerRunning = true
                }
            } else if (!impressed) {
                // Leaving view before the impression cancels the timer and clears visibleSince.
                // The next visible check then restarts the full wait.
                cancelCallback(timeoutTask)
                timerRunning = false
                visibleSince = 0L
            }
        }

        fun detach() {
            val v = viewRef.get()
            if (v != null) {
                // Report the impression once the view stayed visible long enough
                if (shownNotified && !impressed && requiredTimeMs > -1L && visibleSince > 0L) {
                    val elapsed = System.currentTimeMillis() - visibleSince
                    if (elapsed >= requiredTimeMs) {
                        impressed = true
                        callback.onImpression()
                    }
                }
                v.removeOnAttachStateChangeListener(attachListener)
                v.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }
            cancelCallback(timeoutTask)
            // Java monitors are reentrant, so this works even when detach runs inside track's or
            // untrack's synchronized block.
            synchronized(watchers) { watchers.remove(this) }
        }
    }

    private val watchers = arrayListOf<VisibilityWatcher>()

    fun track(view: View, requiredOnScreenTimeMs: Long, visibilityPercent: Float, callback: VisibilityListener) {
        synchronized(watchers) {
            // Any earlier watcher for this view is detached, so each view has at most one watcher.
            untrack(view)
            val watcher = VisibilityWatcher(view, requiredOnScreenTimeMs, visibilityPercent, callback)
            watchers.add(watcher)
            watcher.attach()
        }
    }

    fun untrack(view: View) {
        synchronized(watchers) {
            for (watcher in watchers) {
                // Views are matched by identity, not equals.
                if (watcher.viewRef.get() !== view) continue
                watcher.detach()
                watchers.remove(watcher)
                break
            }
        }
    }
}

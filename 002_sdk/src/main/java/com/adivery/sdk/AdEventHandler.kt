/*
 * Callback contract for ad show, hide, pause, resume, destroy and refresh events.
 */
package com.adivery.sdk

abstract class AdEventHandler {
    abstract fun onShow()
    abstract fun onHide()
    abstract fun onPause()
    abstract fun onResume()
    abstract fun onDestroy()
    abstract fun onRefresh()
}

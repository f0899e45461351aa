/*
 * Wraps an ad-loading task. load stores the listener, marks the handle running and runs the task
 * with the handle itself, and the task reports back through notifySuccess or notifyFailure. Only
 * failure clears the running flag.
 */
package com.adivery.sdk

class AdLoaderHandle(private val adLoaderTask: (AdLoaderHandle) -> Unit) {
    var listener: AdLoadListener? = null
    private var running: Boolean = false

    val isRunning: Boolean get() = running

    fun notifySuccess() {
        listener?.onSuccess()
    }

    fun notifyFailure(reason: String) {
        running = false
        listener?.onFailure(reason)
    }

    fun load(listener: AdLoadListener) {
        this.listener = listener
        running = true
        adLoaderTask(this)
    }

    interface AdLoadListener {
        fun onSuccess()
        fun onFailure(reason: String)
    }

}

package com.adivery.sdk

/**
 * running becomes true on load and false only on notifyFailure; notifySuccess leaves it true.
 */
class AdLoaderHandle(private val adLoaderTask: (AdLoaderHandle) -> Unit) {
    var callbacks: AdLoadListener? = null
    private var running: Boolean = false

    val isRunning: Boolean get() = running

    fun notifySuccess() {
        callbacks?.onSuccess()
    }

    fun notifyFailure(reason: String) {
        running = false
        callbacks?.onFailure(reason)
    }

    fun load(callbacks: AdLoadListener) {
        // The listener is stored before the task runs, so notifications sent synchronously from
        // inside the task still reach it.
        this.callbacks = callbacks
        running = true
        adLoaderTask(this)
    }

    interface AdLoadListener {
        fun onSuccess()
        fun onFailure(reason: String)
    }

}

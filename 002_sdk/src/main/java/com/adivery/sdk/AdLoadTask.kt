package com.adivery.sdk

/**
 * The loader lambda gets the task, so it can call notifySuccess or notifyFailure.
 */
class AdLoadTask(private val adLoaderTask: (AdLoadTask) -> Unit) {

    interface Callbacks {
        fun onSuccess()
        fun onFailure(reason: String)
    }

    private var callbacks: Callbacks? = null
    var isActive: Boolean = false
        private set

    fun notifySuccess() {
        callbacks?.onSuccess()
    }

    fun notifyFailure(reason: String) {
        isActive = false
        callbacks?.onFailure(reason)
    }

    fun start(callbacks: Callbacks) {
        this.callbacks = callbacks
        // isActive turns true as soon as start runs, before any result. Only a failure clears it.
        isActive = true
        adLoaderTask(this)
    }

}

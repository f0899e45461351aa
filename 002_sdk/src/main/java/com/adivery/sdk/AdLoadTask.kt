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
    var isLoaded: Boolean = false
        private set

    fun notifySuccess() {
        callbacks?.onSuccess()
    }

    fun notifyFailure(reason: String) {
        isLoaded = false
        callbacks?.onFailure(reason)
    }

    fun start(callbacks: Callbacks) {
        this.callbacks = callbacks
        // isLoaded turns true as soon as start runs, before any result. Only a failure clears it.
        isLoaded = true
        adLoaderTask(this)
    }

}

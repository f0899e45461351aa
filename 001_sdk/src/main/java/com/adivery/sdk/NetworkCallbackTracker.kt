/*
 * Merges banner callbacks from several networks racing for one slot into one delegate. Each
 * createTracker call registers a wrapper in order. A load is forwarded only if no network has
 * loaded yet or this network was registered ahead of the first loaded one. A failure is forwarded
 * only once every tracker has failed.
 */
package com.adivery.sdk

import android.view.View

class NetworkCallbackTracker
{
    val trackers = ArrayList<TrackedCallback>()

    fun createTracker(callback: BannerAdCallback, key: String): BannerAdCallback
    {
        val tracker = TrackedCallback(callback, key)
        trackers.add(tracker)
        return tracker
    }

    inner class TrackedCallback(private val delegate: BannerAdCallback, val network: String) : BannerAdCallback()
    {
        var loaded = false
        var failed = false

        // true when this network was registered before loadedNetwork
        fun precedesNetwork(loadedNetwork: String) : Boolean
        {
            for (tracker in this@NetworkCallbackTracker.trackers)
            {
                if (tracker.network == this.network)
                {
                    return true
                }
                else if (tracker.network == loadedNetwork)
                {
                    return false
                }
            }
            return false
        }

        override fun onAdViewLoaded(adView: View)
        {
            // Example with trackers A, B, C: B loads first and is forwarded; A loads next,
            // precedes B and is forwarded too; C then loads, finds A as the first loaded, and is
            // dropped.
            val loadedNetwork = this@NetworkCallbackTracker.trackers.
                                    firstOrNull { it.loaded }?.
                                    network
            loaded = true
            if (loadedNetwork == null)
            {
                delegate.onAdViewLoaded(adView)
                return
            }

            if (this.precedesNetwork(loadedNetwork))
            {
                delegate.onAdViewLoaded(adView)
            }
        }

        override fun onAdClicked()
        {
            return delegate.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String)
        {
            failed = true
            // Load and show failures share one flag, and the delegate hears only the last
            // failure's reason.
            var allFailed = true
            this@NetworkCallbackTracker.trackers.forEach {
                allFailed = allFailed && it.failed
            }
            if (allFailed)
            {
                delegate.onAdLoadFailed(reason)
            }
        }

        override fun onAdShowFailed(reason: String)
        {
            failed = true
            var allFailed = true
            this@NetworkCallbackTracker.trackers.forEach {
                allFailed = allFailed && it.failed
            }
            if (allFailed)
            {
                delegate.onAdShowFailed(reason)
            }
        }
    }
}

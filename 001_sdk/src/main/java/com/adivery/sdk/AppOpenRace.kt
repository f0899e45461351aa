/*
 * Runs the network race for app-open placements, loading each network's ad as an app-open object
 * and showing it through the Activity when possible.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

class AppOpenRace(adivery: AdiverySdk):
    AdRace<AppOpenCallback, Activity>(adivery)
{
    override fun loadNetworkAd(context: Context, placementId: String, adNetwork: NetworkConfig,
                               networkAdapter: NetworkAdapter,
                               callback: AppOpenCallback
    ) {
        networkAdapter.requestAd(context, placementId, "APP_OPEN", adNetwork,
            callback, {
                networkAdapter.createOpenApp()
            }) { showContext ->
            val stream = networkAdapter.findPlacement(placementId)?.stream
            val fetchedObject = stream?.fetchedObject
            // An ActivityAd gets the Activity through onActivity; any other object, or a
            // non-Activity context, falls back to show().
            if (showContext is Activity && fetchedObject is ActivityAd)
            {
                fetchedObject.onActivity(showContext)
            }
            else
            {
                fetchedObject?.show()
            }

            // Clears the shown object from the placement stream so the same ad is not shown from
            // it again.
            networkAdapter.findPlacement(placementId)?.stream?.fetchedObject = null
        }
    }

    /**
     * Unlike show, does nothing when no ad is ready instead of reporting a failure.
     */
    fun showAppOpen(activity: Activity) {
        if (objectStream.isAvailable())
        {
            objectStream.show(activity)
        }

    }
}

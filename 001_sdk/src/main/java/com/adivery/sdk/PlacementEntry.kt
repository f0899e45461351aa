/*
 * Links an Adivery placement id, the network's placement id and its config to the stream that
 * preloads its ads.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

class PlacementEntry<S>(
    val placementId: String,
    val networkPlacement: String,
    val network: NetworkConfig,
    val stream: AdPreloader<S, Context>
)

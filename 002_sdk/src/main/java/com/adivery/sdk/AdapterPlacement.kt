/*
 * Holds one placement's network mapping together with the ad load controller serving it.
 */
package com.adivery.sdk

import android.content.Context

class AdapterPlacement<S>(
    val placementId: String,
    val networkPlacement: String,
    val network: AdNetworks.Network,
    val stream: AdLoadController<S, Context>
)

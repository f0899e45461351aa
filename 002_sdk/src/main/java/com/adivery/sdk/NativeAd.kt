/*
 * Base class for native ads that can list themselves together with any bundled extra ads.
 */
package com.adivery.sdk

import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import com.adivery.sdk.networks.admob.AdMobNativeAd

open class NativeAd {
    /**
     * Built anew on each read: an AdiveryNativeAd gives itself followed by extraAds, an
     * AdMobNativeAd gives only itself, and any other subtype gives an empty list.
     */
    val allAds: ArrayList<NativeAd>
        get() =
            when (this) {
                is AdiveryNativeAd -> {
                    val allAds = arrayListOf<NativeAd>(this)
                    allAds.addAll(extraAds)
                    allAds
                }
                is AdMobNativeAd -> {
                    arrayListOf(
                            this
                    )
                }
                else -> {
                    arrayListOf()
                }
            }

}

/*
 * Wraps a Google Mobile Ads native ad as the SDK's NativeAd, reading its headline, body,
 * advertiser, call to action, icon and first image into fields during construction. The getters
 * return those fields, only the image can be replaced later through setImage, and subclasses must
 * supply recordImpression.
 */
package com.adivery.sdk.networks.admob

import android.graphics.drawable.Drawable
import com.adivery.sdk.NativeAd

abstract class AdMobNativeAd(val nativeAd: com.google.android.gms.ads.nativead.NativeAd) : NativeAd() {

    private val headline: String? = nativeAd.headline
    private val description: String? = nativeAd.body
    private val advertiser: String? = nativeAd.advertiser
    private val callToAction: String? = nativeAd.callToAction
    /**
     * Null when the ad has no icon.
     */
    private val icon: Drawable? = nativeAd.icon?.drawable
    /**
     * Stays null when the ad lists no images.
     */
    private var image: Drawable? = null

    init {
        // Only the first image of the ad is used
        val images = nativeAd.images
        if (images.size > 0) {
            image = images[0].drawable
        }
    }


    fun getHeadline(): String? {
        return headline
    }

    fun getDescription(): String? {
        return description
    }

    fun getAdvertiser(): String? {
        return advertiser
    }

    fun getCallToAction(): String? {
        return callToAction
    }

    fun getIcon(): Drawable? {
        return icon
    }

    fun getImage(): Drawable? {
        return image
    }

    /**
     * Overwrites the image chosen in init, and passing null clears it.
     */
    fun setImage(image: Drawable?) {
        this.image = image
    }

    abstract fun recordImpression()

}

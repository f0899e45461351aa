/*
 * Reacts to visibility events for an AdMob native ad view: it records the impression when shown,
 * then stops tracking the view.
 */
package com.adivery.sdk

import com.adivery.sdk.networks.admob.AdMobNativeAd

class AdMobViewListener(
    private val ad: AdMobNativeAd,
    private val view: AdiveryNativeAdViewBase
) :
    ViewVisibilityTracker.VisibilityListener {

    override fun onShown() {
        ad.recordImpression()
    }

    override fun onImpression() {
        ViewVisibilityTracker.untrack(view)
    }
}

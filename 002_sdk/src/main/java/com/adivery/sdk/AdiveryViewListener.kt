/*
 * Reacts to visibility events for an Adivery native ad view: it records the impression when shown,
 * then stops tracking the view.
 */
package com.adivery.sdk

import com.adivery.sdk.networks.adivery.AdiveryNativeAd

class AdiveryViewListener(
    private val ad: AdiveryNativeAd,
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

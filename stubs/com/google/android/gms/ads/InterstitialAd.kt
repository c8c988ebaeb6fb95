// Stand-in for the Google Mobile Ads SDK's interstitial: a load fills at once, and show() opens
// the ad and closes it; a shown ad must be loaded again.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    /**
     * Never true here, unlike the SDK.
     */
    val isLoading = false

    fun loadAd(request: AdRequest) {
        MobileAds.requests += request
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}

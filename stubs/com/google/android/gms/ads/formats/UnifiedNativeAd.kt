// Stand-in for the Google Mobile Ads SDK's native ad: a blank one.
package com.google.android.gms.ads.formats

class UnifiedNativeAd {
    fun destroy() = Unit

    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }
}

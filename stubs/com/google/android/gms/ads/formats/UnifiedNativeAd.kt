// Stand-in for the Google Mobile Ads SDK's native ad: a blank one.
package com.google.android.gms.ads.formats

class UnifiedNativeAd {
    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }
}

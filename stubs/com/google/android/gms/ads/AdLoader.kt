// Stand-in for the Google Mobile Ads SDK's native ad loader: a batch fills at once, one blank ad
// after another, and it is loading until the last one has arrived.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(
    private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?
) {
    var isLoading = false
        private set

    fun loadAds(request: AdRequest, count: Int) {
        MobileAds.requests += request
        for (i in 1..count) {
            isLoading = i < count
            listener?.onUnifiedNativeAdLoaded(UnifiedNativeAd())
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) =
            apply { this.listener = listener }

        // Loads never fail here, so no ad event has to be reported.
        fun withAdListener(listener: AdListener) = this

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(listener)
    }
}

// Stand-in for the Google Mobile Ads SDK's native ad options: the defaults.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

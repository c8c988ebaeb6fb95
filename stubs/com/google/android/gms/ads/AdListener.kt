// Stand-in for the Google Mobile Ads SDK's ad events.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() = Unit
    open fun onAdOpened() = Unit
    open fun onAdClosed() = Unit
    open fun onAdFailedToLoad(errorCode: Int) = Unit
}

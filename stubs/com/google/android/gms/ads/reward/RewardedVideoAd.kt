// Stand-in for the Google Mobile Ads SDK's rewarded video: a load fills at once, and show() plays
// the ad to its end, rewards, then closes it; a shown ad must be loaded again.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

class RewardedVideoAd internal constructor() {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    /**
     * The unit id is ignored here; any id fills.
     */
    fun loadAd(adUnitId: String, request: AdRequest) {
        MobileAds.requests += request
        isLoaded = true
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        rewardedVideoAdListener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(RewardItem())
            onRewardedVideoAdClosed()
        }
    }

    fun pause(context: Context) = Unit

    fun resume(context: Context) = Unit

    // Lets go of the activity's listener; the ad must be loaded again.
    fun destroy(context: Context) {
        rewardedVideoAdListener = null
        isLoaded = false
    }
}

// Stand-in for the Google Mobile Ads SDK, whose ads only Google's ad servers fill: every load here
// fills at once with a blank ad, and each request is kept in `requests` as a server would receive it.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    val requests = mutableListOf<AdRequest>()
    private val rewardedVideoAd by lazy { RewardedVideoAd() }

    @JvmStatic
    fun initialize(context: Context) = Unit

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context) = rewardedVideoAd
}

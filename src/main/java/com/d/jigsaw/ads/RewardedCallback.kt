package com.d.jigsaw.ads

/**
 * Events passed on from RewardedAdManager to the screen offering the reward.
 */
interface RewardedCallback{
    /**
     * will run only if the ad has been watched till the end and rewarded
     */
    fun onRewarded()

    fun onRewardedReadyToShow()

    fun onRewardedFailedToLoad()

}

/*
 * Manages a rewarded video ad for an activity: it starts loading on construction, shows when
 * loaded, and reloads after every close. A reward granted during playback is only recorded, then
 * reported to the callback when the video closes. The host activity must forward its pause, resume
 * and destroy calls to the onActivity methods.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class RewardedAdManager(private val activity: AppCompatActivity, private val callback: RewardedCallback) : RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd
    private var isRewarded = false

    init {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
        rewardedVideoAd.rewardedVideoAdListener = this
        loadRewardedVideoAd()
    }

    fun isRewardedReady() = rewardedVideoAd.isLoaded

    private fun loadRewardedVideoAd() {
        val adRequest = AdRequest.Builder()

        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        rewardedVideoAd.loadAd(activity.getString(R.string.admob_rewarded_id), adRequest.build())
    }

    fun showRewarded() {
        if (isRewardedReady()) {
            rewardedVideoAd.show()
        } else {
            loadRewardedVideoAd()
        }
    }

    //***********FORWARDED METHODS FROM ACTIVITY

    fun onActivityPause() {
        rewardedVideoAd.pause(activity)
    }

    fun onActivityResume() {
        rewardedVideoAd.resume(activity)
    }

    fun onActivityDestroy() {
        rewardedVideoAd.destroy(activity)
    }

    fun onSaveInstanceState(outState: Bundle) {

    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {

    }

    //***********REWARDED VIDEOS CALLBACKS*************
    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {
        callback.onRewardedReadyToShow()
    }

    override fun onRewardedVideoStarted() {

    }

    /**
     * The reward is delivered only here, after the user closes the video, then the flag is reset
     * so the next video starts unrewarded.
     */
    override fun onRewardedVideoAdClosed() {
        if (isRewarded) {
            callback.onRewarded()
            isRewarded = false
        }

        //load next rewarded video
        loadRewardedVideoAd()
    }

    /**
     * Only records the reward; onRewarded on the callback waits for the close.
     */
    override fun onRewarded(rewardItem: RewardItem) {
        isRewarded = true
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }
}

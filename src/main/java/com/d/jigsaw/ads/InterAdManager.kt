/*
 * Wraps one interstitial ad for an activity and reports to an InterCallback. The caller loads
 * ahead with loadInterstitial, and showInterstitial either shows the loaded ad or reports failure
 * at once; opening and closing of the ad are forwarded to the callback.
 */
package com.d.jigsaw.ads

import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import android.os.Bundle

class InterAdManager(private val activity: AppCompatActivity, private val callback: InterCallback) {

    private var interstitialAd: InterstitialAd

    init {
        interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = activity.getString(R.string.admob_inter_id)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            // Ready-to-show is reported when the ad actually opens, not when it finishes loading.
            override fun onAdOpened() {
                callback.onInterReadyToShow()
            }

            // Nothing reloads here after closing, so the caller must call loadInterstitial again
            // before the next show.
            override fun onAdClosed() {
                callback.onInterClosed()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }
        }
    }

    fun isInterReady() = interstitialAd.isLoaded

    fun loadInterstitial() {
        if (!interstitialAd.isLoaded) {
            val adRequest = AdRequest.Builder()

            if (!JigsawApp.prefs.adsConsentGiven) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            interstitialAd.loadAd(adRequest.build())
        }
    }

    /**
     * Call loadInterstitial() before to be ready when this is called
     */
    fun showInterstitial() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        } else if (interstitialAd.isLoading) {
            callback.onInterFailedToLoad()
        } else {
            callback.onInterFailedToLoad()
            loadInterstitial()
        }
    }


}

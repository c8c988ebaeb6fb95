/*
 * Loads a batch of unified native ads and hands them to TemplateViews by index. loadNatives
 * destroys the previous batch and requests count new ads; each arrives in onUnifiedNativeAdLoaded
 * and is appended to unifiedNativeAds. shouldNotifyOnLoad makes each batch end in at most one
 * callback, onNativeLoaded or onNativeFailedToLoad.
 */
package com.d.jigsaw.ads

import android.app.Activity
import android.os.Bundle
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeAdManager(activity: Activity, val callback: Callback) : AdListener(),
    UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    private val nativeAdLoader = AdLoader.Builder(
        activity,
        activity.getString(R.string.admob_native)
    ).forUnifiedNativeAd(this).withAdListener(this)
        .withNativeAdOptions(NativeAdOptions.Builder().build()).build()


    /**
     * Set when loadAds throws; after that every loadNatives call returns without loading.
     */
    private var fatalError = false

    val unifiedNativeAds: MutableList<UnifiedNativeAd> = ArrayList()
    private val adsCount: Int
        get() = unifiedNativeAds.size

    private var shouldNotifyOnLoad = false

    // Called when the native ads fail to load.
    override fun onAdFailedToLoad(errorCode: Int) {
        // The flag check keeps a failure after the batch already notified from producing a second
        // callback.
        if (shouldNotifyOnLoad) {
            callback.onNativeFailedToLoad()
            shouldNotifyOnLoad = false
        }
    }

    fun loadNatives(count: Int) {
        if (fatalError) return
        // A call during a pending batch is ignored, so the current ads are not destroyed mid-load.
        if (nativeAdLoader.isLoading) return
        shouldNotifyOnLoad = true

        unifiedNativeAds.forEach { it.destroy() }
        unifiedNativeAds.clear()

        val adRequest = AdRequest.Builder()

        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        try {
            nativeAdLoader.loadAds(adRequest.build(), count)
        } catch (t: Throwable) {
            fatalError = true
        }

    }

    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        unifiedNativeAds.add(unifiedNativeAd)

        // With loadNatives(3), the first two ads arrive while the loader still reports loading, so
        // only the third triggers onNativeLoaded.
        if (!nativeAdLoader.isLoading && shouldNotifyOnLoad) {
            //no more natives will come
            callback.onNativeLoaded()
            shouldNotifyOnLoad = false
        }
    }

    fun hasAd(): Boolean {
        return unifiedNativeAds.isNotEmpty()
    }

    fun populate(templateView: TemplateView, index: Int) {
        // An index past the loaded ads leaves the view untouched, e.g. index 2 with two ads.
        if (index < adsCount) {
            templateView.setNativeAd(unifiedNativeAds[index])
        }
    }

    interface Callback {
        fun onNativeFailedToLoad()
        fun onNativeLoaded()
    }

    override fun onAdClosed() {

    }

    override fun onAdOpened() {

    }


    companion object {
        private const val TAGG = "bla"
    }
}

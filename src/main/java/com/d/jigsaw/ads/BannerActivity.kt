/*
 * Base activity that puts an adaptive banner ad into the adBanner container of the layout each
 * subclass supplies through layoutId. onCreate sets that layout, reuses or creates the AdView in
 * the container, sizes it through the lazy adSize, and loads a request marked non-personalized
 * when the stored consent flag is false. onDestroy destroys the banner, while hideBanner and
 * toggleBanner only change the container's visibility, so a hidden banner keeps its ad.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

abstract class BannerActivity : AppCompatActivity() {
    /**
     * Read in onCreate by setContentView, so a subclass must have it set before super.onCreate
     * runs.
     */
    abstract var layoutId: Int

    /**
     * Computed once on first use, which is in onCreate right after the layout is set; if the
     * container still reports width 0, as it can before layout, the screen width is used instead,
     * e.g. 1080 px at density 2.75 gives 392 dp.
     */
    private val adSize: AdSize by lazy {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val density = displayMetrics.density
        var width = findViewById<FrameLayout>(R.id.adBanner).width.toFloat()
        if (width == 0f) {
            width = displayMetrics.widthPixels.toFloat()
        }
        val adWidth = (width / density).toInt()

        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        findViewById<FrameLayout>(R.id.adBanner).visibility = View.VISIBLE

        // Reuses a view already in the container, so its first child must be an AdView if any
        // child exists; otherwise a new AdView is created and added.
        val adView = if (findViewById<FrameLayout>(R.id.adBanner).childCount == 0) {
            AdView(this).apply {
                this@BannerActivity.findViewById<FrameLayout>(R.id.adBanner).addView(this)
            }
        } else {
            findViewById<FrameLayout>(R.id.adBanner).getChildAt(0) as AdView
        }

        adView.adUnitId = getString(R.string.admob_banner_id)
        adView.adSize = adSize

        val adRequest = AdRequest.Builder()

        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        adView.loadAd(adRequest.build())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        (findViewById<FrameLayout>(R.id.adBanner).getChildAt(0) as? AdView)?.destroy()
        super.onDestroy()
    }

    fun hideBanner() {
        findViewById<FrameLayout>(R.id.adBanner).visibility = View.GONE
    }

    fun toggleBanner() {
        if (findViewById<FrameLayout>(R.id.adBanner).visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.adBanner).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.adBanner).visibility = View.VISIBLE
        }
    }
}

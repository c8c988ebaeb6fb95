// Stand-in for the Google Mobile Ads SDK's banner: a loaded banner is a blank ad of its size.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    private var loadedHeight = 0

    fun loadAd(request: AdRequest) {
        MobileAds.requests += request
        loadedHeight = ((adSize?.height ?: 0) * resources.displayMetrics.density).toInt()
        requestLayout()
    }

    fun destroy() = Unit

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), loadedHeight)
}

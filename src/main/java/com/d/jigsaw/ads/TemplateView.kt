package com.d.jigsaw.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The gallery's native ad cell; it stays hidden until it is given an ad to show.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var nativeAd: UnifiedNativeAd? = null

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        this.nativeAd = nativeAd
        visibility = VISIBLE
    }
}

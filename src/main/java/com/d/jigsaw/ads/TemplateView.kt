package com.d.jigsaw.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The gallery's native ad cell; it stays hidden until it is given an ad, and a blank ad has
 * nothing to bind but the cell itself.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Nothing of the ad is read here; being given any ad only makes the cell visible.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        visibility = VISIBLE
    }
}

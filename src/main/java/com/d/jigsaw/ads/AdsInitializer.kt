/*
 * Initializes the Google Mobile Ads SDK for the given context.
 */
package com.d.jigsaw.ads

import android.content.Context
import com.google.android.gms.ads.MobileAds

fun initAds(context: Context) {
    MobileAds.initialize(context)
}

/*
 * Receives interstitial events from InterAdManager: opened, closed, or not available.
 */
package com.d.jigsaw.ads

interface InterCallback{
    fun onInterClosed()

    fun onInterReadyToShow()

    fun onInterFailedToLoad()
}

/*
 * Checks the ads consent form through full starts of the game on the Robolectric host. The answer
 * tapped on a first start is stored in JigsawApp.prefs, and each ad request recorded in
 * MobileAds.requests carries the non-personalised flag only when consent was not given. Each test
 * starts with answerConsent = false so that it can answer the form itself, then restarts and opens
 * the gallery to collect one request of each ad kind.
 */
package com.d.jigsaw

import android.content.DialogInterface
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * For each recorded request, in order, whether its AdMob extras hold npa set to "1". A request
     * without AdMob extras counts as personalised (false).
     */
    private fun nonPersonalised() = MobileAds.requests.map { it.networkExtras[AdMobAdapter::class.java]?.getString("npa") == "1" }

    /** Starts the game again and opens the gallery: banner, rewarded, interstitial and native requests. */
    private fun restartWithEveryAd() {
        // Clearing the list first keeps only the requests of the new start, so the lists of four
        // match exactly.
        MobileAds.requests.clear()
        startGame(answerConsent = false).openGallery()
    }

    @Test
    fun aFirstStartAsksAndWithoutConsentEveryAdIsNonPersonalised() {
        startGame(answerConsent = false)
        val form = latestDialog()
        assertTrue(form.isShowing)
        assertEquals("Non-personalised ads", form.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        form.tap(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(JigsawApp.prefs.adsConsentGiven)

        restartWithEveryAd()
        // The same dialog is still the latest one, so the second start showed no new form because
        // the first answer was kept.
        assertSame(form, latestDialog())
        assertEquals(List(4) { true }, nonPersonalised())
    }

    @Test
    fun withConsentTheAdsArePersonalised() {
        JigsawApp.prefs.adsConsentGiven = false
        startGame(answerConsent = false)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(JigsawApp.prefs.adsConsentGiven)

        restartWithEveryAd()
        assertEquals(List(4) { false }, nonPersonalised())
    }

    @Test
    fun aFormClosedWithoutAChoiceKeepsTheLastOneAndComesBack() {
        // Starting from no consent means the later check passes only if the tap stored it.
        JigsawApp.prefs.adsConsentGiven = false
        startGame(answerConsent = false)
        val form = latestDialog()
        // Cancelling closes the form without either button being chosen.
        form.cancel()
        idle()
        assertFalse(JigsawApp.prefs.adsConsentGiven)

        startGame(answerConsent = false)
        // A new form shows on the next start, so a cancelled form does not count as an answer.
        assertNotSame(form, latestDialog())
        assertTrue(latestDialog().isShowing)
    }
}

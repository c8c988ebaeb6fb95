/*
 * Robolectric tests for the first screen the game opens with and what its controls lead to.
 * Starting the game must schedule the next 10:00 alarm for AlarmReceiver, list three rows and show
 * a loaded banner. Store rows start market intents, or the web listing when no market app
 * resolves. The first row opens the gallery, a second later when an interstitial was ready. Back
 * steps from puzzle to gallery to start and then finishes, and taps click only while sounds are
 * on.
 */
package com.d.jigsaw

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.notifications.AlarmReceiver
import com.google.android.gms.ads.AdView
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startSetsUpTheGameAndShowsTheStartScreen() {
        val game = startGame()

        // `!!` fails the test at once when no alarm was scheduled.
        val alarm = shadowOf(game.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(10, 0), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        // Bounding the wait to one day rules out a 10:00 already past; started at 11:00, the alarm
        // falls 23 hours later, tomorrow.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..24 * 3600 * 1000L)
        // The alarm's PendingIntent must carry an intent addressed to AlarmReceiver.
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        assertTrue(game.isShown(R.id.startScreen))
        assertFalse(game.isShown(R.id.galleryScreen) || game.isShown(R.id.puzzleScreen))
        // Only the rows the ListView has laid out as children are read, in list order.
        val rows = game.findViewById<ListView>(R.id.lvApps).let { list -> (0 until list.childCount).map(list::getChildAt) }
        val titles = rows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf(R.string.app_name, R.string.rate_title, R.string.more_apps_title).map(game::getString), titles)
        // The first row, the game itself, hides its ad label; the two store rows show it.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.tvAd).visibility })
        println("The start screen shows: " + titles.joinToString(" | "))

        val banner = game.findViewById<FrameLayout>(R.id.adBanner).getChildAt(0) as AdView
        assertEquals(game.getString(R.string.admob_banner_id), banner.adUnitId)
        // The banner measures zero height until `loadAd` has run, so a positive height shows that
        // a load was made.
        assertTrue(banner.height > 0)
    }

    @Test
    fun startRowsOpenTheGalleryAndThePlayPages() {
        val game = startGame()

        game.tapRow(1)
        // `nextStartedActivity` takes the intent off the queue, so each tap is checked against its
        // own intent.
        assertEquals(Uri.parse("market://details?id=com.d.jigsaw"), shadowOf(game).nextStartedActivity.data)
        game.tapRow(2)
        val developer = game.getString(R.string.developer_id)
        assertEquals(Uri.parse("market://dev?id=$developer"), shadowOf(game).nextStartedActivity.data)

        game.tapRow(0)
        // The gallery may appear only after a delay, so the test waits for it.
        waitUntil { game.isShown(R.id.galleryScreen) }
        assertFalse(game.isShown(R.id.startScreen))
    }

    @Test
    fun withoutThePlayAppTheListingOpensAsAWebPage() {
        val game = startGame()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.d.jigsaw"))
        // Only the web listing resolves to an activity; with checked activities the market intent
        // fails, and the tapped row must fall back to this page.
        shadowOf(game.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(game.application).checkActivities(true)

        game.tapRow(1)

        assertEquals(web.data, shadowOf(game).nextStartedActivity.data)
    }

    @Test
    fun aShownInterstitialDelaysTheScreenChangeAndAMissingOneDoesNot() {
        val game = startGame()
        val looper = shadowOf(Looper.getMainLooper())

        game.tapRow(0) // loaded on resume: the ad shows, the screen changes a second later
        // At 999 ms the start screen is still up; one more millisecond completes the second-long
        // delay.
        looper.idleFor(Duration.ofMillis(999))
        assertTrue(game.isShown(R.id.startScreen))
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(game.isShown(R.id.galleryScreen))

        game.onBackPressed()
        game.tapRow(0) // the shown ad is not loaded again until now: the screen changes at once
        assertTrue(game.isShown(R.id.galleryScreen))
        assertFalse(game.isShown(R.id.startScreen))

        waitUntil { game.gallery.childCount > 0 }
        game.tapCell(0) // the load that the missing ad started has filled
        assertTrue(game.isShown(R.id.galleryScreen))
        waitUntil { game.isShown(R.id.puzzleScreen) }
    }

    @Test
    fun backStepsFromPuzzleToGalleryToStartThenLeaves() {
        val game = startGame()
        game.openGallery()
        game.openPuzzle()
        // Sends a full key press, down then up, then runs queued work so the screen change has
        // happened before the checks.
        fun back() {
            game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            idle()
        }

        back()
        assertTrue(game.isShown(R.id.galleryScreen))
        assertFalse(game.isShown(R.id.puzzleScreen))
        back()
        assertTrue(game.isShown(R.id.startScreen))
        // Leaving the gallery returns to the start screen without finishing the activity.
        assertFalse(game.isShown(R.id.galleryScreen) || game.isFinishing)
        back()
        assertTrue(game.isFinishing)
    }

    @Test
    fun tapsClickOnlyWhileSoundsAreOn() {
        val game = startGame()
        loadSounds()

        // Clearing first means only this tap's sound is checked.
        soundPool().clearPlayed()
        game.tapRow(1)
        assertTrue(soundPool().wasResourcePlayed(R.raw.click))

        // Switched off mid-run, the setting must silence the very next tap.
        JigsawApp.prefs.areSoundsOn = false
        soundPool().clearPlayed()
        game.tapRow(1)
        assertFalse(soundPool().wasResourcePlayed(R.raw.click))
    }
}

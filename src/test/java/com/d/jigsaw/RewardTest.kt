/*
 * Checks the rewarded offers on the puzzle screen, save to gallery and set as wallpaper, which
 * come from the options menu or from the win dialog. Each offer asks in a dialog; after its
 * positive answer the reward is granted in these tests and the full-size image is written to
 * MediaStore or set as the wallpaper. Saving first asks for the storage permission. The tests
 * answer that request by calling onRequestPermissionsResult themselves, and they register output
 * streams on the shadow content resolver to capture the saved bytes or to make the write fail.
 */
package com.d.jigsaw

import android.Manifest
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.d.jigsaw.activities.MainActivity
import com.google.android.gms.ads.MobileAds
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RewardTest {
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * Output streams registered for this uri receive what the game writes when it saves.
     */
    private val savedUri = Uri.parse("content://media/external/images/media/1")

    private fun puzzle() = startGame().apply {
        openGallery()
        openPuzzle()
    }

    private fun MainActivity.answerPermission(granted: Boolean) {
        // The game must have asked for exactly the storage permission.
        assertEquals(storage, shadowOf(this).lastRequestedPermission.requestedPermissions.single())
        if (granted) shadowOf(application).grantPermissions(storage)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result is handed back as the system would hand it back after its prompt.
        onRequestPermissionsResult(1, arrayOf(storage), intArrayOf(result))
        idle()
    }

    private fun MainActivity.wallpaper() = shadowOf(WallpaperManager.getInstance(this)).getBitmap(WallpaperManager.FLAG_SYSTEM)

    @Test
    fun saveToGalleryAsksForStorageThenSavesAfterTheAd() {
        val game = puzzle()
        val written = ByteArrayOutputStream()
        shadowOf(game.contentResolver).registerOutputStream(savedUri, written)

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.save_to_gallery)
        game.answerPermission(granted = true)
        assertEquals(game.getString(R.string.save_to_gallery), latestDialog().title)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        // The toast names Puzzles/image1.jpg, while the MediaStore row puts the file under
        // Pictures/Puzzles.
        assertEquals(game.getString(R.string.saved_to, "Puzzles/image1.jpg"), ShadowToast.getTextOfLatestToast())
        val values = shadowOf(game.contentResolver).insertStatements.single().contentValues
        assertEquals(listOf("image1.jpg", "Pictures/Puzzles"), listOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH).map(values::getAsString))
        // The written bytes equal the full-size asset file byte for byte.
        assertArrayEquals(game.assets.open("fullsize/image1.jpg").readBytes(), written.toByteArray())
        assertTrue(game.isShown(R.id.puzzleScreen))
    }

    @Test
    fun aFailedSaveShowsTheErrorToast() {
        val game = puzzle()
        shadowOf(game.application).grantPermissions(storage)
        // Every write to this stream throws, so the save fails and the error toast shows.
        shadowOf(game.contentResolver).registerOutputStream(savedUri, object : OutputStream() {
            override fun write(b: Int) = throw IOException("full")
        })

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.save_to_gallery)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(game.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theRationaleComesFirstWhereDueAndADenialDropsTheOffer() {
        val game = puzzle()
        // With a rationale due, the rationale dialog comes before the permission prompt. After a
        // denial, even a direct onRewarded grants nothing: no new dialog, no insert and no toast.
        shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(storage, true)

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.save_to_gallery)
        val rationale = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        game.answerPermission(granted = false)
        game.onRewarded()
        idle()

        assertTrue(ShadowDialog.getLatestDialog() === rationale)
        assertTrue(shadowOf(game.contentResolver).insertStatements.isEmpty())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setAsWallpaperAfterTheAdStaysOnThePuzzle() {
        val game = puzzle()

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.set_as_wallpaper)
        assertEquals(game.getString(R.string.set_as_wallpaper), latestDialog().title)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)

        // The wallpaper is set from the puzzle image, and the screen stays on the puzzle.
        assertEquals(800, game.wallpaper()!!.width)
        assertEquals(game.getString(R.string.set_as_wallpaper_success), ShadowToast.getTextOfLatestToast())
        assertTrue(game.isShown(R.id.puzzleScreen))
    }

    @Test
    fun theWinDialogsOffersReturnToTheGalleryWhetherTakenOrRefused() {
        val game = puzzle()
        game.solve(3, 3)
        // On the win dialog, positive offers the wallpaper, and accepting that offer sets it and
        // returns to the gallery.
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE) // set as wallpaper
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(600, game.wallpaper()!!.height)
        assertTrue(game.isShown(R.id.galleryScreen))

        game.openPuzzle(1)
        game.solve(3, 3)
        shadowOf(game.application).grantPermissions(storage)
        // Negative on the win dialog offers saving, and storage is granted beforehand so that no
        // prompt comes in between. Refusing the offer still returns to the gallery and saves
        // nothing.
        latestDialog().tap(DialogInterface.BUTTON_NEGATIVE) // save to gallery
        latestDialog().tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(game.isShown(R.id.galleryScreen))
        assertTrue(shadowOf(game.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun aRefusedPlainOfferStaysOnThePuzzle() {
        val game = puzzle()

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.set_as_wallpaper)
        latestDialog().tap(DialogInterface.BUTTON_NEGATIVE)
        // A refused offer stays refused even when onRewarded is called afterwards.
        game.onRewarded()

        assertTrue(game.isShown(R.id.puzzleScreen))
        assertNull(game.wallpaper())
    }

    @Test
    fun withTheAdNotReadyTheOfferGrantsNothing() {
        val game = puzzle()
        // Destroying the rewarded ad leaves it not ready, so accepting the offer only shows the
        // rewarded_not_ready toast.
        MobileAds.getRewardedVideoAdInstance(game).destroy(game)

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.set_as_wallpaper)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        game.onRewarded()

        assertEquals(game.getString(R.string.rewarded_not_ready), ShadowToast.getTextOfLatestToast())
        assertNull(game.wallpaper())
    }
}

/*
 * Checks the gallery and the choice of difficulty. It covers the grid of previews with their lock
 * overlays and ad cell, opening open and locked images, the level checked in the options menus,
 * and the rules kept in prefs and GalleryAdapter for the Auto level, locks and ad positions. The
 * tests drive MainActivity through the Game.kt helpers and wait on the main looper for previews
 * and pieces that are made off the main thread. Native graphics mode lets the tests read back
 * pixels for their colour checks.
 */
package com.d.jigsaw

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.d.jigsaw.adapters.BaseGalleryAdapter
import com.d.jigsaw.adapters.GalleryAdapter
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.util.AssetPreview
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {

    /**
     * This is null while the cell has no BitmapDrawable yet, which is why the first test polls it
     * until it appears.
     */
    private fun View.preview() = (findViewById<ImageView>(R.id.ivPreview).drawable as? BitmapDrawable)?.bitmap
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /** Whether the centre of the picture has about the colour [rgb]. */
    private fun Bitmap.centreIs(rgb: Int) = getPixel(width / 2, height / 2).let { pixel ->
        listOf(16, 8, 0).all { abs((pixel shr it and 255) - (rgb shr it and 255)) < 12 }
    }

    @Test
    fun galleryShowsThePreviewsTheirLocksAndAnAdCell() {
        val game = startGame()
        game.openGallery()
        val cells = game.gallery
        waitUntil { cells.getChildAt(0).preview() != null }

        // Eight images plus one ad cell make nine: positions 0 to 6 hold images 1 to 7, position 7
        // holds the ad and position 8 holds image8.jpg.
        assertEquals(9, cells.adapter.count)
        val preview = cells.getChildAt(0).preview()!!
        // The preview is 200 x 150, half the size of the 400 x 300 image that opening a puzzle
        // shows.
        assertEquals(listOf(200, 150), listOf(preview.width, preview.height))
        assertTrue(preview.centreIs(0xF44336))
        // The first image is open from the start, and the next six cells show both the dimmed
        // background and the lock icon.
        assertFalse(cells.getChildAt(0).shows(R.id.vLockBg) || cells.getChildAt(0).shows(R.id.ivLock))
        (1..6).forEach { assertTrue(cells.getChildAt(it).shows(R.id.vLockBg) && cells.getChildAt(it).shows(R.id.ivLock)) }
        // TemplateView becomes visible only once it is given an ad, so this shows that the native
        // ad was bound.
        assertTrue(cells.getChildAt(7).findViewById<View>(R.id.nativeAd).visibility == View.VISIBLE)
        assertEquals("image8.jpg", (cells.adapter.getItem(8) as AssetPreview).fileName)

        // A solved image then shows ivLock without vLockBg, while the image unlocked here shows
        // neither.
        JigsawApp.prefs.setImageSolved(0, true)
        JigsawApp.prefs.setImageLocked(1, false)
        game.unlockNextImage()
        idle()
        assertTrue(cells.getChildAt(0).shows(R.id.ivLock) && !cells.getChildAt(0).shows(R.id.vLockBg))
        assertFalse(cells.getChildAt(1).shows(R.id.vLockBg) || cells.getChildAt(1).shows(R.id.ivLock))
    }

    @Test
    fun anOpenImageStartsItsPuzzleWithTheFullSizeImage() {
        val game = startGame()
        // Index 7 is the eighth image, which sits at gallery position 8 because the ad cell at
        // position 7 pushes later images one place along.
        JigsawApp.prefs.setImageLocked(7, false)
        game.openGallery()

        game.openPuzzle(8) // after the ad cell

        val image = (game.image.drawable as BitmapDrawable).bitmap
        assertEquals(listOf(400, 300), listOf(image.width, image.height))
        assertTrue(image.centreIs(0xE91E63))
    }

    @Test
    fun aLockedImageOpensAfterTheRewardedAd() {
        val game = startGame()
        game.openGallery()

        // Tapping a locked cell offers the rewarded ad. Refusing it keeps the lock; accepting it
        // unlocks only image 1, and the gallery stays on screen.
        game.tapCell(1)
        assertEquals(game.getString(R.string.rewarded_unlock_image_title), latestDialog().title)
        latestDialog().tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(JigsawApp.prefs.isImageLocked(1))

        game.tapCell(1)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertFalse(JigsawApp.prefs.isImageLocked(1))
        assertFalse(game.gallery.getChildAt(1).shows(R.id.vLockBg))
        assertTrue(JigsawApp.prefs.isImageLocked(2))
        assertTrue(game.isShown(R.id.galleryScreen))
    }

    @Test
    fun theGalleryMenuChecksTheLevelInForceAndSetsTheChosenOne() {
        val game = startGame()
        game.openGallery()
        // Before any choice is made, the level in force is Auto.
        assertEquals(game.getString(R.string.level_auto), game.checkedLevel(R.id.ibOptionsGallery))

        game.chooseFromMenu(R.id.ibOptionsGallery, R.string.difficulty, R.string.level_5)

        assertEquals(Difficulty.Level5, JigsawApp.prefs.difficulty)
        assertEquals(game.getString(R.string.level_5), game.checkedLevel(R.id.ibOptionsGallery))
        game.openPuzzle()
        // Level 5 cuts a 7 x 7 grid, 49 pieces, just as level 1 gives 3 x 3 = 9 and level 2 gives
        // 4 x 4 = 16.
        assertEquals(49, game.tray.childCount)
    }

    @Test
    fun thePuzzleIsCutAgainOnlyWhenTheLevelInForceChanges() {
        val game = startGame()
        game.openGallery()
        game.openPuzzle()
        val autoPieces = game.trayPieces
        assertEquals(9, autoPieces.size) // Auto with nothing solved is level 1

        // Auto already resolves to level 1 here, so choosing level 1 keeps the very same piece
        // views: the cut depends on the level in force, not on the menu entry.
        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.difficulty, R.string.level_1)
        assertEquals(autoPieces, game.trayPieces)
        assertEquals(game.getString(R.string.level_1), game.checkedLevel(R.id.ibOptionsPuzzle))

        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.difficulty, R.string.level_2)
        waitUntil { game.tray.childCount == 16 }

        // Going back to Auto gives nine pieces again, but as new views, which shows that the
        // puzzle was cut again.
        game.chooseFromMenu(R.id.ibOptionsPuzzle, R.string.difficulty, R.string.level_auto)
        waitUntil { game.tray.childCount == 9 }
        assertNotEquals(autoPieces, game.trayPieces)
    }

    @Test
    fun autoTakesTheLevelFromTheSolvedCount() {
        startGame()
        // Worked pairs of solved count and Auto level: 0 and 1 give level 1, 2 gives 2, 5 gives 3,
        // 11 gives 6, and both 12 and 40 give 7.
        val levels = listOf(0, 1, 2, 5, 11, 12, 40).map {
            JigsawApp.prefs.solvedCount = it
            JigsawApp.prefs.getAutoDifficulty()
        }
        assertEquals(
            listOf(Difficulty.Level1, Difficulty.Level1, Difficulty.Level2, Difficulty.Level3, Difficulty.Level6, Difficulty.Level7, Difficulty.Level7),
            levels
        )
    }

    @Test
    fun onlyTheFirstImageIsOpenUntilAnotherIsUnlocked() {
        startGame()
        val prefs = JigsawApp.prefs
        // Locking image 0 has no effect, since isImageLocked reports it open; image 3 opens only
        // because it is unlocked explicitly, and images 1 and 2 stay locked.
        prefs.setImageLocked(0, true)
        prefs.setImageLocked(3, false)
        assertEquals(listOf(false, true, true, false), (0..3).map(prefs::isImageLocked))
    }

    @Test
    fun adCellsTakeEverySeventhPositionUpToTheAdsLoaded() {
        val game = startGame()
        // Builds an adapter directly over the given number of small previews, without the
        // activity's gallery.
        fun adapterOf(images: Int) = GalleryAdapter(game).apply {
            setPreviews((1..images).map { AssetPreview(game.assets, "smallsize", "image$it.jpg") })
        }
        fun GalleryAdapter.ads() = (0 until count).filter { getItemViewType(it) == BaseGalleryAdapter.VT_AD }

        val few = adapterOf(6)
        // With six images there is no ad cell, and each position maps to the image at the same
        // index.
        assertEquals(listOf(6, emptyList<Int>(), (0..5).toList()), listOf(few.count, few.ads(), (0..5).map(few::getItemPosition)))

        val two = adapterOf(15)
        // With 15 images, ads take positions 7 and 14, for 17 cells. A later position maps back by
        // the number of ads before it, so 8 maps to 7 and 16 maps to 14.
        assertEquals(listOf(17, listOf(7, 14)), listOf(two.count, two.ads()))
        assertEquals(listOf(6, 7, 13, 14), listOf(6, 8, 15, 16).map(two::getItemPosition))

        // With 50 images the ads stop after five, at 7 through 35, for 55 cells. Position 42 has
        // five ads before it and maps to 37, and position 54 maps to the last image, 49.
        val many = adapterOf(50) // at most five ads
        assertEquals(listOf(55, listOf(7, 14, 21, 28, 35)), listOf(many.count, many.ads()))
        assertEquals(listOf(37, 49), listOf(42, 54).map(many::getItemPosition))
    }
}

/*
 * Plays the first gallery image at Auto level 1, a 3 x 3 grid, and checks dragging pieces from the
 * tray onto the board, snapping, scrolling the tray, winning and what a win stores in prefs. It
 * also checks PuzzleCutter and PuzzlePiece directly. Drag targets come from Game.kt's centreOf and
 * cellCentre, which turn tray and image positions into the board's own coordinates. Tests that
 * check sounds first call loadSounds, which reports each sound as loaded to the shadow pool.
 */
package com.d.jigsaw

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.puzzles.Edge
import com.d.jigsaw.puzzles.Edges
import com.d.jigsaw.puzzles.PuzzleCutter
import com.d.jigsaw.puzzles.PuzzleImageView
import com.d.jigsaw.puzzles.PuzzlePiece
import java.time.Duration
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PuzzleTest {

    /**
     * Uses also so that the same activity comes back and the call can follow startGame.
     */
    private fun MainActivity.openFirstPuzzle() = also {
        openGallery()
        openPuzzle()
    }

    /**
     * The message of the latest dialog, used to tell the win dialog from the congratulations one.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** [piece] lies in place: its own cell's corner, its bumps reaching out of the cell. */
    private fun MainActivity.assertInPlace(piece: PuzzleImageView) {
        // A bump reaches a fifth of the cell beyond its side. For example, with cells 100 wide, a
        // piece with a left bump lies 20 left of its cell's left edge, which is the cell centre
        // minus half a cell.
        val centre = cellOf(piece, 3, 3)
        val bump = { edge: Edge, size: Float -> if (edge == Edge.Bump) size * .2f else 0f }
        val (w, h) = image.width / 3f to image.height / 3f
        assertEquals(centre.x - w / 2, piece.x + bump(piece.puzzlePiece.edges.left, w), .01f)
        assertEquals(centre.y - h / 2, piece.y + bump(piece.puzzlePiece.edges.top, h), .01f)
    }

    @Test
    fun piecesLieShuffledInTheTrayAndSnapOnlyIntoTheirOwnCell() {
        val game = startGame().openFirstPuzzle()
        loadSounds()
        val pieces = game.trayPieces

        // All nine cells of the 3 x 3 grid must appear among the tray's pieces.
        val cells = (0..2).flatMap { row -> (0..2).map { row to it } }
        assertEquals(cells.toSet(), pieces.map { it.puzzlePiece.row to it.puzzlePiece.column }.toSet())
        pieces.forEach {
            // Each view is its cell size times the piece's scale, rounded; for example, a scale of
            // 1.2 on a 100-wide cell gives 120.
            assertEquals((it.puzzlePiece.scaleX * game.image.width / 3).roundToInt(), it.layoutParams.width)
            assertEquals((it.puzzlePiece.scaleY * game.image.height / 3).roundToInt(), it.layoutParams.height)
        }

        val piece = pieces[1]
        val (row, column) = piece.puzzlePiece.row to piece.puzzlePiece.column
        // Adding one to the row and the column, modulo 3, always gives a different cell from the
        // piece's own.
        val elsewhere = game.cellCentre((row + 1) % 3, (column + 1) % 3, 3, 3)
        game.drag(piece, elsewhere)
        // Dropped on the wrong cell, the piece leaves the tray for the board, stays movable, and
        // lies centred where it was dropped.
        assertTrue(piece.parent === game.board && piece.isMovable)
        assertEquals(elsewhere.x, game.centreOf(piece).x, .01f)
        assertEquals(elsewhere.y, game.centreOf(piece).y, .01f)

        val inTray = game.trayPieces.first()
        val spot = inTray.x to inTray.y
        // The drop point is on the tray row, so the piece goes back to the same spot in the tray.
        game.drag(inTray, PointF(game.centreOf(inTray).x + 100, game.centreOf(inTray).y))
        assertEquals(spot, inTray.x to inTray.y)
        assertTrue(inTray.parent === game.tray)

        // Clearing the played sounds means that only the snap can mark connect as played.
        soundPool().clearPlayed()
        game.drag(piece, game.cellOf(piece, 3, 3))
        // A snapped piece is no longer movable, so the later drag leaves it where it is.
        assertFalse(piece.isMovable)
        game.assertInPlace(piece)
        assertTrue(soundPool().wasResourcePlayed(R.raw.connect))

        val placed = piece.x to piece.y
        game.drag(piece, elsewhere)
        assertEquals(placed, piece.x to piece.y)
    }

    @Test
    fun aPieceSnapsWithItsCentreJustInsideItsCellAndNotJustOutside() {
        val game = startGame().openFirstPuzzle()
        val piece = game.trayPieces.first { it.puzzlePiece.column < 2 }
        // This is the right edge of the cell: the centre plus half a cell, which is image width /
        // 6. A column below 2 keeps the point 2 px past that edge inside the image, in the next
        // cell.
        val cellRight = game.cellOf(piece, 3, 3).x + game.image.width / 6f
        val y = game.cellOf(piece, 3, 3).y

        // The centre 2 px outside the cell does not snap; 2 px inside does.
        game.drag(piece, PointF(cellRight + 2, y))
        assertTrue(piece.isMovable)
        game.drag(piece, PointF(cellRight - 2, y))
        assertFalse(piece.isMovable)
        game.assertInPlace(piece)
    }

    @Test
    fun theTrayScrollsAndFlingsWithinItsEnds() {
        val game = startGame().openFirstPuzzle()
        // A plain swipe holds still before lifting, so it leaves no speed behind; a fling lifts 10
        // ms after its last move. Three seconds of idling let any fling run to its end.
        fun swipe(fromX: Float, toX: Float, fling: Boolean = false, y: Float = game.tray.y + 5) {
            game.touch(MotionEvent.ACTION_DOWN, fromX, y, 0)
            game.touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 20)
            game.touch(MotionEvent.ACTION_MOVE, toX, y, 40)
            if (!fling) game.touch(MotionEvent.ACTION_MOVE, toX, y, 400)
            game.touch(MotionEvent.ACTION_UP, toX, y, if (fling) 50 else 500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        val last = game.trayPieces.last()
        // The farthest scroll: the last piece's right edge plus the 4sdp margin, minus the tray's
        // width.
        val end = (last.x + last.width + game.resources.getDimension(R.dimen._4sdp) - game.tray.width).toInt()

        swipe(300f, 100f)
        // A 200 px swipe without a fling scrolls exactly 200.
        assertEquals(200, game.tray.scrollX)
        swipe(100f, 300f)
        swipe(100f, 300f)
        // Scrolling back past the start stops at 0.
        assertEquals(0, game.tray.scrollX)
        // Six swipes of 290 px go beyond the end, and the scroll stops at end.
        repeat(6) { swipe(300f, 10f) }
        assertEquals(end, game.tray.scrollX)

        swipe(10f, 300f)
        val before = game.tray.scrollX
        // A fling of 100 px carries on past its 100 px, but not past end.
        swipe(300f, 200f, fling = true)
        assertTrue(game.tray.scrollX in before + 101..end)

        // The piece is picked among those whose centre lies within the tray's visible width, so
        // the swipe starts on it.
        val piece = game.trayPieces.first { game.centreOf(it).x in 0f..game.tray.width.toFloat() }
        val spot = piece.x to piece.y
        val from = game.centreOf(piece)
        // A fast sideways swipe that starts on a piece scrolls the tray instead of lifting the
        // piece, and a drag that starts on the empty middle cell takes nothing. The piece's x and
        // y are within the tray, so scrolling leaves them unchanged.
        swipe(from.x, from.x + 100, fling = true, y = from.y)
        val empty = game.cellCentre(1, 1, 3, 3)
        game.touch(MotionEvent.ACTION_DOWN, empty.x, empty.y, 0)
        game.touch(MotionEvent.ACTION_MOVE, empty.x + 60, empty.y + 60, 200)
        game.touch(MotionEvent.ACTION_UP, empty.x + 60, empty.y + 60, 300)
        idle()
        assertTrue(piece.parent === game.tray && spot == piece.x to piece.y)
    }

    @Test
    fun theLastPieceWinsThePuzzle() {
        val game = startGame().openFirstPuzzle()
        loadSounds()
        soundPool().clearPlayed()

        // With one piece left in the tray there is neither a win sound nor a solved mark.
        while (game.tray.childCount > 1) game.trayPieces.first().let { game.drag(it, game.cellOf(it, 3, 3)) }
        assertFalse(soundPool().wasResourcePlayed(R.raw.win) || JigsawApp.prefs.isImageSolved(0))
        game.solve(3, 3)

        assertTrue(soundPool().wasResourcePlayed(R.raw.win))
        assertEquals(game.getString(R.string.win_dialog_msg), dialogMessage())
        assertTrue(JigsawApp.prefs.isImageSolved(0))
        // A win at Auto unlocks the next image and raises solvedCount from 0 to 1.
        assertFalse(JigsawApp.prefs.isImageLocked(1))
        assertEquals(1, JigsawApp.prefs.solvedCount)

        // The neutral button returns to the gallery, where cell 1 is now open and cell 0 shows the
        // lock icon of a solved image.
        latestDialog().tap(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(game.isShown(R.id.galleryScreen))
        assertFalse(game.gallery.getChildAt(1).findViewById<View>(R.id.vLockBg).visibility == View.VISIBLE)
        assertTrue(game.gallery.getChildAt(0).findViewById<View>(R.id.ivLock).visibility == View.VISIBLE)
    }

    @Test
    fun aSolveIsCountedOnlyInAuto() {
        val game = startGame()
        game.openGallery()
        // Level 1 gives the same 3 x 3 grid as Auto here, yet the solve is marked without raising
        // solvedCount.
        game.chooseFromMenu(R.id.ibOptionsGallery, R.string.difficulty, R.string.level_1)
        game.openPuzzle()

        game.solve(3, 3)

        assertTrue(JigsawApp.prefs.isImageSolved(0))
        assertEquals(0, JigsawApp.prefs.solvedCount)
    }

    @Test
    fun onceEveryImageIsSolvedTheCongratulationsComeInstead() {
        val game = startGame()
        (0..7).forEach { if (it != 3) JigsawApp.prefs.setImageSolved(it, true) }
        // Images 0 to 7 other than 3 are solved, and 3 is unlocked. Position 3 lies before the ad
        // cell, so it opens image 3, the last one unsolved.
        JigsawApp.prefs.setImageLocked(3, false)
        game.openGallery()
        game.openPuzzle(3)

        game.solve(3, 3)

        assertEquals(game.getString(R.string.congrats_dialog_msg), dialogMessage())
        // The positive button opens the Play app's market link for congrats_app_bundle.
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        val other = game.getString(R.string.congrats_app_bundle)
        assertEquals(Uri.parse("market://details?id=$other"), shadowOf(game).nextStartedActivity.data)
    }

    @Test
    fun allSolvedCountsEveryImage() {
        startGame()
        val prefs = JigsawApp.prefs
        (0..6).forEach { prefs.setImageSolved(it, true) }
        // With images 0 to 6 solved, the check passes for a count of 7 but not 8, and unsolving
        // image 0 makes it fail for 7 as well.
        assertFalse(prefs.areAllImagesSolved(8))
        assertTrue(prefs.areAllImagesSolved(7))
        prefs.setImageSolved(0, false)
        assertFalse(prefs.areAllImagesSolved(7))
    }

    @Test
    fun helpShowsAndHidesTheWholeImage() {
        val game = startGame().openFirstPuzzle()
        val help = game.findViewById<View>(R.id.ibHelp)

        // Each tap of help switches the whole image between VISIBLE and INVISIBLE.
        help.performClick()
        assertEquals(View.VISIBLE, game.image.visibility)
        help.performClick()
        assertEquals(View.INVISIBLE, game.image.visibility)
    }

    @Test
    fun theCutterGivesAGridWhoseNeighboursFitAndWhoseBorderIsPlain() {
        val rows = 4
        val columns = 3
        // A 300 x 200 bitmap in 4 rows and 3 columns gives cells 100 wide and 50 high.
        val pieces = runBlocking { PuzzleCutter().splitImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), rows, columns) }

        // Pieces come in row-major order, one for each cell.
        assertEquals((0 until rows).flatMap { r -> (0 until columns).map { r to it } }, pieces.map { it.row to it.column })
        val at = pieces.associateBy { it.row to it.column }
        for (p in pieces) {
            val e = p.edges
            assertEquals(p.row == 0, e.top == Edge.Plain)
            assertEquals(p.row == rows - 1, e.bottom == Edge.Plain)
            assertEquals(p.column == 0, e.left == Edge.Plain)
            assertEquals(p.column == columns - 1, e.right == Edge.Plain)
            // Each inner edge meets its neighbour's as its reverse, and only the outer border is
            // Plain.
            at[p.row to p.column + 1]?.let { assertEquals(e.right, it.edges.left.reversed()) }
            at[p.row + 1 to p.column]?.let { assertEquals(e.bottom, it.edges.top.reversed()) }
            // Each piece's bitmap is the cell size times its scale, truncated; for example, 1.2 on
            // a 100-wide cell gives 120.
            assertEquals((100 * p.scaleX).toInt(), p.bmp.width)
            assertEquals((50 * p.scaleY).toInt(), p.bmp.height)
        }
    }

    @Test
    fun aPieceGrowsByAFifthOfACellForEachBump() {
        val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Left and right bumps add 0.2 each to scaleX, and top and bottom bumps add 0.2 each to
        // scaleY, while holes and plain edges add nothing. The first piece gets 1.2 and 1.2, four
        // bumps give 1.4 and 1.4, and the last piece stays at 1.
        val some = PuzzlePiece(0, 0, Edges(Edge.Bump, Edge.Hole, Edge.Plain, Edge.Bump), bmp)
        val all = PuzzlePiece(0, 0, Edges(Edge.Bump, Edge.Bump, Edge.Bump, Edge.Bump), bmp)
        val none = PuzzlePiece(0, 0, Edges(Edge.Hole, Edge.Plain, Edge.Hole, Edge.Plain), bmp)

        val scales = listOf(some, all, none).flatMap { listOf(it.scaleX, it.scaleY) }
        listOf(1.2f, 1.2f, 1.4f, 1.4f, 1f, 1f).zip(scales).forEach { (expected, scale) -> assertEquals(expected, scale, 1e-4f) }
    }
}

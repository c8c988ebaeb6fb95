package com.d.jigsaw

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.PointF
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.view.children
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.puzzles.PuzzleContainer
import com.d.jigsaw.puzzles.PuzzleImageView
import com.d.jigsaw.util.SoundPoolManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSoundPool

// Drives the game as the host and a player do: starts it, lets its work run, taps, chooses and drags.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main looper and the clock run until [done] holds, for work that the game does off the main thread. */
fun waitUntil(done: () -> Boolean) {
    // At most 500 rounds, each advancing the clock 10 ms and sleeping 5 ms of real time for
    // background threads, so about 5 s of game time before failing.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("the game did not get there")
}

/** Starts the game; the player answers the consent form of a first start with personalised ads. */
fun startGame(answerConsent: Boolean = true): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Runs the work posted during start-up, which shows the consent form on a first start.
    idle()
    if (answerConsent) latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
    return activity
}

/**
 * Can be a dialog already answered and closed when no newer one has been built.
 */
fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun AlertDialog.tap(button: Int) {
    getButton(button).performClick()
    // Lets the work posted by the click run before the caller looks at the result.
    idle()
}

val AlertDialog.title get() = shadowOf(this).title.toString()

fun MainActivity.isShown(screenId: Int) = findViewById<View>(screenId).visibility == View.VISIBLE

val MainActivity.gallery: GridView get() = findViewById(R.id.gvGallery)
val MainActivity.board: PuzzleContainer get() = findViewById(R.id.puzzleScreen)
val MainActivity.tray: LinearLayout get() = findViewById(R.id.llPieces)
val MainActivity.image: ImageView get() = findViewById(R.id.ivPuzzle)
val MainActivity.trayPieces get() = tray.children.map { it as PuzzleImageView }.toList()

fun MainActivity.tapRow(position: Int) {
    val rows = findViewById<ListView>(R.id.lvApps)
    // A child index equals the row's position only while the list is scrolled to its top.
    rows.performItemClick(rows.getChildAt(position), position, position.toLong())
    idle()
}

fun MainActivity.tapCell(position: Int) {
    gallery.performItemClick(gallery.getChildAt(position), position, position.toLong())
    idle()
}

/** Taps the puzzles row and waits past the interstitial for the gallery's previews. */
fun MainActivity.openGallery() {
    tapRow(0)
    waitUntil { isShown(R.id.galleryScreen) && gallery.childCount > 0 }
}

/** Taps the gallery's cell at [position] and waits until the pieces lie in the tray. */
fun MainActivity.openPuzzle(position: Int = 0) {
    tapCell(position)
    waitUntil { isShown(R.id.puzzleScreen) && tray.childCount > 0 }
}

/** Taps the options button [buttonId], then the rows titled [titles] in turn, a submenu's row first. */
fun MainActivity.chooseFromMenu(buttonId: Int, vararg titles: Int) {
    findViewById<View>(buttonId).performClick()
    for (title in titles) {
        idle()
        val rows = menuRows()
        // Rows are found by title, because a submenu's rows replace the menu's rows between taps.
        val position = (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as? MenuItem)?.title == getString(title) }
        rows.performItemClick(rows.getChildAt(position), position, position.toLong())
    }
    idle()
}

/** The rows of the menu on show. */
fun MainActivity.menuRows() = shadowOf(application).latestPopupWindow.contentView as ListView

/** The level that the options menu of [buttonId] shows checked. */
fun MainActivity.checkedLevel(buttonId: Int): CharSequence {
    findViewById<View>(buttonId).performClick()
    idle()
    // Row 0 of the options menu holds the difficulty submenu.
    val levels = (menuRows().adapter.getItem(0) as MenuItem).subMenu!!
    // Closed so that this menu is no longer on show for the taps that follow.
    shadowOf(application).latestPopupWindow.dismiss()
    return (0 until levels.size()).map { levels.getItem(it) }.single { it.isChecked }.title!!
}

/** Where [piece]'s centre lies on the board. */
fun MainActivity.centreOf(piece: PuzzleImageView) =
    if (piece.parent === tray) {
        // A tray piece's x is measured inside the scrolled tray, so the tray's scroll is taken off
        // to reach board coordinates.
        PointF(tray.x - tray.scrollX + piece.x + piece.width / 2f, tray.y + piece.y + piece.height / 2f)
    } else {
        PointF(piece.x + piece.width / 2f, piece.y + piece.height / 2f)
    }

/** The centre of the board's cell at [row], [column] in a grid of [rows] x [columns]. */
fun MainActivity.cellCentre(row: Int, column: Int, rows: Int, columns: Int): PointF {
    val frame = findViewById<View>(R.id.puzzleFrame)
    return PointF(
        frame.x + image.x + image.width * (column + .5f) / columns,
        frame.y + image.y + image.height * (row + .5f) / rows
    )
}

fun MainActivity.cellOf(piece: PuzzleImageView, rows: Int, columns: Int) =
    cellCentre(piece.puzzlePiece.row, piece.puzzlePiece.column, rows, columns)

/**
 * The down time of the gesture in progress, shared by every event of that gesture.
 */
private var touchStart = 0L

fun MainActivity.touch(action: Int, x: Float, y: Float, at: Long) {
    if (action == MotionEvent.ACTION_DOWN) touchStart = SystemClock.uptimeMillis()
    // Event time is down time plus [at], so the gaps between the [at] values set each move's
    // speed.
    board.dispatchTouchEvent(MotionEvent.obtain(touchStart, touchStart + at, action, x, y, 0))
}

/** Takes [piece] by its centre, lifts it out of the tray and drops it with its centre on [to]. */
fun MainActivity.drag(piece: PuzzleImageView, to: PointF) {
    val from = centreOf(piece)
    touch(MotionEvent.ACTION_DOWN, from.x, from.y, 0)
    // The first move goes 30 pixels upward, unlike a tray swipe, which runs sideways.
    touch(MotionEvent.ACTION_MOVE, from.x, from.y - 30, 200)
    touch(MotionEvent.ACTION_MOVE, to.x, to.y, 600)
    touch(MotionEvent.ACTION_UP, to.x, to.y, 1000)
    idle()
}

/** Drops every piece of the tray onto its own cell, the first one in the tray each time. */
fun MainActivity.solve(rows: Int, columns: Int) {
    // Each drop must take a piece out of the tray, or this loop does not end.
    while (tray.childCount > 0) {
        val piece = trayPieces.first()
        drag(piece, cellOf(piece, rows, columns))
    }
}

/** The sound pool's host side; [loadSounds] reports every sound loaded, as the host does once they are read. */
fun soundPool(): ShadowSoundPool {
    // The pool is a private field of the manager, so it is reached by reflection.
    val field = SoundPoolManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
    return shadowOf(field.get(JigsawApp.sounds) as SoundPool)
}

fun loadSounds() = listOf(R.raw.click, R.raw.connect, R.raw.win).forEach { soundPool().notifyResourceLoaded(it, true) }

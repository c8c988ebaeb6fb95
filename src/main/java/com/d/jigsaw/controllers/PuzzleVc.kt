/*
 * Runs the jigsaw screen for one image. show stores the asset and index, then setLevel clears old
 * pieces and, once ivPuzzle is laid out, cutToPieces splits the bitmap with PuzzleCutter into
 * PuzzleImageViews and adds them in shuffled order to the llPieces tray. PuzzleContainer reports
 * snaps through onPieceSnapped; when no piece is still movable, it records the solve, unlocks the
 * next image and opens the win dialog. setup must run before show, because the lateinit views are
 * assigned there.
 */
package com.d.jigsaw.controllers

import android.app.AlertDialog
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.puzzles.PuzzleContainer
import com.d.jigsaw.puzzles.PuzzleCutter
import com.d.jigsaw.puzzles.PuzzleImageView
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.correctSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp
import com.d.jigsaw.util.winSound
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PuzzleVc(private val mainActivity: MainActivity) : PuzzleContainer.Callback {
  private val cutter = PuzzleCutter()
  private lateinit var puzzleContainer: PuzzleContainer
  private lateinit var ivPuzzle: ImageView

  private val puzzleImageViews = ArrayList<PuzzleImageView>()
  /**
   * Stays -1 until show is called, and is used as the prefs key for solved and locked state.
   */
  private var imageIndex: Int = -1
  lateinit var curAsset: AssetPreview
    private set

  /**
   * Auto is resolved through prefs on every read, so the level it returns can change as
   * solvedCount grows.
   */
  private val difficulty: Difficulty
    get() {
      val level = JigsawApp.prefs.difficulty
      return if (level == Difficulty.Auto) JigsawApp.prefs.getAutoDifficulty() else level
    }

  /**
   * Lazy, so the anchor view is looked up only when the menu is first opened.
   */
  private val popupMenu: PopupMenu by lazy {
    PopupMenu(
      mainActivity, mainActivity.findViewById(R.id.ibOptionsPuzzle)
    ).apply {
      setOnMenuItemClickListener {
        clickSound()
        when (it.itemId) {
          R.id.menu_ic_set_as_wallpaper -> mainActivity.showOfferDialog(RewardedType.SetAsWallpaper)
          R.id.menu_ic_rate -> mainActivity.openAppInGp(mainActivity.packageName)
          R.id.menu_ic_more_apps -> mainActivity.moreApps()
          R.id.menu_ic_level_1 -> changeLevel(Difficulty.Level1)
          R.id.menu_ic_level_2 -> changeLevel(Difficulty.Level2)
          R.id.menu_ic_level_3 -> changeLevel(Difficulty.Level3)
          R.id.menu_ic_level_4 -> changeLevel(Difficulty.Level4)
          R.id.menu_ic_level_5 -> changeLevel(Difficulty.Level5)
          R.id.menu_ic_level_6 -> changeLevel(Difficulty.Level6)
          R.id.menu_ic_level_7 -> changeLevel(Difficulty.Level7)
          R.id.menu_ic_level_auto -> changeLevel(Difficulty.Auto)
          R.id.menu_ic_save_to_gallery -> mainActivity.showOfferDialog(RewardedType.SaveToGallery)
        }
        // Returns true for every item, so clicks on ids not matched above are consumed and nothing
        // else handles them.
        true
      }
      inflate(R.menu.menu_puzzle)
    }
  }

  fun setup() {
    puzzleContainer = mainActivity.findViewById(R.id.puzzleScreen)
    ivPuzzle = mainActivity.findViewById(R.id.ivPuzzle)

    puzzleContainer.callback = this

    mainActivity.findViewById<ImageButton>(R.id.ibOptionsPuzzle).setOnClickListener {
      clickSound()
      val level = popupMenu.menu.getItem(0)
      // Relies on the first menu item holding the level submenu, with its items in Difficulty
      // ordinal order. The stored value is checked, so Auto is shown as Auto rather than as the
      // level it resolves to.
      level.subMenu!!.getItem(JigsawApp.prefs.difficulty.ordinal).isChecked = true
      popupMenu.show()
    }

    mainActivity.findViewById<ImageButton>(R.id.ibHelp).setOnClickListener {
      clickSound()
      if (ivPuzzle.visibility == View.VISIBLE) ivPuzzle.visibility = View.INVISIBLE
      else ivPuzzle.visibility = View.VISIBLE
    }
  }

  fun show(index: Int, asset: AssetPreview) {
    curAsset = asset
    imageIndex = index
    // Hides and clears the reference image, so the previous picture is not shown while the new one
    // is cut.
    ivPuzzle.visibility = View.INVISIBLE
    ivPuzzle.setImageBitmap(null)
    puzzleContainer.visibility = View.VISIBLE
    setLevel(difficulty)
  }

  fun hide() {
    puzzleContainer.visibility = View.GONE
  }

  /**
   * True when no piece is movable, which includes an empty piece list.
   */
  private fun isPuzzleFinished(): Boolean {
    puzzleImageViews.forEach {
      if (it.isMovable) {
        return@isPuzzleFinished false
      }
    }
    return true
  }

  override fun onPieceSnapped() {
    if (isPuzzleFinished()) {
      winSound()

      // Marks the image solved before showWinDialog runs, because that dialog checks
      // areAllImagesSolved.
      JigsawApp.prefs.setImageSolved(imageIndex, true)
      showWinDialog()
      JigsawApp.prefs.setImageLocked(imageIndex + 1, false)
      // Counts the solve only while the stored setting is Auto, which is what getAutoDifficulty
      // reads.
      if (JigsawApp.prefs.difficulty == Difficulty.Auto) JigsawApp.prefs.solvedCount++
      mainActivity.unlockNextImage()
    } else {
      correctSound()
    }
  }

  private fun showWinDialog() {
    // Gives 0 when the images have not loaded, which falls through to the regular win dialog.
    val total = mainActivity.model.images.value?.size ?: 0
    if (total > 0 && JigsawApp.prefs.areAllImagesSolved(total)) {
      AlertDialog.Builder(mainActivity)
        .setTitle(R.string.win_dialog_title).setMessage(R.string.congrats_dialog_msg).setPositiveButton(
          R.string.congrats_dialog_more
        ) { d, _ ->
          clickSound()
          d.dismiss()
          mainActivity.openAppInGp(mainActivity.getString(R.string.congrats_app_bundle))
        }.setNeutralButton(R.string.win_dialog_cancel) { d, _ ->
          clickSound()
          d.dismiss()
          mainActivity.show(Screen.Gallery, false)
        }.show()
    } else {
      AlertDialog.Builder(mainActivity)
        .setTitle(R.string.win_dialog_title).setMessage(R.string.win_dialog_msg).setPositiveButton(
          R.string.set_as_wallpaper
        ) { d, _ ->
          clickSound()
          d.dismiss()
          mainActivity.showOfferDialog(RewardedType.SetAsWallpaperAndReturnToGallery)
        }.setNegativeButton(R.string.save_to_gallery) { d, _ ->
          clickSound()
          d.dismiss()
          mainActivity.showOfferDialog(RewardedType.SaveToGalleryAndReturnToGallery)
        }.setNeutralButton(R.string.win_dialog_cancel) { d, _ ->
          clickSound()
          d.dismiss()
          mainActivity.show(Screen.Gallery, false)
        }.show()
    }
  }

  private fun changeLevel(value: Difficulty) {
    // Compares resolved levels. If Auto currently resolves to Level3 and Level3 is picked, the
    // pref is saved but the board is not rebuilt.
    val oldDifficulty = difficulty
    JigsawApp.prefs.difficulty = value
    val newDifficulty = difficulty
    if (oldDifficulty != newDifficulty) {
      setLevel(newDifficulty)
    }
  }

  private fun setLevel(difficulty: Difficulty) {
    val rows = difficulty.rows
    val cols = difficulty.columns
    // Clears the tray and the container before the old views are dropped from the list, so no
    // stale pieces are left.
    mainActivity.findViewById<LinearLayout>(R.id.llPieces).removeAllViews()
    puzzleContainer.removePuzzlePieces(puzzleImageViews)
    puzzleImageViews.clear()
    puzzleContainer.rows = rows
    puzzleContainer.columns = cols
    // Posting waits for ivPuzzle's layout, so its width and height are non-zero when the pieces
    // are sized.
    ivPuzzle.post {
      cutToPieces(rows, cols)
    }
  }

  private fun cutToPieces(rows: Int, cols: Int) {
    mainActivity.lifecycleScope.launch(Dispatchers.Main) {
      // The bitmap is requested at ivPuzzle's width. A null result ends the coroutine with the
      // board left empty.
      val bitmap = curAsset.getImageBitmap(ivPuzzle.width) ?: return@launch
      ivPuzzle.setImageBitmap(bitmap)
      val pieces = cutter.splitImage(bitmap, rows, cols)
      pieces.forEach {
        PuzzleImageView(mainActivity).run {
          puzzlePiece = it
          // For example, scaleX 1.0 with a 600px ivPuzzle and 4 columns gives a 150px piece, plus
          // the 4sdp margins set below.
          val width = (it.scaleX * ivPuzzle.width / cols).roundToInt()
          val height = (it.scaleY * ivPuzzle.height / rows).roundToInt()
          layoutParams = LinearLayout.LayoutParams(width, height).also { ll ->
            ll.marginStart = mainActivity.resources.getDimension(R.dimen._4sdp).toInt()
            ll.marginEnd = mainActivity.resources.getDimension(R.dimen._4sdp).toInt()
          }
          scaleType = ImageView.ScaleType.FIT_CENTER
          setImageBitmap(it.bmp)
          puzzleImageViews.add(this)
        }
      }

      // shuffled returns a copy, so only the tray order is random and puzzleImageViews keeps the
      // cut order.
      puzzleImageViews.shuffled().forEach {
        mainActivity.findViewById<LinearLayout>(R.id.llPieces).addView(it)
      }

      mainActivity.findViewById<LinearLayout>(R.id.llPieces).apply {
        // Runs after the tray lays out its new children, so height includes every piece. Removing
        // children later cannot shrink it below that height.
        post {
          minimumHeight = height // freeze height
        }
      }
    }
  }
}

/*
 * Runs the gallery screen: a grid is bound to an adapter fed by the model's preview LiveData, and
 * each tap either opens the puzzle screen or, for a locked image, shows a rewarded offer. The
 * options button opens a popup menu whose submenu sets the difficulty in preferences and checks
 * the current one before showing. indexToSolve is set on tap and read later by getSelectedImage,
 * and positionToUnlock is held until unlockImage clears that lock and refreshes the grid. setup
 * must run before the screen is used.
 */
package com.d.jigsaw.controllers

import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import androidx.appcompat.widget.PopupMenu
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.adapters.GalleryAdapter
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp

class GalleryVc(private val mainActivity: MainActivity) {

    private val galleryAdapter: GalleryAdapter by lazy {
        GalleryAdapter(mainActivity)
    }

    /**
     * Created on the first tap of the options button; the click listener is attached before the
     * menu resource is inflated.
     */
    private val popupMenu: PopupMenu by lazy {
        PopupMenu(mainActivity, mainActivity.findViewById<ImageButton>(R.id.ibOptionsGallery)).apply {
            setOnMenuItemClickListener { onMenuItemClick(it) }
            inflate(R.menu.menu_gallery)
        }
    }

    /**
     * Set from the adapter's item position on tap, so it must index both the model list and the
     * adapter.
     */
    var indexToSolve = 0

    /**
     * Stays 0 until a locked image is tapped, so unlockImage before such a tap targets position 0.
     */
    private var positionToUnlock = 0

    // Falls back to the adapter when the model's image list isn't loaded yet
    fun getSelectedImage(): AssetPreview {
        val images = mainActivity.model.images.value
        return if (images.isNullOrEmpty()) {
            galleryAdapter.getItemWithIndex(indexToSolve)
        } else {
            images[indexToSolve]
        }
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        clickSound()
        when (item.itemId) {
            R.id.menu_ic_level_1 -> changeLevel(Difficulty.Level1)
            R.id.menu_ic_level_2 -> changeLevel(Difficulty.Level2)
            R.id.menu_ic_level_3 -> changeLevel(Difficulty.Level3)
            R.id.menu_ic_level_4 -> changeLevel(Difficulty.Level4)
            R.id.menu_ic_level_5 -> changeLevel(Difficulty.Level5)
            R.id.menu_ic_level_6 -> changeLevel(Difficulty.Level6)
            R.id.menu_ic_level_7 -> changeLevel(Difficulty.Level7)
            R.id.menu_ic_level_auto -> changeLevel(Difficulty.Auto)
            R.id.menu_ic_rate -> mainActivity.openAppInGp(mainActivity.packageName)
            R.id.menu_ic_more_apps -> mainActivity.moreApps()
        }
        // Returns true for every id, including unmatched ones, so each click counts as handled.
        return true
    }

    private fun changeLevel(difficulty: Difficulty) {
        JigsawApp.prefs.difficulty = difficulty
    }

    fun setup() {
        mainActivity.findViewById<GridView>(R.id.gvGallery).adapter = galleryAdapter
        mainActivity.findViewById<GridView>(R.id.gvGallery).setOnItemClickListener { _, _, position, _ ->
            clickSound()
            // Lock state is keyed by the adapter's item position, not the raw grid position.
            if (JigsawApp.prefs.isImageLocked(galleryAdapter.getItemPosition(position))) {
                positionToUnlock = galleryAdapter.getItemPosition(position)
                mainActivity.showOfferDialog(RewardedType.UnlockImage)
            } else {
                indexToSolve = galleryAdapter.getItemPosition(position)
                mainActivity.show(Screen.Puzzle)
            }
        }
        mainActivity.findViewById<ImageButton>(R.id.ibOptionsGallery).setOnClickListener {
            clickSound()
            // Relies on the submenu order matching Difficulty ordinals: ordinal 2 checks the third
            // entry.
            popupMenu.menu.getItem(0).subMenu?.let {
                it.getItem(JigsawApp.prefs.difficulty.ordinal).isChecked = true
            }
            popupMenu.show()
        }
        // Each emitted preview list replaces the adapter's data; the observer is attached before
        // loadImages so the first result is caught.
        mainActivity.model.previews.observe(mainActivity, {
            galleryAdapter.setPreviews(it)
        })
        mainActivity.model.loadImages()
    }

    fun show() {
        mainActivity.findViewById<View>(R.id.galleryScreen).visibility = View.VISIBLE
    }

    fun hide() {
        mainActivity.findViewById<View>(R.id.galleryScreen).visibility = View.GONE
    }

    fun unlockImage() {
        JigsawApp.prefs.setImageLocked(positionToUnlock, value = false)
        refreshGallery()
    }

    fun refreshGallery() {
        galleryAdapter.notifyDataSetChanged()
    }

}

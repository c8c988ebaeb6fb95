/*
 * Hosts three screen controllers (start, gallery, puzzle) in one layout and switches between them
 * by showing one and hiding the other two. Navigation first records a destinationScreen and then
 * either switches at once or waits for interstitial-ad callbacks to switch. Rewarded ads gate
 * saving to the gallery, setting a wallpaper and unlocking images: showOfferDialog stores the
 * pending RewardedType in curRewardedType, and onRewarded carries it out. A storage permission
 * prompt can interrupt an offer, which onRequestPermissionsResult then reopens. Save results come
 * back through the view model's savedToGalleryEvent and are shown as toasts.
 */
package com.d.jigsaw.activities

import android.app.AlertDialog
import android.app.WallpaperManager
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.d.jigsaw.R
import com.d.jigsaw.ads.BannerActivity
import com.d.jigsaw.ads.ConsentHelper
import com.d.jigsaw.ads.InterAdManager
import com.d.jigsaw.ads.InterCallback
import com.d.jigsaw.ads.RewardedAdManager
import com.d.jigsaw.ads.RewardedCallback
import com.d.jigsaw.ads.initAds
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.controllers.GalleryVc
import com.d.jigsaw.controllers.PuzzleVc
import com.d.jigsaw.controllers.StartVc
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.VIEWER_STORAGE_REQUEST_CODE
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.hasStoragePermissions
import com.d.jigsaw.util.isStoragePermissionsGranted
import com.d.jigsaw.util.requestStoragePermission
import com.d.jigsaw.viewModel.MainActivityVm
import java.io.IOException

class MainActivity : BannerActivity(), InterCallback, RewardedCallback {
    private lateinit var interAdManager: InterAdManager
    private lateinit var rewardedAdManager: RewardedAdManager
    private lateinit var startVc: StartVc
    private lateinit var galleryVc: GalleryVc
    private lateinit var puzzleVc: PuzzleVc
    lateinit var model: MainActivityVm

    override var layoutId: Int = R.layout.activity_main

    private var destinationScreen = Screen.Start
    private var currentScreen = Screen.Start
    private var curRewardedType = RewardedType.None

    override fun onCreate(savedInstanceState: Bundle?) {
        initAds(this)
        super.onCreate(savedInstanceState)
        // AndroidViewModelFactory gives the view model access to the Application, and the provider
        // hands back the same MainActivityVm across configuration changes.
        model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)).get(MainActivityVm::class.java)
        interAdManager = InterAdManager(this, this)
        rewardedAdManager = RewardedAdManager(this, this)

        startVc = StartVc(this)
        galleryVc = GalleryVc(this)
        puzzleVc = PuzzleVc(this)

        // All three controllers are set up before showNextScreen runs, because it shows and hides
        // each of them.
        startVc.setup()
        galleryVc.setup()
        puzzleVc.setup()

        // destinationScreen starts as Start, so this first call shows the start screen and hides
        // the other two.
        showNextScreen()

        model.savedToGalleryEvent.observe(this) {
            // An empty result is reported as an error; any other value is inserted into the
            // saved_to message.
            if (it.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.saved_to, it), Toast.LENGTH_SHORT).show()
            }
        }

        // Difficulty is reset to Auto on every creation, overwriting whatever was stored in prefs.
        JigsawApp.prefs.difficulty = Difficulty.Auto

        ConsentHelper(this).checkConsent()
    }

    override fun onPause() {
        super.onPause()
        rewardedAdManager.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        // An interstitial is requested on each resume so that one may be ready when show() needs
        // it.
        interAdManager.loadInterstitial()
        rewardedAdManager.onActivityResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        rewardedAdManager.onActivityDestroy()
    }

    override fun onBackPressed() {
        // Back goes from Puzzle to Gallery and from Gallery to Start without an interstitial; on
        // Start or None the default back handling runs.
        when (currentScreen) {
            Screen.Gallery -> {
                destinationScreen = Screen.Start
                showNextScreen()
            }
            Screen.Puzzle -> {
                destinationScreen = Screen.Gallery
                showNextScreen()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * With withInter the switch is left to the ad callbacks: onInterReadyToShow switches after a
     * delay and onInterFailedToLoad switches at once.
     */
    fun show(screen: Screen, withInter: Boolean = true) {
        destinationScreen = screen
        if (withInter) showInter() else showNextScreen()
    }

    fun unlockNextImage() {
        galleryVc.refreshGallery()
    }

    private val handler by lazy { Handler() }
    private fun showNextScreenWithDelay() {
        // The screen switch runs 1000 ms after the interstitial reports it is ready to show.
        handler.postDelayed({ showNextScreen() }, 1000)
    }

    private fun showNextScreen() {
        when (destinationScreen) {
            Screen.Gallery -> {
                galleryVc.show()
                startVc.hide()
                puzzleVc.hide()
                currentScreen = Screen.Gallery
            }

            Screen.Puzzle -> {
                // The puzzle reads the gallery's indexToSolve and selected image, so the gallery
                // selection has to be set before navigating to Puzzle.
                puzzleVc.show(galleryVc.indexToSolve, galleryVc.getSelectedImage())
                startVc.hide()
                galleryVc.hide()
                currentScreen = Screen.Puzzle
            }

            Screen.Start -> {
                startVc.show()
                galleryVc.hide()
                puzzleVc.hide()
                currentScreen = Screen.Start
            }

            else -> {
                // A None destination, for example from a second showNextScreen call, only sets
                // currentScreen to None and leaves the controllers' visibility unchanged, so back
                // then falls through to the default handling.
                currentScreen = Screen.None
            }
        }
        // Clearing the destination makes any repeated call a no-op switch instead of showing the
        // same screen again.
        destinationScreen = Screen.None
    }

    private fun showInter() {
        interAdManager.showInterstitial()
    }

    override fun onInterReadyToShow() {
        showNextScreenWithDelay()
    }

    override fun onInterFailedToLoad() {
        showNextScreen()
    }

    /**
     * Closing the ad needs no action, because the switch was already scheduled or done in the
     * ready or failed callbacks.
     */
    override fun onInterClosed() {}


    fun showOfferDialog(rewardedType: RewardedType) {
        // Saving to the gallery needs storage permission; ask for it first
        if ((rewardedType == RewardedType.SaveToGallery
                    || rewardedType == RewardedType.SaveToGalleryAndReturnToGallery)
            && !hasStoragePermissions(this)
        ) {
            // The requested type is kept so onRequestPermissionsResult can reopen this same offer
            // once storage permission is granted, under the requestCode checked there.
            curRewardedType = rewardedType
            requestStoragePermission(this, VIEWER_STORAGE_REQUEST_CODE)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(rewardedType.titleResId)
            .setMessage(rewardedType.msgResId)
            .setPositiveButton(R.string.ok) { di, _ ->
                clickSound()
                di.dismiss()
                // The type is recorded before the ad is shown so that reward() knows which action
                // to perform when onRewarded arrives.
                curRewardedType = rewardedType
                if (!rewardedAdManager.isRewardedReady()) {
                    Toast.makeText(
                        this,
                        R.string.rewarded_not_ready,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Clearing the type here keeps a later reward from acting on an offer whose ad
                    // was never shown.
                    curRewardedType = RewardedType.None
                    return@setPositiveButton
                }
                rewardedAdManager.showRewarded()
            }
            .setNegativeButton(R.string.no) { di, _ ->
                clickSound()
                // Declining a ReturnToGallery offer still goes back to the gallery, without an
                // interstitial; other types stay on the current screen.
                when (rewardedType) {
                    RewardedType.SetAsWallpaperAndReturnToGallery
                    , RewardedType.SaveToGalleryAndReturnToGallery -> {
                        show(Screen.Gallery, false)
                    }
                    else -> {}
                }
                curRewardedType = RewardedType.None
                di.dismiss()
            }
            .show()
    }

    override fun onRewardedReadyToShow() {}
    override fun onRewardedFailedToLoad() {}
    override fun onRewarded() {
        reward()
    }

    private fun reward() {
        // Each action works on the puzzle controller's current asset; the ReturnToGallery variants
        // then navigate to Gallery without an interstitial.
        when (curRewardedType) {
            RewardedType.SaveToGalleryAndReturnToGallery -> {
                saveToGallery(puzzleVc.curAsset)
                show(Screen.Gallery, false)
            }

            RewardedType.SetAsWallpaperAndReturnToGallery -> {
                setAsWallpaper(puzzleVc.curAsset)
                show(Screen.Gallery, false)
            }

            RewardedType.UnlockImage -> {
                galleryVc.unlockImage()
            }

            RewardedType.SaveToGallery -> {
                saveToGallery(puzzleVc.curAsset)
            }

            RewardedType.SetAsWallpaper -> {
                setAsWallpaper(puzzleVc.curAsset)
            }

            else -> {}
        }
    }

    private fun setAsWallpaper(asset: AssetPreview) {
        val myWallpaperManager = WallpaperManager.getInstance(applicationContext);
        try {
            // use closes the asset stream after setStream, including when setStream throws.
            assets.open(asset.filePath).use { myWallpaperManager.setStream(it) }
            Toast.makeText(this, R.string.set_as_wallpaper_success, Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace();
            // On an IOException the toast appends the exception message to the generic error text.
            Toast.makeText(this, getString(R.string.error_occurred) + " " + e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveToGallery(asset: AssetPreview) {
        // The outcome reaches the user through the savedToGalleryEvent observer registered in
        // onCreate.
        model.saveAssetToGallery(this, asset)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only VIEWER_STORAGE_REQUEST_CODE belongs to the storage prompt from showOfferDialog. On
        // denial the pending offer is dropped so a later reward cannot act on it.
        if (requestCode == VIEWER_STORAGE_REQUEST_CODE) {
            // Once permission is granted, the reopened call passes the hasStoragePermissions
            // check, so the offer dialog for the same type now appears instead of a second prompt.
            if (isStoragePermissionsGranted(requestCode, grantResults)) {
                showOfferDialog(curRewardedType)
            } else {
                curRewardedType = RewardedType.None
            }
        }
    }
}

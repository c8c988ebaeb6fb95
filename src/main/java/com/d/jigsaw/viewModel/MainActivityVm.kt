/*
 * Loads the file names of two asset folders into observable lists of AssetPreview, and runs
 * one-off UI jobs in viewModelScope: drawing an asset's bitmap into an ImageView and copying an
 * asset to the gallery. Call loadImages to fill images and previews; save results arrive through
 * savedToGalleryEvent.
 */
package com.d.jigsaw.viewModel

import android.app.Activity
import android.app.Application
import android.widget.ImageView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.FOLDER_IMAGES
import com.d.jigsaw.util.FOLDER_PREVIEWS
import com.d.jigsaw.util.copyFromAssetToGalleryAsync
import com.hadilq.liveevent.LiveEvent
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivityVm(application: Application) : AndroidViewModel(application) {

    val images = MutableLiveData<List<AssetPreview>>(listOf())
    val previews = MutableLiveData<List<AssetPreview>>(listOf())

    private val savedToGalleryLiveEvent = LiveEvent<String>()
    val savedToGalleryEvent: LiveData<String> = savedToGalleryLiveEvent

    fun loadImages() {
        viewModelScope.launch {
            // The folders load one after another on the IO dispatcher, so previews is set only
            // after images is.
            images.value = loadFromAssets(FOLDER_IMAGES)
            previews.value = loadFromAssets(FOLDER_PREVIEWS)
        }
    }

    private suspend fun loadFromAssets(folderName: String): List<AssetPreview> {
        return withContext(Dispatchers.IO) {
            try {
                val assets = getApplication<JigsawApp>().assets
                // A null listing counts as empty, and an IOException also yields an empty list, so
                // the lists are never null.
                val fileNames = assets.list(folderName) ?: emptyArray()
                if (fileNames.isEmpty()) return@withContext listOf<AssetPreview>()
                fileNames.map {
                    AssetPreview(assets, folderName, it)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                emptyList()
            }
        }
    }

    fun setPreviewBitmapTo(fromAsset: AssetPreview, toImageView: ImageView) {
        viewModelScope.launch {
            val bitmap = fromAsset.getImageBitmap()
            // viewModelScope runs on the main thread, so the view can be updated here.
            toImageView.setImageBitmap(bitmap)
        }
    }

    fun saveAssetToGallery(activity: Activity, asset: AssetPreview) {
        viewModelScope.launch {
            val uri = copyFromAssetToGalleryAsync(activity, asset)
            // LiveEvent delivers the URI string once instead of holding it as lasting state.
            savedToGalleryLiveEvent.value = uri
        }
    }
}

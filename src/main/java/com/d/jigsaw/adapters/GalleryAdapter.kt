/*
 * Gallery adapter that places native ad rows among the image previews. setPreviews asks
 * NativeAdManager for up to five ads, one per seven previews. When the manager reports a load,
 * updateAds copies its ads into the local list and redraws, which changes getCount,
 * getItemViewType and getItemPosition together. Until any ad has loaded, every position is an
 * image row and maps to the same preview index.
 */
package com.d.jigsaw.adapters

import android.view.View
import android.view.ViewGroup

import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.ads.NativeAdManager
import com.d.jigsaw.ads.TemplateView
import com.d.jigsaw.util.AssetPreview
import com.google.android.gms.ads.formats.UnifiedNativeAd

class GalleryAdapter(mainActivity: MainActivity) : BaseGalleryAdapter(mainActivity) {

    private val nativeAdManager: NativeAdManager
    private val ads: MutableList<UnifiedNativeAd>

    init {
        nativeAdManager = NativeAdManager(mainActivity, object : NativeAdManager.Callback {
            override fun onNativeLoaded() {
                updateAds()
            }

            // A failed load leaves the current ad list unchanged.
            override fun onNativeFailedToLoad() {
            }
        })
        ads = mutableListOf()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View

        if (getItemViewType(position) == VT_IMG) {
            v = getItemView(position, convertView, parent)
        } else {
            val holder: NativeAdViewHolder
            if (convertView == null) {
                v = inflater.inflate(R.layout.item_native_ad, parent, false)
                holder = NativeAdViewHolder(v)
                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as NativeAdViewHolder
            }
            // The ad slot at k times SHOW_AD_EVERY shows ad index k minus 1, so position 14
            // populates ad 1.
            nativeAdManager.populate(holder.nativeAd, position / SHOW_AD_EVERY - 1)
        }

        return v
    }

    override fun getCount(): Int {
        return previews.size + ads.size
    }

    // Maps an adapter position to a preview index by skipping the ad slots before it
    override fun getItemPosition(position: Int): Int {
        if (ads.isEmpty()) {
            return position
        }
        // With 2 ads, position 15 has 15/7 = 2 slots before it and maps to preview 13; the cap
        // stops positions past the last ad from subtracting slots that hold no ad.
        val adsBefore = (position / SHOW_AD_EVERY).coerceAtMost(ads.size)
        return position - adsBefore
    }

    override fun getItemViewType(position: Int): Int {
        if (ads.isEmpty()) {
            return VT_IMG
        }
        // An ad row needs a positive multiple of SHOW_AD_EVERY whose slot number has a loaded ad;
        // with 2 ads, positions 7 and 14 are ads but 21 is an image.
        return if (position > 0 && position % SHOW_AD_EVERY == 0) {
            if (position / SHOW_AD_EVERY > ads.size) {
                VT_IMG
            } else VT_AD
        } else VT_IMG
    }

    override fun setPreviews(images: List<AssetPreview>) {
        super.setPreviews(images)
        // With 20 previews this requests 20/7 = 2 ads; fewer than 7 previews request none, and 42
        // or more are capped at 5.
        val numberOfAds = (images.size / SHOW_AD_EVERY).coerceAtMost(5)
        if (numberOfAds > 0) {
            nativeAdManager.loadNatives(numberOfAds)
        }
    }

    private fun updateAds() {
        // Replaces the local list with the manager's current ads instead of appending to it.
        ads.clear()
        ads.addAll(nativeAdManager.unifiedNativeAds)
        notifyDataSetChanged()
    }

    inner class NativeAdViewHolder(v: View) {
        val nativeAd: TemplateView = v.findViewById(R.id.nativeAd)
    }
}

/*
 * Base for gallery grids of AssetPreview images. It holds the preview list, draws image rows with
 * a lock or solved badge, and leaves the mapping from adapter position to preview index to
 * subclasses through getItemPosition. getItem and the badge lookups both go through that mapping,
 * so a subclass that inserts extra rows must keep it consistent with getCount and its view types.
 * setPreviews replaces the list and asks the view to redraw, and bitmaps are handed to the
 * activity's model to load into the row's ImageView.
 */
package com.d.jigsaw.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.util.AssetPreview

abstract class BaseGalleryAdapter(mainActivity: MainActivity) : BaseAdapter() {

    companion object {
        /**
         * Two view types are declared so a subclass can mix ad rows with image rows; VT_IMG is 0
         * and VT_AD is 1.
         */
        const val VT_COUNT = 2
        internal val VT_IMG = 0
        const val VT_AD = 1
        /**
         * Spacing of ad slots for subclasses: with 7, slots fall at positions 7, 14, 21 and so on.
         */
        const val SHOW_AD_EVERY = 7
    }

    protected val inflater: LayoutInflater = LayoutInflater.from(mainActivity)
    private val mainActivity: MainActivity

    protected val previews: MutableList<AssetPreview> = mutableListOf()

    init {
        this.mainActivity = mainActivity
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItemView(position, convertView, parent)
    }

    protected fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        val holder: ViewHolder
        if (v == null) {
            v = inflater.inflate(R.layout.item_gallery, parent, false)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            holder = v.tag as ViewHolder
        }
        val item = getItem(position)
        // Clears the old bitmap first so a recycled row does not show another image before the
        // model sets this one.
        holder.ivPreview.setImageBitmap(null)
        mainActivity.model.setPreviewBitmapTo(item, holder.ivPreview)

        // Lock wins over solved, and both are looked up by preview index rather than adapter
        // position, so ad rows placed earlier do not shift which image's status is shown.
        if (JigsawApp.prefs.isImageLocked(getItemPosition(position))) {
            holder.vLockBg.visibility = View.VISIBLE
            holder.ivLock.visibility = View.VISIBLE
            holder.ivLock.setImageResource(R.drawable.ic_lock)
        } else if (JigsawApp.prefs.isImageSolved(getItemPosition(position))) {
            // Each branch sets both views' visibility because a recycled row keeps the state of
            // the image it showed before.
            holder.vLockBg.visibility = View.GONE
            holder.ivLock.visibility = View.VISIBLE
            holder.ivLock.setImageResource(R.drawable.ic_solved)
        } else {
            holder.vLockBg.visibility = View.GONE
            holder.ivLock.visibility = View.GONE
        }
        return v
    }

    abstract fun getItemPosition(position: Int): Int

    override fun getViewTypeCount(): Int {
        return VT_COUNT
    }

    /**
     * Counts previews only; a subclass that adds rows overrides this.
     */
    override fun getCount(): Int {
        return previews.size
    }

    override fun getItem(adapterPosition: Int): AssetPreview {
        return previews[getItemPosition(adapterPosition)]
    }

    /**
     * Indexes the preview list directly, skipping the position mapping that getItem applies.
     */
    fun getItemWithIndex(index: Int): AssetPreview {
        return previews[index]
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the passed list do not
     * alter what is shown.
     */
    open fun setPreviews(images: List<AssetPreview>) {
        previews.clear()
        if (!images.isEmpty()) {
            previews.addAll(images)
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(v: View) {
        val ivPreview: ImageView = v.findViewById(R.id.ivPreview)
        val vLockBg: View = v.findViewById(R.id.vLockBg)
        val ivLock: ImageView = v.findViewById(R.id.ivLock)
    }
}

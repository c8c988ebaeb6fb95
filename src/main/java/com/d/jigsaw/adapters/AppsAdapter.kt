/*
 * Supplies a fixed three-row list (puzzles, rate, more apps) to an Android list view, each row
 * showing an icon, title and subtitle taken from resource ids. getView reuses row views through a
 * ViewHolder kept in the view's tag, so findViewById runs only when a row is first inflated. Item
 * ids are simply the row positions.
 */
package com.d.jigsaw.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.d.jigsaw.R

class AppsAdapter(activity: Activity) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    private val apps = listOf(
        AppData(R.mipmap.ic_launcher, R.string.app_name, R.string.view_puzzles, AppAction.Puzzles),
        AppData(R.drawable.ic_rate, R.string.rate_title, R.string.rate_subtitle, AppAction.Rate),
        AppData(R.drawable.ic_more_apps, R.string.more_apps_title, R.string.more_apps_subtitle, AppAction.MoreApps)
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val v: View
        // A recycled view already carries the holder set when it was inflated; the cast relies on
        // every row coming from item_app.
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_app, parent, false)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }
        val item = getItem(position)
        holder.ivIcon.setImageResource(item.iconResId)
        holder.tvTitle.setText(item.titleResId)
        holder.tvSubtitle.setText(item.subtitleResId)
        // Only the Puzzles row hides tvAd and every other action shows it; both branches are
        // needed because a recycled view keeps whatever visibility its last row set.
        when (item.action) {
            AppAction.Puzzles -> holder.tvAd.visibility = View.GONE
            else -> holder.tvAd.visibility = View.VISIBLE
        }

        return v
    }

    override fun getItem(position: Int): AppData {
        return apps[position]
    }

    override fun getCount(): Int {
        return apps.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(v: View) {
        val ivIcon = v.findViewById<ImageView>(R.id.ivIcon)
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = v.findViewById<TextView>(R.id.tvSubtitle)
        val tvAd = v.findViewById<TextView>(R.id.tvAd)
    }
}

/*
 * Wires the start screen's app list to actions and shows or hides the screen. setup must run once
 * before taps on the list do anything; show and hide only switch the startScreen frame between
 * visible and gone.
 */
package com.d.jigsaw.controllers

import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.adapters.AppAction
import com.d.jigsaw.adapters.AppsAdapter
import com.d.jigsaw.app.Screen
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp

class StartVc(private val mainActivity: MainActivity) {

    /**
     * Built on first access, which happens in setup.
     */
    private val appsAdapter by lazy { AppsAdapter(mainActivity) }

    fun setup() {
        mainActivity.findViewById<ListView>(R.id.lvApps).adapter = appsAdapter
        mainActivity.findViewById<ListView>(R.id.lvApps).setOnItemClickListener { _, _, position, _ ->
            clickSound()
            // Each tap plays the click sound and then acts on the tapped item's action. Puzzles
            // opens the gallery, OpenAppInGp reads bundleId as a string resource, Rate opens this
            // app's own package, and any other action does nothing.
            appsAdapter.getItem(position).apply {
                when (action) {
                    AppAction.Puzzles -> mainActivity.show(Screen.Gallery)
                    AppAction.OpenAppInGp -> mainActivity.openAppInGp(mainActivity.getString(bundleId))
                    AppAction.Rate -> mainActivity.openAppInGp(mainActivity.packageName)
                    AppAction.MoreApps -> mainActivity.moreApps()
                    else -> Unit
                }
            }
        }
    }

    fun show() {
        mainActivity.findViewById<FrameLayout>(R.id.startScreen).visibility = View.VISIBLE
    }

    fun hide() {
        mainActivity.findViewById<FrameLayout>(R.id.startScreen).visibility = View.GONE
    }
}

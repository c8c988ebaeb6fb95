package com.d.jigsaw.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.d.jigsaw.R

/**
 * Opens the Play listing of the given package, in the Play app or else as a web page.
 */
fun Activity.openAppInGp(bundleId: String) = openInGp("details?id=$bundleId", "apps/details?id=$bundleId")

/**
 * Opens the developer's page on Play.
 */
fun Activity.moreApps() = getString(R.string.developer_id).let { openInGp("dev?id=$it", "apps/dev?id=$it") }

/**
 * The market scheme opens the Play app; with no app to take it, the same path opens on the Play
 * website.
 */
private fun Activity.openInGp(marketPath: String, webPath: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$marketPath")))
    } catch (e: ActivityNotFoundException) {
        // This second start is not caught, so a device with no browser either throws to the
        // caller.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/$webPath")))
    }
}

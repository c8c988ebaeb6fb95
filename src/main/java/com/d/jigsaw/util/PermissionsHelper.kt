/*
 * Checks and requests the storage write permission, and reads its result, showing an explanation
 * dialog first when the system says one is due. Both request codes use the same permission set, so
 * the result check accepts either one. A granted check also clears that permission's stored
 * denied-forever flag in the app prefs.
 */
package com.d.jigsaw.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp

const val VIEWER_STORAGE_REQUEST_CODE = 1
const val CROP_STORAGE_REQUEST_CODE = 2

private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun hasStoragePermissions(context: Context): Boolean = hasPermissions(context, PERMISSIONS_STORAGE)

/**
 * When any permission warrants a rationale, the dialog's OK button issues the same request and
 * Cancel leaves it unrequested. Otherwise the system prompt is shown at once.
 */
fun requestStoragePermission(activity: Activity, requestCode: Int) {
    var shouldExplainPermission = false
    for (permission in PERMISSIONS_STORAGE) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            shouldExplainPermission = true
            break
        }
    }
    if (shouldExplainPermission) {
        showStoragePermissionRational(activity, requestCode)
    } else {
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode)
    }
}

/**
 * Expects exactly one result, since only one permission is requested.
 */
fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray) =
    (requestCode == VIEWER_STORAGE_REQUEST_CODE || requestCode == CROP_STORAGE_REQUEST_CODE) &&
            grantResults.size == 1 && grantResults[0] == PERMISSION_GRANTED

private fun hasPermissions(context: Context, permissionList: Array<String>): Boolean {
    for (permission in permissionList)
        if (!hasPermission(context, permission))
            return false
    return true
}

private fun hasPermission(context: Context, permission: String): Boolean {
    // Every granted check resets the denied-forever flag as a side effect.
    val isGranted = ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED
    if (isGranted)
        JigsawApp.prefs.setIsPermissionDeniedForever(permission, false)
    return isGranted
}

/**
 * Mismatched lengths count as not granted, while two empty arrays yield true.
 */
fun isPermissionsGranted(permissionsToGrant: Array<String>, grantResults: IntArray): Boolean {
    if (permissionsToGrant.size != grantResults.size)
        return false
    for (result in grantResults)
        if (result != PERMISSION_GRANTED)
            return false
    return true
}

private fun showStoragePermissionRational(activity: Activity, requestCode: Int) {
    AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.storage_permissions_explanation))
        .setTitle(R.string.storage_permissions_title)
        .setPositiveButton(R.string.ok) { dialog, _ ->
            clickSound()
            ActivityCompat.requestPermissions(activity,
                PERMISSIONS_STORAGE,
                requestCode
            )
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            clickSound()
            dialog.dismiss()
        }
        .create()
        .show()
}

package com.vellera.stickies2go.perm

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat

object PermissionHelper {

    /**
     * True when the app may write external storage; otherwise asks for it (the answer lands in
     * the activity's onRequestPermissionsResult) and returns false.
     */
    fun isStoragePermissionGranted(activity: Activity): Boolean {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        return false
    }
}

/*
 * Hosts the app's single screen. It inflates the activity layout, makes the status bar translucent
 * over a stable layout, and adds one TabsHostFragment into the fragment container. After setup it
 * checks storage permission through PermissionHelper. Permission results arrive in
 * onRequestPermissionsResult, which logs a grant or shows an alert. Activity results with request
 * code REQUEST_LINK_TO_DBX are only printed as Dropbox success or failure; all other results go to
 * the superclass.
 */
package com.vellera.stickies2go.view

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import com.vellera.stickies2go.R
import com.vellera.stickies2go.perm.PermissionHelper
import com.vellera.stickies2go.view.fragments.TabsHostFragment
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.debug

class AirStickiesActivity : AppCompatActivity(), AnkoLogger {

    private val TAG = AirStickiesActivity::class.java.simpleName

    /**
     * Stays 0 and is compared in onActivityResult, so any result returned with request code 0 is
     * handled as the Dropbox link result.
     */
    private var REQUEST_LINK_TO_DBX = 0
    var i = 0

    /**
     * Created along with the activity and added to the container in onCreate; this field keeps a
     * handle to that same instance.
     */
    val thf = TabsHostFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.airstickies_activity)
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        val ft = fragmentManager.beginTransaction()

        ft.add(R.id.fragmentContainer, thf)
        ft.commit()

        // The Boolean this call returns is ignored here.
        PermissionHelper.isStoragePermissionGranted(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted or cancelled request comes back with empty arrays and is ignored.
        if (grantResults.isEmpty()) return
        // Only the first result is read; a granted one is just logged. Any other value warns
        // that stickies cannot be saved.
        if (grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
            debug("Permission: ${permissions.get(0)}" + "was ${grantResults.get(0)}")
        } else {
            alert("AirSync", "The App can't save Stickies without permission!") {
                positiveButton("Ok") {
                }
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == Activity.RESULT_OK) {
                println("*** Dropbox *** RESULT_OK")
            } else {
                println("*** Dropbox *** Link to Dropbox failed or was cancelled.")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

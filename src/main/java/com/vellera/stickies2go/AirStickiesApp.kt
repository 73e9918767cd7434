/*
 * Application class that turns on multidex before anything else runs, then reads the bundled
 * search script from assets on a background thread and gives the same text to both
 * SessionDataManager and SinglePageForm.
 */
package com.vellera.stickies2go

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.util.Log

import com.vellera.stickies2go.session.SessionDataManager
import com.vellera.stickies2go.view.SinglePageForm

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import org.jetbrains.anko.async

class AirStickiesApp : MultiDexApplication() {

    override fun attachBaseContext(base : Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // This runs off the main thread, so both JSCRIPT_FOR_SEARCH fields keep their earlier
        // values until loading finishes.
        async { loadJS() }
    }

    fun loadJS() {
        try {
            val r = BufferedReader(InputStreamReader(assets.open("html_search.js")));
            val total = StringBuilder();
            var line: String? = r.readLine();
            while (line != null) {
                // The lines are appended with no separator, so the script's line breaks are
                // dropped.
                total.append(line);
                line = r.readLine();
            }
            r.close();
            SessionDataManager.JSCRIPT_FOR_SEARCH = total.toString()
            SinglePageForm.JSCRIPT_FOR_SEARCH = total.toString()
            Log.d("AirStickiesApp", "loadJS->" +SessionDataManager.JSCRIPT_FOR_SEARCH)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

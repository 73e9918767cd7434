package com.vellera.stickies2go

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.vellera.stickies2go.view.AirStickiesActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The start: the app in its host, Robolectric, started as Android starts it (AirStickiesApp, then
 * AirStickiesActivity). It grants the storage permission, taps the tab button launch.tab (0 to 2),
 * keeps the main looper turning for launch.seconds, then prints the texts that the screen shows.
 * launch.token, if given, is stored as a finished Dropbox sign-in would store it.
 * Runs only on request: mvn test -Dtest=Launch -Dlaunch.tab=1 -Dlaunch.seconds=60
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("launch.token")?.let {
            app.getSharedPreferences("com.vellera.AirStickies", 0).edit().putString("access-token", it).commit()
        }
        val activity = Robolectric.buildActivity(AirStickiesActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val tab = System.getProperty("launch.tab", "0").toInt()
        activity.findViewById<Button>(intArrayOf(R.id.button1, R.id.button2, R.id.button3)[tab]).performClick()
        println("Stickies2Go is running; tab ${tab}.")
        val end = System.currentTimeMillis() + 1000 * System.getProperty("launch.seconds", "5").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is WebView -> Shadow.extract<ShadowWebView>(view).lastLoadData?.let {
                println(it.data.replace(Regex("<script.*?</script>|<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
            }
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}

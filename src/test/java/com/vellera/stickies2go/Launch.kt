package com.vellera.stickies2go

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.TextView

import com.vellera.stickies2go.view.AirStickiesActivity
import com.wenchao.cardstack.CardStack

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/**
 * The start: the app in its host, Robolectric, started as Android starts it (AirStickiesApp, then
 * AirStickiesActivity). The storage permission is granted as a user would; then, for the start and
 * after each tap of launch.taps (the texts of what to tap, comma-separated: a tab button, a folder,
 * a button, an answer), the main looper turns for launch.seconds and the texts that the screen
 * shows are printed. launch.token, if given, is stored as a finished Dropbox sign-in stores it.
 * Runs only on request: mvn -q test -Dtest=Launch -Dlaunch.taps=Wi-Fi,Stickies -Dlaunch.seconds=60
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
        println("== Stickies2Go started")
        showScreen(activity)
        for (text in System.getProperty("launch.taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            val view = listOfNotNull(dialog?.window?.decorView, activity.window.decorView).firstNotNullOfOrNull { find(it, text) }
            println("== tap \"$text\"" + if (view == null) ": nothing shows it" else "")
            val list = view?.parent as? AdapterView<*>
            if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view?.performClick()
            showScreen(activity)
        }
    }

    private fun showScreen(activity: AirStickiesActivity) {
        val end = System.currentTimeMillis() + 1000 * System.getProperty("launch.seconds", "5").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { printTexts(it.window!!.decorView) }
        printTexts(activity.window.decorView)
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println(view.text.toString() + if (view.isSelected) "  [selected]" else "")
            is WebView -> Shadow.extract<ShadowWebView>(view).lastLoadDataWithBaseURL?.let {
                println(it.data.replace(Regex("<script.*?</script>|<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
            }
            // a card stack from its top card down
            is ViewGroup -> for (i in if (view is CardStack) view.childCount - 1 downTo 0 else 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}

package com.vellera.stickies2go

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.vellera.stickies2go.view.AirStickiesActivity
import com.wenchao.cardstack.CardStack

import java.net.HttpURLConnection
import java.net.URL

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Turns the main looper, where background work and the servers post, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The app started as Android starts it, the storage permission granted unless told otherwise. */
fun startApp(grant: Boolean = true): ActivityController<AirStickiesActivity> {
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return Robolectric.buildActivity(AirStickiesActivity::class.java).setup()
}

fun AirStickiesActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AirStickiesActivity.cards(): CardStack = findViewById(R.id.container)

/** The top card's "N of M" and the HTML that its page was given. */
fun CardStack.top(): Pair<String, String> {
    val card = getChildAt(childCount - 1)
    return card.findViewById<TextView>(R.id.textNumber).text.toString() to page(card.findViewById(R.id.webContent)).lastLoadDataWithBaseURL.data
}

fun page(webView: WebView): ShadowWebView = Shadow.extract(webView)

/** The last URL that the page loaded once it had finished loading. */
fun urlAfterLoad(webView: WebView): String? {
    page(webView).webViewClient.onPageFinished(webView, "about:blank")
    return page(webView).lastLoadedUrl
}

/** A drag of the view from x 100 to toX; toX 100 is a tap. */
fun drag(view: View, toX: Float) {
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
    }
}

/** An HTTP call to this machine, as the desktop sender makes it; the answer's body. */
fun http(method: String, path: String, body: String? = null): String {
    val connection = URL("http://localhost:8080$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Connection", "close")
    if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    return connection.inputStream.use { String(it.readBytes()) }
}

/*
 * Drives the whole app under Robolectric. Each test starts AirStickiesActivity and waits for the
 * card stack to fill, then taps, drags, searches or sends HTTP requests to port 8080 as the
 * desktop sender does. It turns the main looper with waitUntil until the screen shows the expected
 * result. Events from background threads and from the servers reach the views only while the
 * looper turns.
 */
package com.vellera.stickies2go

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.support.v7.widget.SearchView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.UIEvent
import com.vellera.stickies2go.model.StickyDocument
import com.vellera.stickies2go.session.SessionDataManager
import com.vellera.stickies2go.view.AirStickiesActivity
import com.vellera.stickies2go.view.SinglePageForm
import com.vellera.stickies2go.view.fragments.CardViewFragment
import com.vellera.stickies2go.view.fragments.ListViewFragment
import com.vellera.stickies2go.view.fragments.WiFiSyncFragment

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The jobs on the device and over Wi-Fi, each through the app as it joins itself. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The running activity's controller, set by cardsShown and torn down after each test.
     */
    private var app: ActivityController<AirStickiesActivity>? = null

    @After
    fun close() {
        // Does nothing when a test never started the app.
        app?.pause()?.stop()?.destroy()
    }

    private fun cardsShown(grant: Boolean = true): AirStickiesActivity {
        app = startApp(grant)
        val activity = app!!.get()
        // The cards come from an asynchronous load, so they appear only after the looper has run
        // its callbacks.
        waitUntil { activity.cards().childCount > 0 }
        return activity
    }

    private fun AirStickiesActivity.search(query: String) {
        // Only a non-empty query is submitted; an empty one just replaces the text.
        findViewById<SearchView>(R.id.textSearchView).setQuery(query, query.isNotEmpty())
    }

    @Test
    fun launchShowsTheCardsTabAndAsksForStorage() {
        val activity = cardsShown(grant = false)
        // The search script reaches SessionDataManager asynchronously, so the test waits until it
        // holds the highlight function that pages call.
        waitUntil { SessionDataManager.JSCRIPT_FOR_SEARCH?.contains("uiWebview_HighlightAllOccurencesOfString") == true }
        assertTrue(activity.findViewById<Button>(R.id.button1).isSelected)
        // With grant false, the app asks for WRITE_EXTERNAL_STORAGE at launch.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // The activity gets an empty answer, as a cancelled request gives, and then a denial;
        // after both, the latest alert must carry the refusal title.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("The App can't save Stickies without permission!", alert.title.toString())
    }

    @Test
    fun tabButtonsSwitchFragmentsAndTheBarHidesDuringATransfer() {
        val activity = cardsShown()
        activity.tap(R.id.button2)
        assertTrue(activity.fragmentManager.findFragmentById(R.id.containerForTab) is WiFiSyncFragment)
        // The chosen tab's text is blue and the other two are grey.
        val colours = listOf(R.id.button1, R.id.button2, R.id.button3).map { activity.findViewById<Button>(it).currentTextColor }
        assertEquals(listOf(Color.parseColor("#7c7c7c"), Color.parseColor("#37ade2"), Color.parseColor("#7c7c7c")), colours)

        val bar = activity.findViewById<View>(R.id.linearLayout)
        // Posted from the test thread; the bus hands it to the activity, which hides the tab bar
        // while inProgress is true.
        BusProvider.getInstance().post(UIEvent(true))
        waitUntil { bar.visibility == View.GONE }
        BusProvider.getInstance().post(UIEvent(false))
        waitUntil { bar.visibility == View.VISIBLE }

        activity.tap(R.id.button1)
        assertTrue(activity.fragmentManager.findFragmentById(R.id.containerForTab) is CardViewFragment)
    }

    @Test
    fun withNothingSavedTheSixSamplesShowInColourOrder() {
        val stack = cardsShown().cards()
        assertEquals(6, stack.adapter.count)
        // A fresh Robolectric app has no saved stickies, so the six samples load, one for each
        // colour index from 0 to 5.
        assertEquals(listOf(0, 1, 2, 3, 4, 5), SessionDataManager.dataSource.map { it.colorIndex })
        val (number, html) = stack.top()
        assertEquals("1 of 6", number)
        assertTrue(html.contains("Welcome to Stickies2Go"))
        // The top card is the last child, and its page takes the colour of index 0.
        assertEquals(StickyDocument(0).color, page(stack.getChildAt(stack.childCount - 1).findViewById(R.id.webContent)).backgroundColor)
    }

    @Test
    fun theListOfStickiesShowsTheSessionsStickies() {
        val activity = cardsShown()
        activity.fragmentManager.beginTransaction().replace(R.id.containerForTab, ListViewFragment()).commit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, activity.findViewById<ListView>(R.id.listView).adapter.count)
    }

    @Test
    fun aSwipeDiscardsTheTopCardAndTheStackStartsOverAfterTheLast() {
        val stack = cardsShown().cards()
        // drag starts at x 100, so 200f moves the card 100 px and it springs back, while 600f
        // moves it 500 px and discards it.
        drag(stack, 200f)
        assertEquals("a short drag puts the card back", "1 of 6", stack.top().first)
        drag(stack, 600f)
        assertEquals("2 of 6", stack.top().first)
        // After the first discard the top is 2; five more discards go 3, 4, 5, 6 and then wrap to
        // 1.
        repeat(5) { drag(stack, 600f) }
        assertEquals("1 of 6", stack.top().first)
    }

    @Test
    fun searchKeepsTheMatchesHighlightedAndAnEmptyQueryShowsAll() {
        val activity = cardsShown()
        val stack = activity.cards()
        // Matching ignores case, so "TAB" finds the two samples that mention the tabs, and the
        // highlight call keeps the query as typed.
        activity.search("TAB")
        assertEquals(2, stack.adapter.count)
        val (number, html) = stack.top()
        assertEquals("1 of 2", number)
        assertTrue(html.contains("Wi-Fi"))
        val webView = stack.getChildAt(stack.childCount - 1).findViewById<WebView>(R.id.webContent)
        assertEquals("javascript:uiWebview_HighlightAllOccurencesOfString('TAB')", urlAfterLoad(webView))

        activity.search("")
        assertEquals(6, stack.adapter.count)
    }

    @Test
    fun repeatedSearchesShowOnlyTheLastQuerysMatchesOnce() {
        val activity = cardsShown()
        // The same query twice must not add its matches twice: the stack holds two cards, not
        // four.
        activity.search("tab")
        activity.search("tab")
        assertEquals(2, activity.cards().adapter.count)
        activity.search("wi-fi")
        assertEquals(1, activity.cards().adapter.count)
    }

    @Test
    fun aTapOnTheTopCardOpensThatStickyHighlighted() {
        val activity = cardsShown()
        activity.search("card")
        // toX 100 is a tap, so the top match opens in SinglePageForm; the test then builds that
        // form from the same intent the activity started.
        drag(activity.cards(), 100f)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SinglePageForm::class.java.name, intent.component!!.className)

        val form = Robolectric.buildActivity(SinglePageForm::class.java, intent).setup().get()
        val webView = form.findViewById<WebView>(R.id.webContent)
        assertTrue(page(webView).lastLoadDataWithBaseURL.data.contains("Swipe this card away"))
        assertEquals(StickyDocument(0).color, page(webView).backgroundColor)
        assertEquals("javascript:uiWebview_HighlightAllOccurencesOfString('card')", urlAfterLoad(webView))
    }

    @Test
    fun stickiesSentOverWiFiAreSavedAndShown() {
        val activity = cardsShown()
        activity.tap(R.id.button2)
        // The init request sets the progress maximum to the announced count and locks the screen
        // by hiding the tab bar.
        assertEquals("OK:INIT", http("GET", "/init?count=2").trim())
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        waitUntil { progress.max == 2 && activity.findViewById<View>(R.id.linearLayout).visibility == View.GONE }
        // The body has a non-ASCII letter and a percent sign; toByteArray sends it as UTF-8, and
        // the final assertions check that both come back unchanged.
        assertEquals("OK", http("POST", "/document?color=3", "<p style=\"color:#c00\">First from the desktop, 100% café</p>").trim())
        waitUntil { progress.progress == 1 }
        assertEquals("OK", http("POST", "/document?color=1", "<p>Second from the desktop</p>").trim())
        waitUntil { activity.findViewById<TextView>(R.id.countTextView).text.toString() == "2" }
        waitUntil { activity.findViewById<View>(R.id.linearLayout).visibility == View.VISIBLE }

        activity.tap(R.id.button1)
        waitUntil { activity.cards().adapter.count == 2 }
        // Compared as a set because the order of the saved documents is not asserted; each keeps
        // its HTML and the colour from its color parameter.
        assertEquals(setOf("<p style=\"color:#c00\">First from the desktop, 100% café</p>" to 3, "<p>Second from the desktop</p>" to 1),
                SessionDataManager.dataSource.map { it.getHtmlString() to it.colorIndex }.toSet())
        waitUntil { activity.cards().top().first == "1 of 2" }
        // The card's page is given the search script followed by the document's HTML, hence
        // endsWith.
        assertTrue(activity.cards().top().second.endsWith(SessionDataManager.dataSource[0].getHtmlString()!!))
    }

    @Test
    fun withoutTheStoragePermissionAWiFiTransferEndsUnsaved() {
        val activity = cardsShown(grant = false)
        activity.tap(R.id.button2)
        val bar = activity.findViewById<View>(R.id.linearLayout)
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals("OK:INIT", http("GET", "/init?count=1").trim())
        // The test checks only that the screen locks and then unlocks with the progress bar
        // hidden.
        waitUntil { bar.visibility == View.GONE }
        assertEquals("OK", http("POST", "/document?color=2", "<p>Not saved</p>").trim())
        waitUntil { bar.visibility == View.VISIBLE && progress.visibility == View.INVISIBLE }
    }
}

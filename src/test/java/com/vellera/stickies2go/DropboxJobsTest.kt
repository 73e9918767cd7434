/*
 * Runs the app's Dropbox tab against a separate Java process from stubs/dropbox, whose answers the
 * app shows. The process is started once for the class and serves a temporary folder holding
 * .Sync/Home and .Sync/Work. Before launch, a test may store a token under "access-token". Each
 * test reaches the Dropbox tab through the Wi-Fi tab and feeds sign-in results through the static
 * AuthActivity.result, which close resets.
 */
package com.vellera.stickies2go

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.dropbox.core.android.AuthActivity
import com.dropbox.core.v2.files.Metadata
import com.vellera.stickies2go.session.SessionDataManager
import com.vellera.stickies2go.view.AirStickiesActivity

import java.io.File
import java.nio.file.Files
import java.util.Base64

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The Dropbox jobs, the app against the Dropbox stand-in of stubs/dropbox, serving a folder made here. */
@RunWith(RobolectricTestRunner::class)
class DropboxJobsTest {
    companion object {
        /**
         * Holds the process's merged output; startup waits on it, and the unlink test reads the
         * requests the process logged there.
         */
        private val log = File("target/dropbox/standin.log")
        private var standIn: Process? = null

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            val folder = Files.createTempDirectory("dropbox").toFile()
            File(folder, ".Sync/Home").mkdirs()
            File(folder, ".Sync/Work").mkdirs()
            File(folder, ".Sync/Work/note_1.txt").writeText(Base64.getEncoder().encodeToString("<p>Call the printer man</p>".toByteArray()))
            File(folder, ".Sync/Work/todo_3.md").writeText(Base64.getEncoder().encodeToString("<p>Buy milk</p>".toByteArray()))
            // The java launcher runs a single source file directly, with the folder as its
            // argument.
            val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/dropbox/DropboxStandIn.java", folder.path)
                    .redirectErrorStream(true).redirectOutput(log).start()
            standIn = process
            // Polls every 100 ms until the ready line appears, and fails with the log text if the
            // process has died.
            while (!log.readText().contains("Dropbox stand-in:")) {
                check(process.isAlive) { log.readText() }
                Thread.sleep(100)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            standIn?.destroy()
        }
    }

    private var app: ActivityController<AirStickiesActivity>? = null
    /**
     * The same preferences file the app reads its token from and writes a new token to.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.vellera.AirStickies", 0)

    @After
    fun close() {
        app?.pause()?.stop()?.destroy()
        // result is static, so a sign-in result left by one test would otherwise reach the next.
        AuthActivity.result = null
    }

    /** The Dropbox tab, opened from the Wi-Fi tab, signed in with token unless it is null. */
    private fun dropboxTab(token: String?): AirStickiesActivity {
        // commit writes synchronously, so the token is already stored when the activity starts.
        if (token != null) prefs.edit().putString("access-token", token).commit()
        app = startApp()
        app!!.get().tap(R.id.button2)
        app!!.get().tap(R.id.button3)
        return app!!.get()
    }

    private fun AirStickiesActivity.folders(): ListView {
        val list = findViewById<ListView>(R.id.listOfSources)
        // Waits for both sync folders, which load asynchronously.
        waitUntil { list.adapter.count == 2 }
        return list
    }

    private fun AirStickiesActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun withoutATokenTheSignInStartsAndAReturnedTokenIsStored() {
        val activity = dropboxTab(null)
        // With no token, the tab opens AuthActivity, and tryAgainButton opens it again.
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.tap(R.id.tryAgainButton)
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // ACCESS_SECRET carries the token that the app stores; pausing and resuming makes the app
        // read the result.
        AuthActivity.result = Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "returned").putExtra("UID", "1")
        app!!.pause().resume()
        assertEquals("returned", prefs.getString("access-token", null))
    }

    @Test
    fun theAccountAndTheSyncFoldersShowAndATapCountsAFoldersFiles() {
        val activity = dropboxTab("browse")
        val list = activity.folders()
        assertEquals("stickies@example.com", activity.text(R.id.emailTextView))
        assertEquals(listOf("Home", "Work"), (0..1).map { (list.adapter.getItem(it) as Metadata).name })

        // Position 1 is Work, whose two notes are counted; the chosen row turns light grey and the
        // other stays white.
        list.performItemClick(null, 1, 1)
        waitUntil { activity.text(R.id.textViewCount) == "2" }
        assertEquals(Color.LTGRAY, (list.adapter.getView(1, null, list).background as ColorDrawable).color)
        assertEquals(Color.WHITE, (list.adapter.getView(0, null, list).background as ColorDrawable).color)
    }

    @Test
    fun syncSavesTheChosenFoldersNotesInTheColoursOfTheirNames() {
        val activity = dropboxTab("sync")
        val list = activity.folders()
        val sync = activity.findViewById<Button>(R.id.buttonSync)
        val bar = activity.findViewById<View>(R.id.linearLayout)
        activity.tap(R.id.buttonSync)
        // Sync with no folder chosen leaves the tab bar shown and the button enabled.
        assertTrue("with nothing chosen the screen stays unlocked", bar.visibility == View.VISIBLE && sync.isEnabled)

        list.performItemClick(null, 1, 1)
        waitUntil { activity.text(R.id.textViewCount) == "2" }
        activity.tap(R.id.buttonSync)
        // The sync has ended when the saved count reads 2 and the screen is unlocked again.
        waitUntil { activity.text(R.id.countTextView) == "2" && sync.isEnabled && bar.visibility == View.VISIBLE }

        activity.tap(R.id.button1)
        waitUntil { activity.cards().adapter.count == 2 }
        assertEquals(setOf("<p>Call the printer man</p>" to 1, "<p>Buy milk</p>" to 3),
                SessionDataManager.dataSource.map { it.getHtmlString() to it.colorIndex }.toSet())
    }

    @Test
    fun unlinkRemovesAndRevokesTheTokenAndANewSignInBrowsesAgain() {
        val activity = dropboxTab("unlink")
        activity.folders()
        // Tapping the account email opens a dialog whose positive button unlinks the account.
        activity.tap(R.id.emailTextView)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Unlinking removes the stored token and sends a revoke request, which the process logs;
        // afterwards the wait view shows.
        waitUntil { prefs.getString("access-token", null) == null && log.readText().contains("/2/auth/token/revoke") }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.waitContainerView).visibility)

        // A new sign-in result restores browsing, and the folder list and file count work as
        // before.
        AuthActivity.result = Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "relinked").putExtra("UID", "1")
        app!!.pause().resume()
        activity.folders().performItemClick(null, 1, 1)
        waitUntil { activity.text(R.id.textViewCount) == "2" }
    }
}

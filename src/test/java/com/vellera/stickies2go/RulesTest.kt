/*
 * Checks the pieces the UI tests rely on: StickyDocument serialization, colours and case-blind
 * search, saving and reloading through FileAPI, and the two Wi-Fi servers on port 8080. A Recorder
 * registered on the bus before each test collects every LoadedEvent, UpdateEvent and DocEvent.
 * Tests assert on that list once waitUntil has let the events arrive.
 */
package com.vellera.stickies2go

import android.graphics.Color

import com.koushikdutta.async.AsyncServer
import com.squareup.otto.Subscribe
import com.vellera.stickies2go.api.FileAPI
import com.vellera.stickies2go.api.WiFiNetAPI
import com.vellera.stickies2go.api.WiFiNanoHTTPDServer
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.DocEvent
import com.vellera.stickies2go.events.LoadedEvent
import com.vellera.stickies2go.events.UpdateEvent
import com.vellera.stickies2go.model.StickyDocument
import com.vellera.stickies2go.session.SessionDataManager

import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    class Recorder {
        /**
         * Copy-on-write, because the servers and loaders post from their own threads while the
         * test reads the list.
         */
        val events = CopyOnWriteArrayList<Any>()

        @Subscribe
        fun loaded(event: LoadedEvent) {
            events += event
        }

        @Subscribe
        fun update(event: UpdateEvent) {
            events += event
        }

        @Subscribe
        fun received(event: DocEvent) {
            events += event
        }
    }

    private val recorder = Recorder()

    @Before
    fun register() = BusProvider.getInstance().register(recorder)

    /**
     * Unregistering keeps this Recorder from hearing the events of later tests.
     */
    @After
    fun unregister() = BusProvider.getInstance().unregister(recorder)

    @Test
    fun aStickySerializesAndParsesBackWithAndWithoutData() {
        // Non-ASCII letters, and enough length for the Base64 to run over several lines, exercise
        // the encoding of the round trip.
        val note = "<p>Ünïcode, commas, and a note long enough to wrap its Base64 over several lines.</p>"
        val parsed = StickyDocument(StickyDocument(note, 4).Serialize())
        assertEquals(4 to note, parsed.colorIndex to parsed.getHtmlString())
        val empty = StickyDocument(StickyDocument(2).Serialize())
        // A document made from a colour index alone has no data, and that survives the round trip.
        assertEquals(2 to 0, empty.colorIndex to empty.rawData.size)
    }

    @Test
    fun eachColourIndexHasItsColourAndSearchIgnoresCase() {
        // Colour indexes 0 to 5 map, in order, to these six opaque colours.
        assertEquals(listOf(Color.argb(255, 0xFE, 0xF4, 0x9C), Color.argb(255, 0xAD, 0xF4, 0xFF), Color.argb(255, 0xB2, 0xFF, 0xA1),
                Color.argb(255, 0xFF, 0xC7, 0xC7), Color.argb(255, 0xB6, 0xCA, 0xFF), Color.argb(255, 0xEE, 0xEE, 0xEE)),
                (0..5).map { StickyDocument(it).color })
        val document = StickyDocument("<p>Buy MILK</p>", 0)
        // "<p>Buy " is 7 characters long, so both casings of milk are found at 7, and a missing
        // word gives -1.
        assertEquals(listOf(7, 7, -1), listOf("milk", "Milk", "bread").map { document.indexOfSubstring(it) })
    }

    @Test
    fun savedStickiesLoadBack() {
        val context = RuntimeEnvironment.getApplication()
        FileAPI.saveStickyDocuments(context, arrayListOf(StickyDocument("<p>A</p>", 2), StickyDocument("<p>B</p>", 5)))
        FileAPI.loadDocument(context)
        waitUntil { recorder.events.isNotEmpty() }
        // Exactly one LoadedEvent arrives, counting both saved stickies.
        assertEquals(2, (recorder.events.single() as LoadedEvent).count)
        assertEquals(setOf("<p>A</p>" to 2, "<p>B</p>" to 5), SessionDataManager.documents.map { it.getHtmlString() to it.colorIndex }.toSet())

        recorder.events.clear()
        // After an empty list is saved, loading reports 0 documents.
        FileAPI.saveStickyDocuments(context, arrayListOf())
        FileAPI.loadDocument(context)
        waitUntil { recorder.events.isNotEmpty() }
        assertEquals(0, (recorder.events.single() as LoadedEvent).count)
    }

    @Test
    fun theWiFiServerAnnouncesProgressThenTheWholeSetAndRestarts() {
        val server = WiFiNanoHTTPDServer(8080)
        // Stopping and starting again checks that the port can be bound a second time.
        server.start()
        server.stop()
        server.start()
        try {
            assertEquals("OK:INIT", http("GET", "/init?count=2").trim())
            assertEquals("OK", http("POST", "/document?color=2", "<p>one</p>").trim())
            assertEquals("OK", http("POST", "/document?color=5", "<p>two</p>").trim())
        } finally {
            server.stop()
        }
        // The init request posts (2, 0) and the first document posts (2, 1); the last document
        // posts no UpdateEvent but one DocEvent with both documents, in the order sent.
        assertEquals(listOf(2 to 0, 2 to 1), recorder.events.filterIsInstance<UpdateEvent>().map { it.count to it.current })
        assertEquals(listOf("<p>one</p>" to 2, "<p>two</p>" to 5),
                recorder.events.filterIsInstance<DocEvent>().single().documents.map { it.getHtmlString() to it.colorIndex })
    }

    /** A note's upload to WiFiNetAPI, its headers sent; the body follows on the socket. */
    private fun upload(color: Int, body: String): Socket {
        val socket = Socket("localhost", 8080)
        // Content-Length is the string length, which equals the byte count only for ASCII bodies
        // such as these.
        socket.getOutputStream().write(("POST /document?color=$color HTTP/1.1\r\nContent-Type: text/html\r\n" +
                "Content-Length: ${body.length}\r\nConnection: close\r\n\r\n").toByteArray())
        return socket
    }

    @Test
    fun theAsyncWiFiServerGathersEachBodyIntoItsOwnDocument() {
        // The asynchronous server listens on port 8080, the same port the http helper calls.
        WiFiNetAPI.getInstance().startDocumentServer()
        try {
            assertEquals("OK:INIT", http("GET", "/init?count=2").trim())
            // The first note's body comes in two parts, and the whole second note between them.
            val first = upload(3, "<p>first, in two parts</p>")
            first.getOutputStream().write("<p>first, ".toByteArray())
            val second = upload(1, "<p>second</p>")
            second.getOutputStream().write("<p>second</p>".toByteArray())
            // readBytes returns once the server closes the connection, as Connection: close asks;
            // the reply ends with an empty line and OK.
            assertTrue(String(second.getInputStream().readBytes()).endsWith("\r\n\r\nOK"))
            first.getOutputStream().write("in two parts</p>".toByteArray())
            assertTrue(String(first.getInputStream().readBytes()).endsWith("\r\n\r\nOK"))
        } finally {
            WiFiNetAPI.getInstance().stopServer()
            // The port is freed when AsyncServer's selector next wakes; stopping it frees it now.
            AsyncServer.getDefault().stop()
        }
        // The second document completes the count, so one DocEvent holds both documents, each with
        // its own body and colour.
        waitUntil { recorder.events.isNotEmpty() }
        assertEquals(setOf("<p>first, in two parts</p>" to 3, "<p>second</p>" to 1),
                (recorder.events.single() as DocEvent).documents.map { it.getHtmlString() to it.colorIndex }.toSet())
    }
}

/*
 * Runs an HTTP server on port 8080 that collects a batch of sticky documents sent over the network
 * and posts them on the event bus once the batch is complete. A client first calls GET /init with
 * the batch size, which resets the list. It then POSTs each document with its color index. The
 * shared documentCount and documents_tmp fields link the two handlers, so /init must come before
 * the posts.
 */
package com.vellera.stickies2go.api

import android.util.Log
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.koushikdutta.async.http.server.UnknownRequestBody
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.DocEvent
import com.vellera.stickies2go.model.StickyDocument
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class WiFiNetAPI private constructor() {

    val server = AsyncHttpServer()
    /**
     * Holds the documents received since the last /init; this same list is passed to DocEvent once
     * it holds documentCount items.
     */
    var documents_tmp: ArrayList<StickyDocument> = ArrayList()

    /**
     * The batch size expected from /init; it stays 0 until /init is called.
     */
    var documentCount: Int=0

    fun startDocumentServer() {
        server.get("/init", HttpServerRequestCallback { request, response ->
            val strCount = request.query.getString("count")
            // If count is absent or not an integer, this throws before the list is cleared, so the
            // previous batch stays as it was.
            documentCount=strCount.toInt()
            Log.d(TAG, "init.documentCount=>${documentCount}")
            documents_tmp.clear()
            response.send("OK:INIT");
        })
        server.post("/document", HttpServerRequestCallback { request, response ->
            val strColor = request.query.getString("color")
            Log.d(TAG, "document color=>${strColor}")
            // The color query value becomes colorIndex, which StickyDocument.color maps to a
            // display color.
            val document = StickyDocument(strColor.toInt())
            // The body may come in several chunks: each is added to buff, and the document is
            // complete when its request ends.
            val buff = ByteArrayOutputStream()
            (request.body as UnknownRequestBody).emitter.setDataCallback {emitter, bb ->
                Log.d(TAG, "document 1 body.length=>${request.body.length()}")
                val bytes = bb.allByteArray
                val bytesIn = ByteArrayInputStream(bytes)
                Log.d(TAG, "str.len=>${bytesIn.available()}")

                // copy the received chunk in 512-byte pieces
                val piece = ByteArray(512)
                // read returns -1 once the chunk is used up, so the loop copies every byte in
                // pieces of at most 512.
                var pieceLength = bytesIn.read(piece,0,piece.size)
                while(pieceLength!=-1)
                {
                    buff.write(piece,0,pieceLength)
                    pieceLength = bytesIn.read(piece,0,piece.size)
                }
                // The chunk is recycled only after all its bytes have been copied into buff.
                bb.recycle()
                Log.d(TAG, "=====================================1${emitter.isChunked}")
                Log.d(TAG, "=====================================2${emitter.isPaused}")
            }
            request.setEndCallback { ex ->
                Log.d(TAG, "document 2 body.length=>${request.body.length()}")
                // The body is complete only here, so the document gets its data and joins the list
                // after its last chunk.
                document.rawData = buff.toByteArray()
                documents_tmp.add(document)
                Log.d(TAG, "str.len=>${document.getHtmlString()!!.length}")
                Log.d(TAG, "size=>${documents_tmp.size}")
                response.send("OK");
                // The test is equality, not >=: with count=2 the event fires when the second
                // document ends, and a third post makes the size 3 and fires nothing.
                if(documentCount==documents_tmp.size)
                {
                    Log.d(TAG, "post(DocEvent()=>")
                    BusProvider.getInstance().post(DocEvent(documents_tmp))
                }
            }
        })

        server.listen(8080);
    }

    fun stopServer() {
        server.stop()
    }

    companion object {
        private const val TAG = "WiFiNetAPI"
        internal var instance: WiFiNetAPI? = null

        /**
         * Creates the instance on the first call and returns the same object after that, so every
         * caller shares one server and one batch state.
         */
        fun getInstance(): WiFiNetAPI {
            if (instance == null) {
                instance = WiFiNetAPI()
            }
            return instance!!
        }
    }
}

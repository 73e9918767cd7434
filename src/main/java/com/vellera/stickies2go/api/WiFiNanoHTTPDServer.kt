/*
 * Embedded HTTP server that receives a batch of documents pushed from another device. A GET to
 * /init sets the expected count, empties the buffer and reports zero progress. Each POST to
 * /document adds one StickyDocument, built from the color parameter and the request body. An
 * UpdateEvent reports progress until the buffer reaches the announced count, and then a DocEvent
 * carries the whole list.
 */
package com.vellera.stickies2go.api

import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.DocEvent
import com.vellera.stickies2go.events.UpdateEvent
import com.vellera.stickies2go.model.StickyDocument

import java.io.IOException

class WiFiNanoHTTPDServer @Throws(IOException::class)
constructor(port: Int) : NanoTomCat(port) {


    var documentCount = 0;
    var documents_tmp: ArrayList<StickyDocument> = ArrayList<StickyDocument>();

    override fun doGet(request: Request?, response: Response?) {
        // The /init match ignores case, while the /document match in doPost is case-sensitive.
        if (request!!.uriService!!.startsWith("/init", true)) {

            val strCount: String = request.getParameter("count");
            // toInt throws if count is not a number.
            documentCount = strCount.toInt();

            BusProvider.getInstance().post(UpdateEvent(documentCount, 0));
            documents_tmp.clear()

            try {
                response!!.printLn("OK:INIT");
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun doPost(request: Request?, response: Response?) {
        if (request!!.uriService!!.startsWith("/document")) {
            val strColor: String = request.getParameter("color");

            val document:StickyDocument  = StickyDocument(strColor.toInt())

            documents_tmp.add(document);
            document.rawData = request.rawData;

            // Announce the full set once every expected document has arrived
            if  (documentCount == documents_tmp.size) {
                // The list sent is the same instance that the next /init clears.
                BusProvider.getInstance().post(DocEvent(documents_tmp));
            } else {
                BusProvider.getInstance().post(UpdateEvent(documentCount, documents_tmp.size));
            }
            try {
                response!!.printLn("OK");
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

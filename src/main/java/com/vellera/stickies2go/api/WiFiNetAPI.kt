package com.vellera.stickies2go.api

import android.util.Log
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.DocEvent
import com.vellera.stickies2go.model.StickyDocument
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class WiFiNetAPI private constructor() {

    val server = AsyncHttpServer()
    var documents_tmp: ArrayList<StickyDocument> = ArrayList()

    var documentCount: Int=0

    fun startDocumentServer() {
        server.get("/init", HttpServerRequestCallback { request, response ->
            val strCount = request.query.getString("count")
            documentCount=strCount.toInt()
            Log.d(TAG, "init.documentCount=>${documentCount}")
            documents_tmp.clear()
            response.send("OK:INIT");
        })
        server.post("/document", HttpServerRequestCallback { request, response ->
            val strColor = request.query.getString("color")
            Log.d(TAG, "document color=>${strColor}")
            val document = StickyDocument(strColor.toInt())
            documents_tmp.add(document)
            request.setDataCallback {emitter, bb ->
                Log.d(TAG, "document 1 body.length=>${request.body.length()}")
                val bytes = bb.allByteArray
                val bytesIn = ByteArrayInputStream(bytes)
                Log.d(TAG, "str.len=>${bytesIn.available()}")

                // copy the received body in 512-byte chunks
                val buff = ByteArrayOutputStream()
                val _b = ByteArray(512)
                var _r = bytesIn.read(_b,0,_b.size)
                while(_r!=-1)
                {
                    buff.write(_b,0,_r)
                    _r = bytesIn.read(_b,0,_b.size)
                }
                val lastDocument = documents_tmp.last()
                lastDocument.rawData = buff.toByteArray()
                bb.recycle()
                emitter.close()
                Log.d(TAG, "str.len=>${document.getHtmlString()!!.length}")
                Log.d(TAG, "size=>${documents_tmp.size}")
                Log.d(TAG, "=====================================1${emitter.isChunked}")
                Log.d(TAG, "=====================================2${emitter.isPaused}")
                response.send("OK");
                if(documentCount==documents_tmp.size)
                {
                    Log.d(TAG, "post(DocEvent()=>")
                    BusProvider.getInstance().post(DocEvent(documents_tmp))
                }
            }
            request.setEndCallback { ex ->
                Log.d(TAG, "document 2 body.length=>${request.body.length()}")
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

        fun getInstance(): WiFiNetAPI {
            if (instance == null) {
                instance = WiFiNetAPI()
            }
            return instance!!
        }
    }
}

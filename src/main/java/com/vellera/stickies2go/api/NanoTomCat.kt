/*
 * Wraps a NanoHTTPD server so that subclasses answer requests by overriding doGet or doPost. Each
 * request's body is read in full and packed with its URI and parameters into a Request. The text
 * the handler appends to a fresh Response becomes the reply.
 */
package com.vellera.stickies2go.api

import fi.iki.elonen.NanoHTTPD

import java.io.DataInputStream

/**
 * A small servlet-style HTTP server: doGet or doPost is called for each request, and what the
 * handler prints is the answer. The HTTP work is NanoHTTPD's.
 */
open class NanoTomCat(port: Int) {

    class Request(val uriService: String?, private val parameters: Map<String, String>, val rawData: ByteArray) {
        fun getParameter(name: String): String = parameters.getValue(name)
    }

    class Response {
        val text = StringBuilder()

        fun printLn(line: String) {
            text.append(line).append('\n')
        }
    }

    private val httpd = object : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): NanoHTTPD.Response {
            // The body is exactly content-length bytes, or none when the header is missing, and
            // readFully blocks until they have all arrived.
            val body = ByteArray(session.headers["content-length"]?.toInt() ?: 0)
            DataInputStream(session.inputStream).readFully(body)
            val request = NanoTomCat.Request(session.uri, session.parms, body)
            val response = NanoTomCat.Response()
            // Every method other than POST goes to doGet.
            if (session.method == Method.POST) doPost(request, response) else doGet(request, response)
            return newFixedLengthResponse(response.text.toString())
        }
    }

    fun start() {
        httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
    }

    fun stop() {
        httpd.stop()
    }

    open fun doGet(request: Request?, response: Response?) {
    }

    open fun doPost(request: Request?, response: Response?) {
    }
}

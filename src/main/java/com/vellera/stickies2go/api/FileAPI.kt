/*
 * Loads and saves sticky documents in a hidden directory, on external storage or on internal
 * storage when external storage is not writable. loadDocument rebuilds
 * SessionDataManager.documents on a background thread, either from the saved files or, when the
 * directory is missing, from six bundled raw resources, and then posts a LoadedEvent on the bus.
 * saveStickyDocuments replaces the whole directory with one file per document, named doc_1, doc_2
 * and so on.
 */
package com.vellera.stickies2go.api

import android.content.Context

import com.sromku.simple.storage.SimpleStorage
import com.sromku.simple.storage.Storage
import com.vellera.stickies2go.R
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.LoadedEvent
import com.vellera.stickies2go.model.StickyDocument
import com.vellera.stickies2go.session.SessionDataManager

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.jetbrains.anko.async

object FileAPI {

    val APP_DIR_NAME = ".airSync";

    fun loadDocument(ctx: Context) {
        val storage = getDocumentsStorage(ctx);
        async {
            if (storage!!.isDirectoryExists(APP_DIR_NAME)) {
                // The list is cleared before it is refilled, so a repeated load replaces the
                // session contents rather than appending to them.
                SessionDataManager.documents.clear();
                val files = storage.getNestedFiles(APP_DIR_NAME);
                for (file in files) {
                    SessionDataManager.documents.add(loadStickyDocument(ctx, file.name));
                }
                // The reversal flips the order returned by getNestedFiles. The element that ends
                // up first is sent with the event, or null when the directory has no files.
                SessionDataManager.documents.reverse();
                BusProvider.getInstance().post(LoadedEvent(files.size, SessionDataManager.documents.firstOrNull()));

            } else {
                // Nothing saved yet: fill the session with the bundled sample stickies
                SessionDataManager.documents.clear();
                val docs = intArrayOf(R.raw.stick1, R.raw.stick2, R.raw.stick3, R.raw.stick4, R.raw.stick5, R.raw.stick6);
                // The sample documents get indices 0 to 5 in resource order.
                var index = 0;
                for (doc in docs) {
                    SessionDataManager.documents.add(StickyDocument(readRawTextFile(ctx, doc), index++))
                }
                BusProvider.getInstance().post(LoadedEvent(docs.size, null));
            }
        }
    }

    internal fun readRawTextFile(ctx: Context, resId: Int): String? {
        val inputStream: InputStream = ctx.getResources().openRawResource(resId)

        val inputreader = InputStreamReader(inputStream)
        val buffreader = BufferedReader(inputreader)
        val text = StringBuilder()

        try {
            var line: String? = buffreader.readLine()
            while (line != null) {
                text.append(line)
                // Every line gets a trailing newline, so the text always ends with '\n' when the
                // resource is not empty.
                text.append('\n')
                line = buffreader.readLine()
            }
        } catch (e: IOException) {
            // A read failure yields null, and loadDocument passes that null straight into
            // StickyDocument.
            return null
        } finally {
            buffreader.close()
        }
        return text.toString()
    }

    fun loadStickyDocument(ctx: Context, name: String): StickyDocument {
        val storage = getDocumentsStorage(ctx);

        val data = storage!!.readFile(APP_DIR_NAME, name);
        // The bytes are decoded with the platform default charset.
        val serialData = String(data);
        return StickyDocument(serialData);
    }

    fun saveStickyDocuments(ctx: Context,  documents: ArrayList<StickyDocument>) {
        try {
            val storage = getDocumentsStorage(ctx);
            // Deleting the directory first means documents removed from the list leave no stale
            // files behind. If a write fails partway, only the files written so far remain, and
            // the exception is only printed.
            if (storage!!.isDirectoryExists(APP_DIR_NAME))  storage.deleteDirectory(APP_DIR_NAME);
            storage.createDirectory(APP_DIR_NAME, true);
            var num: Int = 1;
            for(doc in documents) {
                storage.createFile(APP_DIR_NAME,"doc_" + num++, doc.Serialize());
            }

        } catch ( e:Exception) {
            e.printStackTrace();
        }
    }

    internal fun getDocumentsStorage(ctx: Context): Storage? {
        return (if (SimpleStorage.isExternalStorageWritable()) SimpleStorage.getExternalStorage() else SimpleStorage.getInternalStorage(ctx))
    }
}

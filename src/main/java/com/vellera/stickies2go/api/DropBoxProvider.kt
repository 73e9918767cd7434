/*
 * Keeps a Dropbox access token in private shared preferences and uses it to list a folder through
 * the Dropbox HTTP API. init reads the stored token. If there is none, it takes the token from a
 * finished OAuth2 flow and stores it, or else it starts that flow. So only a later call to init,
 * after the flow completes, saves and uses the new token. The listing request goes out on a
 * background thread, and its JSON reply is printed.
 */
package com.vellera.stickies2go.api

import android.content.Context

import com.dropbox.core.android.Auth
import com.dropbox.core.v2.files.ListFolderResult
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody

import java.io.IOException

import org.jetbrains.anko.async

object DropBoxProvider {

    val DropBoxAppKey = "YOUR_DROPBOX_APP_KEY"
    val DropBoxAppSecret = "YOUR_DROPBOX_APP_SECRET"
    /**
     * This is the folder name placed after a leading slash in the list request, giving "/.Sync" by
     * default.
     */
    var path: String = ".Sync";
    var listFolderResult: ListFolderResult? = null


    fun init(context: Context) {
        val prefs = context.getSharedPreferences("com.vellera.stickies2go.dropbox", Context.MODE_PRIVATE);
        var accessToken:String? = prefs.getString("access-token", null);
        if (accessToken == null) {
            // No stored token: take the one from a finished OAuth flow or start a new one
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            } else {
                Auth.startOAuth2Authentication(context, DropBoxAppKey);
            }
        } else {
            initAndLoadData(accessToken);
        }
    }

    private fun initAndLoadData( accessToken:String) {
        loadDropboxCompList(accessToken);
    }

    fun loadDropboxCompList(accessToken: String) {
        async {
            var client = OkHttpClient()
            val JSON = MediaType.parse("application/json; charset=utf-8");
            // With the default path this yields {"path": "/.Sync","recursive": false,...}, which
            // asks for only the folder's direct entries, without media info or deleted entries.
            val jsonStr = "{\"path\": \"/" + path + "\",\"recursive\": false" +
                    ",\"include_media_info\": false" + ",\"include_deleted\": false}"
            println("loadData(jsonStr)=>" + jsonStr);
            val body = RequestBody.create(JSON, jsonStr);
            try {
                val request = Request.Builder()
                        .url("https://api.dropboxapi.com/2/files/list_folder")
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();
                // execute blocks until the reply arrives, which is why the whole request runs
                // inside async. Only an IOException is caught here.
                val response = client.newCall(request).execute();
                var json = response.body().string();
                println("loadData->" + json);
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}

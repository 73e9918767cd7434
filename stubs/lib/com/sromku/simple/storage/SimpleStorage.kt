/*
 * Stand-in for com.sromku.simple.storage (android-simple-storage), which no registry here serves:
 * only the members that the app calls, written from its callers.
 */
package com.sromku.simple.storage

import android.content.Context
import android.os.Environment

object SimpleStorage {
    fun isExternalStorageWritable(): Boolean =
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    fun getExternalStorage(): Storage = Storage(Environment.getExternalStorageDirectory())

    fun getInternalStorage(context: Context): Storage = Storage(context.filesDir)
}

/*
 * Stand-in for com.sromku.simple.storage.Storage: real files under one root folder.
 */
package com.sromku.simple.storage

import java.io.File

class Storage(private val root: File) {
    fun isDirectoryExists(dir: String): Boolean = File(root, dir).isDirectory

    fun createDirectory(dir: String, override: Boolean): Boolean {
        val folder = File(root, dir)
        if (override) folder.deleteRecursively()
        return folder.mkdirs() || folder.isDirectory
    }

    fun deleteDirectory(dir: String): Boolean = File(root, dir).deleteRecursively()

    fun createFile(dir: String, name: String, text: String): Boolean {
        File(root, dir).mkdirs()
        File(File(root, dir), name).writeText(text)
        return true
    }

    fun readFile(dir: String, name: String): ByteArray = File(File(root, dir), name).readBytes()

    /** The files under dir, in number order of their names (doc_2 before doc_10). */
    fun getNestedFiles(dir: String): List<File> =
            File(root, dir).walkTopDown().filter { it.isFile }.sortedWith(compareBy({ it.name.length }, { it.name })).toList()
}

/*
 * Keeps the app's settings as one JSON object in a file in the app's private storage. read
 * returns a copy; update changes a copy under one lock and writes it back whole.
 */
package com.garlaza.app

import android.content.Context
import java.io.File
import org.json.JSONObject

class SecureStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "settings.json")

    fun read(): JSONObject = synchronized(LOCK) {
        if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }

    fun update(change: (JSONObject) -> Unit) = synchronized(LOCK) {
        val root = read()
        change(root)
        val temporary = File(file.path + ".tmp")
        temporary.writeText(root.toString())
        temporary.renameTo(file)
        Unit
    }

    private companion object {
        val LOCK = Any()
    }
}

package com.bradevel.android

import android.content.Context
import org.json.JSONObject

/**
 * App-private JSON records by key. Account records are named "account.*"; the installation record
 * outlives sign-out.
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    @Synchronized
    fun read(key: String): JSONObject? = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    @Synchronized
    fun write(key: String, data: JSONObject) {
        prefs.edit().putString(key, data.toString()).commit()
    }

    @Synchronized
    fun clearAccount() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("account.") }.forEach(editor::remove)
        editor.commit()
    }
}

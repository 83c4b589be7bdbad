/*
 * Keeps typed values in one private SharedPreferences file named "userDefault" behind a
 * process-wide singleton. setup must run before any other call, because both the preferences and
 * the shared editor are lateinit and reading them earlier throws. Each setter puts its value
 * through the single cached editor and then calls apply, so the write is queued to disk
 * asynchronously. Objects are stored as JSON strings through GsonTools and read back with a
 * reified type token.
 */
package com.dordeza.rplayer.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken

object PreferencesTools {
    private lateinit var preferences : SharedPreferences
    /**
     * One editor is reused for every write, so apply commits whatever has been put on it so far.
     */
    private lateinit var editor : SharedPreferences.Editor


    fun setup(app : Application) {
        preferences = app.getSharedPreferences("userDefault", Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun setInt(key: String, value: Int) {
        editor.putInt(key, value)
        editor.apply()
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return preferences.getFloat(key, defaultValue)
    }

    fun setFloat(key: String, value: Float) {
        editor.putFloat(key, value)
        editor.apply()
    }

    fun getLong(key: String, defaultValue: Long = 0): Long {
        return preferences.getLong(key, defaultValue)
    }

    fun setLong(key: String, value: Long) {
        editor.putLong(key, value)
        editor.apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun setBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getString(key: String, defaultValue: String): String {
        // Falls back to the default if the stored value comes back null, so callers always get a
        // non-null String.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    fun setString(key: String, value: String) {
        editor.putString(key, value)
        editor.apply()
    }

    inline fun <reified T> getObject(key: String, o: T): T {
        val string = getString(key, "")
        // An empty stored string counts as unset: a key never written reads as "" here, so o is
        // returned instead of being parsed.
        return if (string.isNotEmpty()) {
            // Reified T lets the anonymous TypeToken keep the full generic type, such as
            // List<RPlayerData>, so Gson builds the proper element type.
            val type = object : TypeToken<T>() {}.type
            GsonTools.gson.fromJson(string, type)
        } else {
            o
        }
    }

    fun setObject(key: String, obj: Any) {
        editor.putString(key, GsonTools.object2Json(obj))
        editor.apply()
    }
}

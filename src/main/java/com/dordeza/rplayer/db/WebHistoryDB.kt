/*
 * Keeps web history entries as JSON strings keyed by URL in a "webHistory" table of the app's
 * shared database file. The init block creates the table on the lazily opened writable database,
 * so the helper works even when another helper created the file. add updates the row for a known
 * URL or inserts a new one, remove deletes many URLs in one statement, update rewrites just the
 * JSON, and getAll returns the JSON strings. Errors never reach the caller; they are printed and
 * dropped.
 */
package com.dordeza.rplayer.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.dordeza.rplayer.GlobalValues

class WebHistoryDB(context: Context) : SQLiteOpenHelper(context, GlobalValues.dbFileName, null, 1) {
    private val tableName = "webHistory"
    /**
     * The shared file is opened for writing on first access, and every later call reuses this one
     * database object.
     */
    private val db by lazy { writableDatabase }

    override fun onCreate(database: SQLiteDatabase) {

    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    init {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName} (id integer primary key autoincrement, url text, data text)")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getAll(): List<String> {
        val result = mutableListOf<String>()
        try {
            val cursor = db.query(tableName, null, null, null, null, null, null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val columnIndex = cursor.getColumnIndex("data")
                    if (columnIndex >= 0) {
                        val data = cursor.getString(columnIndex)
                        result.add(data)
                    }
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun add(url: String, json: String) {
        if (has(url)) {
            update(url, json)
        } else {
            val value = ContentValues()
            value.put("url", url)
            value.put("data", json)
            try {
                db.insert(tableName, null, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun remove(urls: List<String>) {
        if (urls.isEmpty()) {
            return
        }
        // one bound placeholder per url
        var str = "DELETE FROM ${tableName}"
        str += " WHERE url IN (?"
        // Two URLs give "DELETE FROM webHistory WHERE url IN (?, ?)", with each URL bound as a
        // value rather than pasted into the SQL.
        for (i in 1 until urls.size) {
            str += ", ?"
        }
        str += ")"
        try {
            db.execSQL(str, urls.toTypedArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun update(url: String, json: String) {
        val value = ContentValues()
        value.put("data", json)
        try {
            // The URL is matched exactly as stored; if no row has it, nothing is written and no
            // row is created.
            db.update(tableName, value, "url=?", arrayOf(url))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun has(url: String): Boolean {
        try {
            val cursor = db.query(tableName, null, "url=?", arrayOf(url), null, null, null)
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun clearAllData() {
        try {
            // A null where clause removes all rows; the table itself remains for later adds.
            db.delete(tableName, null, null)
        } catch (_: Exception) {
        }
    }
}

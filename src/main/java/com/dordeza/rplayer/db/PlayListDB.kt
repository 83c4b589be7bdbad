/*
 * Saves playlists as JSON strings keyed by their name in a "playlist" table of the shared app
 * database file. The table is created from init when the lazily opened writable database is first
 * touched. add looks the name up through has and then either updates the data or inserts a new
 * row, remove drops several names in one DELETE, and getAll returns the JSON of every row.
 * Exceptions are printed and then ignored, so a failed call returns an empty list or changes
 * nothing.
 */
package com.dordeza.rplayer.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.dordeza.rplayer.GlobalValues

class PlayListDB(context: Context) : SQLiteOpenHelper(context, GlobalValues.dbFileName, null, 1) {
    private val tableName = "playlist"
    /**
     * Must be declared before init, since init reads it and Kotlin initializes members top to
     * bottom.
     */
    private val db by lazy { writableDatabase }

    override fun onCreate(database: SQLiteDatabase) {

    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    init {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName} (id integer primary key autoincrement, name text, data text)")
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

    fun add(name: String, json: String) {
        if (has(name)) {
            update(name, json)
        } else {
            val value = ContentValues()
            value.put("name", name)
            value.put("data", json)
            try {
                db.insert(tableName, null, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun remove(names: List<String>) {
        // An empty list returns early because the statement below always opens with one
        // placeholder and would have no value to bind.
        if (names.isEmpty()) {
            return
        }
        // one bound placeholder per name
        var str = "DELETE FROM ${tableName}"
        str += " WHERE name IN (?"
        for (i in 1 until names.size) {
            str += ", ?"
        }
        str += ")"
        try {
            db.execSQL(str, names.toTypedArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun update(name: String, json: String) {
        val value = ContentValues()
        value.put("data", json)
        try {
            // Only the data column changes; a name with no row matches nothing and the table is
            // left as it was.
            db.update(tableName, value, "name=?", arrayOf(name))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun has(name: String): Boolean {
        try {
            val cursor = db.query(tableName, null, "name=?", arrayOf(name), null, null, null)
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
            db.delete(tableName, null, null)
        } catch (_: Exception) {
        }
    }
}

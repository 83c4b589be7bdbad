/*
 * Records viewing history as JSON strings keyed by a vid in a "history" table, sharing one
 * database file with the other helpers in this package. Construction opens the writable database
 * and creates the table if absent; after that, add, update, remove and getAll each run one query,
 * or a lookup followed by a write, against it. add checks for an existing vid first and rewrites
 * its data instead of adding a second row. Failures are printed and swallowed.
 */
package com.dordeza.rplayer.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.dordeza.rplayer.GlobalValues

class HistoryDB(context: Context) : SQLiteOpenHelper(context, GlobalValues.dbFileName, null, 1) {
    private val tableName = "history"
    private val db by lazy { writableDatabase }

    override fun onCreate(database: SQLiteDatabase) {

    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    init {
        try {
            // Created here because onCreate stays empty and runs only for whichever helper first
            // creates the shared file.
            db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName} (id integer primary key autoincrement, vid text, data text)")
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
                // The row count is read once and the cursor advanced per row, so a table with 4
                // rows yields 4 data strings; if the data column were missing, each row is skipped
                // and the list stays empty.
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

    fun add(vid: String, json: String) {
        if (has(vid)) {
            update(vid, json)
        } else {
            val value = ContentValues()
            value.put("vid", vid)
            value.put("data", json)
            try {
                db.insert(tableName, null, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun remove(vids: List<String>) {
        if (vids.isEmpty()) {
            return
        }
        // one bound placeholder per vid
        var str = "DELETE FROM ${tableName}"
        str += " WHERE vid IN (?"
        for (i in 1 until vids.size) {
            str += ", ?"
        }
        str += ")"
        try {
            db.execSQL(str, vids.toTypedArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun update(vid: String, json: String) {
        val value = ContentValues()
        value.put("data", json)
        try {
            db.update(tableName, value, "vid=?", arrayOf(vid))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun has(vid: String): Boolean {
        try {
            val cursor = db.query(tableName, null, "vid=?", arrayOf(vid), null, null, null)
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
            // Deletes every row but keeps the table; unlike the other methods, any error is
            // discarded without printing.
            db.delete(tableName, null, null)
        } catch (_: Exception) {
        }
    }
}

/*
 * Stores named playlists as JSON rows in a database table, with an in-memory list built from every
 * stored row on first use. add, removes, remove and clearAll change both the list and the
 * database, while update only rewrites the stored row.
 */
package com.dordeza.rplayer.manager

import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.data.PlaylistData
import com.dordeza.rplayer.db.PlayListDB
import com.dordeza.rplayer.utils.GsonTools
import java.util.Date

object PlaylistManager {
    val db: PlayListDB by lazy {
        PlayListDB(MainApplication.context)
    }
    /**
     * Filled once, on first access, by parsing each JSON row from db.getAll() into a PlaylistData
     * with Gson.
     */
    private val dataList by lazy {
        val list = mutableListOf<PlaylistData>()
        db.getAll().forEach {
            list.add(GsonTools.gson.fromJson(it, object : TypeToken<PlaylistData>() {}.type))
        }

        list
    }

    val list get() = dataList

    fun has(name: String): Boolean {
        return dataList.any { it.name == name }
    }

    fun add(name: String) {
        // The second argument is the current time in epoch milliseconds; the name is not checked
        // against existing playlists.
        val data = PlaylistData(name, Date().time, mutableListOf())
        dataList.add(data)
        db.add(name, GsonTools.object2Json(data))
    }

    /**
     * Writes the db row keyed by name, adding it when there is none; the cached list is left
     * untouched.
     */
    fun update(data: PlaylistData) {
        db.add(data.name, GsonTools.object2Json(data))
    }

    /**
     * Entries are removed from the list by equality, and their names are then removed from the
     * database.
     */
    fun removes(list: List<PlaylistData>) {
        dataList.removeAll(list)
        db.remove(list.map { it.name })
    }

    fun remove(name: String) {
        // An unknown name does nothing; otherwise only the first entry with that name is dropped
        // from the list.
        if (has(name)) {
            val data = dataList.first { it.name == name }
            dataList.remove(data)
            db.remove(listOf(name))
        }
    }

    fun clearAll() {
        db.clearAllData()
        dataList.clear()
    }
}

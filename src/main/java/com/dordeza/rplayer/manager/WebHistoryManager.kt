/*
 * Keeps web history records in a process-wide in-memory list that mirrors WebHistoryDB, where each
 * record is stored as a JSON string keyed by its URL. The list is filled on first use by decoding
 * every stored string with Gson. After that, add, remove and clearAll change both the list and the
 * database together.
 */
package com.dordeza.rplayer.manager

import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.data.WebHistoryData
import com.dordeza.rplayer.db.WebHistoryDB
import com.dordeza.rplayer.utils.GsonTools

object WebHistoryManager {
    private val db:WebHistoryDB by lazy {
        WebHistoryDB(MainApplication.context)
    }
    /**
     * Built on first access, so the database is read only once; later reads through list, getData
     * and has see only this cache.
     */
    private val dataList:MutableList<WebHistoryData> by lazy {
        val list = mutableListOf<WebHistoryData>()
        db.getAll().forEach {
            list.add(GsonTools.gson.fromJson(it, object : TypeToken<WebHistoryData>(){}.type))
        }
        list
    }

    val list get() = dataList
    fun getData(url:String): WebHistoryData? {
        dataList.forEach {
            if (it.url == url) {
                return it
            }
        }
        return null
    }
    fun has(url:String): Boolean {
        dataList.forEach {
            if (it.url == url) {
                return true
            }
        }
        return false
    }
    fun add(data:WebHistoryData) {
        dataList.add(data)
        db.add(data.url, GsonTools.object2Json(data))
    }

    /**
     * Writes only when a cached record already has this URL; the cached object itself is not
     * replaced here.
     */
    fun update(data:WebHistoryData) {
        if (has(data.url)) {
            db.update(data.url,GsonTools.object2Json(data))
        }
    }
    fun remove(list:List<WebHistoryData>) {
        dataList.removeAll(list)
        db.remove(list.map { it.url })
    }
    fun clearAll() {
        db.clearAllData()
        dataList.clear()
    }
}

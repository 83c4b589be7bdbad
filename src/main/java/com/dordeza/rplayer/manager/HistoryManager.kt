/*
 * Keeps viewing history both in HistoryDB and in an in-memory list of HistoryData parsed from its
 * JSON rows. The list loads on first use, and add, update, remove, removes and clearAll each
 * change the list and write the same change to the database, so reads after loading use only the
 * list.
 */
package com.dordeza.rplayer.manager

import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.data.HistoryData
import com.dordeza.rplayer.db.HistoryDB
import com.dordeza.rplayer.utils.GsonTools

object HistoryManager {

    private val db: HistoryDB by lazy { HistoryDB(MainApplication.context) }

    /*
     * 说明:
     * 当执行删除或是添加操作的时候, 将操作缓存到缓存数据其中, 避免多次操作本地数据库
     */
    private val dataList: MutableList<HistoryData> by lazy {
        db.getAll().map { data ->
            GsonTools.gson.fromJson<HistoryData>(data, object : TypeToken<HistoryData>() {}.type)
        }.toMutableList()
    }

    /**
     * Exposes the cached list without copying it, so callers see later changes.
     */
    val list: List<HistoryData> get() = dataList

    fun has(vid: String): Boolean = dataList.firstOrNull { it.vid == vid } != null

    fun get(vid: String) = dataList.firstOrNull { it.vid == vid }

    fun add(vid: String) {
        // Only videos known to VideoInfoManager get an entry, which is stamped with the current
        // time.
        if (VideoInfoManager.getInfo(vid) != null) {
            HistoryData(System.currentTimeMillis(), vid).apply {
                dataList.add(this)
                db.add(vid, GsonTools.object2Json(this))
            }
        }
    }

    fun update(vid: String) {
        if (!has(vid)) return
        val item = get(vid)!!
        val time = System.currentTimeMillis()
        // Changes the cached object in place, so the list entry holds the new date before the
        // database write.
        item.date = time
        db.update(vid, GsonTools.object2Json(item))
    }

    fun removes(list: List<HistoryData>) {
        dataList.removeAll(list)
        db.remove(list.map { it.vid })
    }

    fun remove(vid: String) {
        if (has(vid)) {
            val item = dataList.first { it.vid == vid }
            dataList.remove(item)
            db.remove(listOf(vid))
        }
    }

    fun clearAll() {
        db.clearAllData()
        dataList.clear()
    }

}

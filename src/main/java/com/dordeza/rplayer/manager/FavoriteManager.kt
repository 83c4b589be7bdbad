/*
 * Keeps favorite videos in an in-memory list mirrored in FavoriteDB, where each entry is stored as
 * JSON under its vid. The list is loaded lazily from the database on first use, and every add or
 * remove updates both the list and the database.
 */
package com.dordeza.rplayer.manager

import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.data.FavoriteData
import com.dordeza.rplayer.db.FavoriteDB
import com.dordeza.rplayer.utils.GsonTools

import java.util.Date

object FavoriteManager {
      private val db:FavoriteDB by lazy{
        FavoriteDB(MainApplication.context)
    }
    /**
     * Each stored string is parsed back into a FavoriteData on first access.
     */
    private val dataList:MutableList<FavoriteData> by lazy{

        val outList: MutableList<FavoriteData> = mutableListOf()
        db.getAll().forEach {dataStr->
            val data = GsonTools.gson.fromJson<FavoriteData>(
                dataStr,
                object : TypeToken<FavoriteData>() {}.type
            )
            outList.add(data)
        }
        outList

    }

    /**
     * Exposes the backing list itself under a read-only type, so callers see later changes to it.
     */
    val list:List<FavoriteData>
        get()=dataList
    fun has(vid:String):Boolean{
        return dataList.find {  it.vid==vid }!=null
    }
    /**
     * Only vids that VideoInfoManager has info for are added, stamped with the current time in
     * milliseconds.
     */
    fun add(vid:String){
        if(VideoInfoManager.getInfo(vid)!=null){
            val data=FavoriteData(Date().time,vid)
            dataList.add(data)
            db.add(vid,GsonTools.object2Json(data))
        }
    }
    /**
     * The list removal matches by FavoriteData equality, while the database removal goes by vid.
     */
    fun removes(list:List<FavoriteData>){
        dataList.removeAll(list)
        db.remove(list.map { it.vid })
    }
    fun remove(vid:String){
        if(has(vid)){
            val data=dataList.find {  it.vid==vid }!!
            dataList.remove(data)
            db.remove(listOf(data.vid))
        }

    }
    /**
     * Clears the database first, then the in-memory list.
     */
    fun clearAll(){
        db.clearAllData()
        dataList.clear()
    }
}

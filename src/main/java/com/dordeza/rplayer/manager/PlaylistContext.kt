/*
 * Tracks one playlist in memory; add and remove change its item list in place, then write the
 * whole playlist back through PlaylistManager.update.
 */
package com.dordeza.rplayer.manager

import com.dordeza.rplayer.data.PlaylistData

object PlaylistContext {

    var data = PlaylistData("", 0, mutableListOf())

    fun add(vid: String) {
        vids.add(vid)
        PlaylistManager.update(data)
    }


    fun remove(vid: String) {
        vids.remove(vid)
        PlaylistManager.update(data)
    }

    fun has(vid: String): Boolean {
        return vids.contains(vid)
    }

    /**
     * vids reads data.items each time, so replacing data changes which list add, remove and has
     * use.
     */
    val vids: MutableList<String>
        get() = data.items
}

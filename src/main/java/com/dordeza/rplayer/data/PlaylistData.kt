/*
 * A named playlist with a numeric date and a mutable list of string items.
 */
package com.dordeza.rplayer.data

data class PlaylistData(
    var name: String,
    var date: Long,
    val items: MutableList<String>
) {
}

/*
 * Groups selectable video items under a title, timestamp and date code.
 */
package com.dordeza.rplayer.widget

data class VideoCellGroupData<T>(
    var title: String,
    val date: Long,
    val dateCode: String,
    val items: MutableList<VideoCellItemData<T>>
)

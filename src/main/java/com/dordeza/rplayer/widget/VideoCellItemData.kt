/*
 * Wraps one payload item with a mutable selection flag for display.
 */
package com.dordeza.rplayer.widget

data class VideoCellItemData<T>(
    var selected: Boolean,
    val data: T
)

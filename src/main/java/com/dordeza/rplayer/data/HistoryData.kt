/*
 * Pairs a vid with a Long date; date is a var and can be reassigned later.
 */
package com.dordeza.rplayer.data

data class HistoryData(
    var date: Long,
    val vid: String,
)

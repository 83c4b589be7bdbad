/*
 * Pairs a vid with a Long date, and neither can be changed after creation.
 */
package com.dordeza.rplayer.data

data class FavoriteData(
    val date: Long,
    val vid: String,
)

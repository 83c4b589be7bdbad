/*
 * Web history entry whose url and title are fixed while date stays mutable.
 */
package com.dordeza.rplayer.data

data class WebHistoryData(
    val url:String,
    var date:Long,
    val title:String
)

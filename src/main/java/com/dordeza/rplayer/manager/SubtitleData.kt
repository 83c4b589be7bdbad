/*
 * One subtitle entry: start and end times plus two text contents.
 */
package com.dordeza.rplayer.manager

data class SubtitleData(
    var start: Double = 0.0,
    var end: Double = 0.0,
    var content1: String = "",
    var content2: String = "",
)

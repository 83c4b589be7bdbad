/*
 * Pairs an audio track name with an integer index.
 */
package com.dordeza.rplayer.player

data class AudioTrackData(var name:String, var index: Int)

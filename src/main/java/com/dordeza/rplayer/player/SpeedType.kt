package com.dordeza.rplayer.player

/**
 * Seven playback speeds from 0.5x to 2x in quarter steps.
 */
enum class SpeedType{
    SpeedType05,
    SpeedType075,
    SpeedType1,
    SpeedType125,
    SpeedType15,
    SpeedType175,
    SpeedType2
}

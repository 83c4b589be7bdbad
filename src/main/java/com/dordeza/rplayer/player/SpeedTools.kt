/*
 * Maps each SpeedType to an icon resource and to a playback rate multiplier. Both whens are
 * exhaustive, so adding a SpeedType constant fails to compile until both are extended.
 */
package com.dordeza.rplayer.player

import com.dordeza.rplayer.R

object SpeedTools {
    fun getDrawableWithType(type: SpeedType, forCtrlBar : Boolean = false): Int {
        return when(type){
            SpeedType.SpeedType05 -> R.drawable.player_speed_05
            SpeedType.SpeedType075 -> R.drawable.player_speed_075
            SpeedType.SpeedType1 -> {
                // Normal speed alone has two icons: the control bar gets a generic speed icon and
                // other places get the numeric one.
                if (forCtrlBar) {
                    R.drawable.player_speed_icon
                } else {
                    R.drawable.player_speed_1_num
                }
            }
            SpeedType.SpeedType125 -> R.drawable.player_speed_125
            SpeedType.SpeedType15 -> R.drawable.player_speed_15
            SpeedType.SpeedType175 -> R.drawable.player_speed_175
            SpeedType.SpeedType2 -> R.drawable.player_speed_20
        }
    }

    fun getSpeedValueWithType(type: SpeedType): Float{
        // Example: SpeedType125 maps to 1.25.
        return when(type){
            SpeedType.SpeedType05 -> 0.5f
            SpeedType.SpeedType075 -> 0.75f
            SpeedType.SpeedType1 -> 1.0f
            SpeedType.SpeedType125 -> 1.25f
            SpeedType.SpeedType15 -> 1.5f
            SpeedType.SpeedType175 -> 1.75f
            SpeedType.SpeedType2 -> 2.0f
        }
    }
}

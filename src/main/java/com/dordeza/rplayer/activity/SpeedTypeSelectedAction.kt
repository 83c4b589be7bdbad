/*
 * Records the selected speed type on the activity, then calls its updateSpeed.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.player.SpeedType

internal class SpeedTypeSelectedAction(
    private val activity: PlayerActivity
) : (SpeedType) -> Unit {
    override fun invoke(type: SpeedType) {
        activity.speedType = type
        activity.updateSpeed()
    }
}

/*
 * Hides the activity's track holder, and does nothing while that holder is null.
 */
package com.dordeza.rplayer.activity

internal class HideTrackHolderAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.trackHolder?.hide()
    }
}

/*
 * Plays the next video only if the activity reports one, and otherwise does nothing.
 */
package com.dordeza.rplayer.activity

internal class PlayNextIfAvailableAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        if (activity.hasNextVideo()) {
            activity.playNext()
        }
    }
}

/*
 * Resumes playback via the activity's player holder, then recenters if UserDefault.autoRecenter is
 * set.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.utils.UserDefault

internal class ResumePlaybackAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.playerHolder.play()
        if (UserDefault.autoRecenter) {
            activity.recenter()
        }
    }
}

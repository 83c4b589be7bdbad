/*
 * Ignores the passed style data and refreshes the activity's display style first, then its render
 * parameters.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.utils.PlayDisplayStyleData

internal class DisplayStyleChangedAction(
    private val activity: PlayerActivity
) : (PlayDisplayStyleData) -> Unit {
    override fun invoke(data: PlayDisplayStyleData) {
        activity.updateDisplayStyle()
        activity.updateRenderParams()
    }
}

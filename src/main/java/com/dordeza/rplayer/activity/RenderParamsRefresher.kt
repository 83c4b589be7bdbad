/*
 * Ignores the passed filter data and asks the activity to recompute its render parameters.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.utils.PlayDisplayFilterData

internal class RenderParamsRefresher(
    private val activity: PlayerActivity
) : (PlayDisplayFilterData) -> Unit {
    override fun invoke(data: PlayDisplayFilterData) {
        activity.updateRenderParams()
    }
}

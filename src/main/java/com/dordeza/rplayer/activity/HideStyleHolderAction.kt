/*
 * No-argument callable that hides the given display style holder when invoked.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.player.PlayerDisplayStyleHolder

internal class HideStyleHolderAction(
    private val holder: PlayerDisplayStyleHolder
) : () -> Unit {
    override fun invoke() {
        holder.hide()
    }
}

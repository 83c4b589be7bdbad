/*
 * No-argument callable that hides the given play mode menu holder.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.player.PlayModeMenuHolder

internal class HideModeMenuAction(
    private val holder: PlayModeMenuHolder
) : () -> Unit {
    override fun invoke() {
        holder.hide()
    }
}

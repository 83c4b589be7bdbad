/*
 * No-argument callable that hides the given display filter holder when invoked.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.player.PlayerDisplayFilterHolder

internal class HideFilterHolderAction(
    private val holder: PlayerDisplayFilterHolder
) : () -> Unit {
    override fun invoke() {
        holder.hide()
    }
}

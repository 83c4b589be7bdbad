/*
 * Sets the activity's round view to GONE, so it takes no layout space.
 */
package com.dordeza.rplayer.activity

import android.view.View

internal class HideRoundViewAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.roundView.visibility = View.GONE
    }
}

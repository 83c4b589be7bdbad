/*
 * Stores the activity's current displayStyleData into UserDefault, then sets its
 * hideViewHolderCall to null.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.utils.UserDefault

internal class ResetStyleDataAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        UserDefault.displayStyleData = activity.displayStyleData
        activity.hideViewHolderCall = null
    }
}

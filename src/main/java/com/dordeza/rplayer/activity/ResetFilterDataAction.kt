/*
 * Stores the activity's current displayFilterData into UserDefault, then sets its
 * hideViewHolderCall to null.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.utils.UserDefault

internal class ResetFilterDataAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        UserDefault.displayFilterData = activity.displayFilterData
        activity.hideViewHolderCall = null
    }
}

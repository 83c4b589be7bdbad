/*
 * No-argument callable that shows the activity's control holder when invoked.
 */
package com.dordeza.rplayer.activity

internal class ShowCtrlHolderAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.ctrlHolder.show()
    }
}

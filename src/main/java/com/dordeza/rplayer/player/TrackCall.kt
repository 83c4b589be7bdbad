package com.dordeza.rplayer.player

/**
 * Four callbacks; only audioChanged carries an argument, an index.
 */
interface TrackCall {
    fun audioChanged(index : Int)
    fun updatePos()
    fun onHide()
    fun chooseSubtitle()
}

/*
 * Callbacks from the player control panel to its owner: seeks tagged with a SeekStatic value,
 * transport and zoom actions, mode toggles, brightness drags with a finish flag, loop bounds, and
 * panel visibility.
 */
package com.dordeza.rplayer.player

interface IPlayerCtrlCall {
    fun onSeek(value: Long, seekStatic: SeekStatic)
    fun onPlayPause()

    fun onForward()
    fun onBackward()

    fun onPrev()
    fun onNext()

    fun onZoomIn()
    fun onZoomOut()
    fun onZoomDef()

    fun onPanorama()
    fun onStyle()

    fun onGyro()
    fun onRecenter()
    fun onFilter()

    fun onSpeed()
    fun onLoop()
    fun onFavorite()
    fun onTrack()
    fun onKeep()
    fun on3d()
    fun onClose()

    fun onLight(per: Float, finish: Boolean)

    fun onLoopStart(value: Long)
    fun onLoopEnd(value: Long)

    fun onShow()
    fun onHide()
}

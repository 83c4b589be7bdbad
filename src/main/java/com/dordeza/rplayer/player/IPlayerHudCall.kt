/*
 * Callbacks for the player overlay: init, show and hide events, brightness, volume and seek
 * values, and transport, zoom, recenter, speed and loop actions.
 */
package com.dordeza.rplayer.player

interface IPlayerHudCall {
    fun onInit()
    fun onShow()
    fun onHide()
    fun onLight(value: Float)
    fun onSeek(value: Long)
    fun onVolume(value: Float)
    fun onPlayPause()
    fun onForward()
    fun onBackward()
    fun onPrev()
    fun onNext()
    fun onZoomIn()
    fun onZoomOut()
    fun onRecenter()
    fun onSpeed()
    fun onLoop()
}

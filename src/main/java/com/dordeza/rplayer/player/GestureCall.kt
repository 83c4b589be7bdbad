/*
 * Callback set for gestures: a drop point, a scale value, single and double taps, and long presses
 * reported as start, beats and end.
 */
package com.dordeza.rplayer.player

interface GestureCall {
    fun onDrop(x: Float, y: Float)
    fun onScale(value: Float)
    fun onSingleTap()
    fun onDoubleTap()
    fun onLongPressStart(x: Float, y: Float)
    fun onLongPressBeat()
    fun onLongPressEnd()
}

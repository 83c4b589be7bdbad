/*
 * A mutable float rectangle with an x, y origin, width and height, all zero by default.
 */
package com.dordeza.rplayer.data

class RectF(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f)

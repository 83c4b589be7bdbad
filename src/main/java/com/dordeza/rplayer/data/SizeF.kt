package com.dordeza.rplayer.data

/**
 * A width and height in floats, zero by default; the Int constructor takes pixel sizes.
 */
class SizeF(var width: Float = 0f, var height: Float = 0f) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}

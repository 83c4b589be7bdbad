package com.dordeza.rplayer.data

/**
 * The Int twin of RectF: an origin plus a size.
 */
class RectI(var x: Int = 0, var y: Int = 0, var width: Int = 0, var height: Int = 0)

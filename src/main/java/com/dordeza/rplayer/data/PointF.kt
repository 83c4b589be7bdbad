/*
 * A mutable 2D point in floats, zero by default.
 */
package com.dordeza.rplayer.data

class PointF(var x: Float = 0f, var y: Float = 0f)

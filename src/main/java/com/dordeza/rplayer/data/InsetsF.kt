/*
 * Four mutable float insets (top, left, bottom and right), each defaulting to zero.
 */
package com.dordeza.rplayer.data

class InsetsF(
    var top: Float = 0.0f,
    var left: Float = 0.0f,
    var bottom: Float = 0.0f,
    var right: Float = 0.0f
)

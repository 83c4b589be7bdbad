/*
 * Holds mutable Float fields for a rectangle's edges, size and center, all defaulting to zero.
 */
package com.dordeza.rplayer

data class GLFrameData(
    var left: Float = 0f,
    var right: Float = 0f,
    var top: Float = 0f,
    var bottom: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f,
    var centerX: Float = 0f,
    var centerY: Float = 0f
)

/*
 * Mutable holder of display style settings, where ratio and position default to 0.5, scale to 1
 * and distortion to 0.6.
 */
package com.dordeza.rplayer.utils

data class PlayDisplayStyleData(
        var style: Int = 0,
        var distance: Float = 0f,
        var ratio: Float = 0.5f,
        var scale: Float = 1.0f,
        var position: Float = 0.5f,
        var distortion: Float = 0.6f,
        var ipd: Float = 0f
)

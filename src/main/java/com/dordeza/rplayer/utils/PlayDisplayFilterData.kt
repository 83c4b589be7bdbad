/*
 * Mutable holder of brightness, contrast, saturation and effect values, all defaulting to zero.
 */
package com.dordeza.rplayer.utils

data class PlayDisplayFilterData(
        var Brightness: Int = 0,
        var Contrast: Int = 0,
        var Saturation: Int = 0,
        var effect: Int = 0
)

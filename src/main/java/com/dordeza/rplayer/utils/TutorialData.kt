/*
 * Holds tutorial flags that all start false, plus an Int field nod that starts at 0.
 */
package com.dordeza.rplayer.utils

data class TutorialData(
    var threed: Boolean = false,
    var recenter: Boolean = false,
    var style: Boolean = false,
    var drop: Boolean = false,
    var pitch: Boolean = false,
    var gpad: Boolean = false,
    var nod: Int = 0,
    var look: Boolean = false,
    var filter: Boolean = false,
    var subtitle: Boolean = false,
    var gyro: Boolean = false,
    var light: Boolean = false
)

/*
 * Tutorial hints TutorialManager can show; None means no hint.
 */
package com.dordeza.rplayer.player

enum class TutorialType {
    None,
    Threed,
    Recenter,
    Style,
    Drop,
    Pinch,
    Gpad,
    Nod,
    Look,
    Filter,
    Subtitle,
    Gyro,
    Light
}

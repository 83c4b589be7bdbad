/*
 * Lists controller input kinds: four face buttons, four directions, L1/L2/R1/R2, Lt and Rt
 * directions, plus None, Add and Empty.
 */
package com.dordeza.rplayer.player

enum class GameCtrlType {
    None,
    X,
    Y,
    A,
    B,
    Top,
    Bottom,
    Left,
    Right,
    L1,
    L2,
    R1,
    R2,
    LtTop,
    LtBottom,
    LtLeft,
    LtRight,
    RtTop,
    RtBottom,
    RtLeft,
    RtRight,
    Add,
    Empty
}

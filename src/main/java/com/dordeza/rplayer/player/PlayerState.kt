/*
 * Lifecycle stages a player can report, from Error through Complete.
 */
package com.dordeza.rplayer.player

enum class PlayerState {
    Error,
    Idle,
    StartPlay,
    StartRending,
    Playing,
    Pause,
    Complete;
}

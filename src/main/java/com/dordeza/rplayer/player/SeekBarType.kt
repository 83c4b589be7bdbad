/*
 * Phases of a seek gesture reported by SeekBarView's event callback.
 */
package com.dordeza.rplayer.player

enum class SeekBarType {
    Change,
    Start,
    End
}

/*
 * Names the subtitle formats told apart: SRT, ASS or unknown.
 */
package com.dordeza.rplayer.manager

enum class SubtitleFormat {
    UNKNOWN,
    SRT,
    ASS,
}

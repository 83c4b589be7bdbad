/*
 * Pairs a menu's changeable video source type with its fixed play-mode data.
 */
package com.dordeza.rplayer.player

import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.VideoSourceType

data class PlayModeMenuData(
    var menuType: VideoSourceType,
    val playModeData: PlayModeData
)

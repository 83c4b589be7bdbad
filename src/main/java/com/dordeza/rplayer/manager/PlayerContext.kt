/*
 * Holds process-wide playback state: the playlist, the index playing, how playback was started, an
 * external Uri and forced software decoding.
 */
package com.dordeza.rplayer.manager

import android.net.Uri
import com.dordeza.rplayer.data.VideoInfo

object PlayerContext {
    var playList: List<VideoInfo> = emptyList()
    // 当前播放的索引
    var playIndex = 0
    // 播放触发类型
    var playFromType: PlayFromType = PlayFromType.FileApp
    // 外部播放器打开的话就是外部链接 Uri，否则为空，外部打开时，同时需要设置该值
    var externalUri: Uri? = null
    // 强制软解码
    var forceSoftware = false

    fun onPlayComplete(){
    }
}

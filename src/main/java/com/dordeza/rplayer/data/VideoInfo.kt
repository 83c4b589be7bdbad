/*
 * Mutable per-video record of file details, playback geometry, loop range and subtitle settings;
 * save hands the whole object to VideoInfoManager.
 */
package com.dordeza.rplayer.data

import com.dordeza.rplayer.manager.VideoInfoManager

data class VideoInfo(//数据结构
    var vid: String,
    var type: PlayVideoType,
    var name: String,
    var ext: String,
    var url: String,
    var size: Long,
    var date: Long,
    var imagePath: String,
    var duration: Long = 0,
    var videoWidth: Int = 0,
    var videoHeight: Int = 0,
    var rotate: Int = 0,
    var playMode: PlayModeData? = null,
    var firstTime: Long = 0,
    var isLoop: Boolean = false,
    var loopStart: Long = 0,
    var loopEnd: Long = 0,
    var isFail: Boolean = false,
    var audio: Int = -1,
    var hasSubtitle: Boolean = false, //是否有字幕
    var showSubtitle: Boolean = false, //是否显示字幕
    var subtitleDelay: Int = 0
) {

    /**
     * True only when both hasSubtitle and the showSubtitle field are true.
     */
    fun showSubtitle(): Boolean {
        return hasSubtitle && showSubtitle
    }

    fun save() {
        VideoInfoManager.saveInfo(this)
    }

    companion object {

        /**
         * The getter builds a fresh instance on each access, so changes to one copy never reach
         * later defaults.
         */
        val defaultData
            get() = VideoInfo("", PlayVideoType.Album, "", "", "", 0, 0, "")
    }
}

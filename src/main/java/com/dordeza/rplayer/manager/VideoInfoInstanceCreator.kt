/*
 * Supplies VideoInfo.defaultData to Gson as the instance to fill whenever it deserializes a
 * VideoInfo.
 */
package com.dordeza.rplayer.manager

import com.google.gson.InstanceCreator
import com.dordeza.rplayer.data.VideoInfo
import java.lang.reflect.Type

class VideoInfoInstanceCreator : InstanceCreator<VideoInfo> {

    override fun createInstance(type: Type?): VideoInfo {
        return VideoInfo.defaultData
    }
}

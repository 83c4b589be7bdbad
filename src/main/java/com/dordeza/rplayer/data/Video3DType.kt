package com.dordeza.rplayer.data

/**
 * Frame layout of 3D video, where Normal is the PlayModeData default.
 */
enum class Video3DType {
    Normal,    //普通模式
    LR,  //左右图像
    TB    //上下图像
}

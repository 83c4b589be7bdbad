package com.dordeza.rplayer.data

/**
 * Normal is the only layout that is not split into two halves.
 */
enum class VideoPanoramicType {
    Normal,//普通
    N2LR,//左右分屏全景
    LR2LR,//左右分屏全景 3d
    TB2LR,//上下分屏全景 3d
}

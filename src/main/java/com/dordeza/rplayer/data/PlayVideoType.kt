package com.dordeza.rplayer.data

/**
 * The kind of source an item is played from.
 */
enum class PlayVideoType {
    Album,
    File,
    Web,
    URL,  //播放的是地址
    Local, //播放本地文件
    Document  //播放文档文件
}

/*
 * Lists the sources from which a playback session can be opened.
 */
package com.dordeza.rplayer.manager

/*
开始播放的打开类型
*/
enum class PlayFromType {
    Album,
    FileApp,
    Website,
    InputUrl,
    Local,
    Favorite,
    History,
    Playlist,
    External,
    Document
}

/*
 * Three-way classification of a video source: Normal, Panoramic or ThreeD.
 */
package com.dordeza.rplayer.data

enum class VideoSourceType {
    Normal,
    Panoramic,
    ThreeD,
}

/*
 * Two-value choice of panoramic mode: T180 or T360.
 */
package com.dordeza.rplayer.data

enum class VideoPanoramicModeType {
    T180,
    T360,
}

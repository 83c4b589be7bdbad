/*
 * Holds an image resource id, crop value and pixel size, defaulting to zero.
 */
package com.dordeza.rplayer.activity

internal class SceneImageData (
    var resId: Int = 0,
    var crop: Float = 0F,
    var imgWidth: Int = 0,
    var imgHeight: Int = 0)

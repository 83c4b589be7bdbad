/*
 * Contract for a video player that draws into a caller-supplied RelativeLayout and reports
 * PlayerState changes through the callback given to init. Playback is started from a Uri, then
 * driven by transport, seek and speed calls, while optional init and progress callbacks are
 * registered separately. Query methods expose state, duration, progress, video size and audio
 * tracks. The remaining update and set methods push display, play-mode, render, scene, subtitle,
 * gyroscope, offset and scale values into the renderer. Their integer style, type and effect
 * parameters are plain codes; this contract does not define their meanings.
 */
package com.dordeza.rplayer.player

import android.graphics.Bitmap
import android.net.Uri
import android.widget.RelativeLayout
import com.dordeza.rplayer.data.SizeF
import java.nio.ByteBuffer

interface IPlayer {

    fun init(container: RelativeLayout, stateCall: (PlayerState) -> Unit)
    fun playWithURI(uri: Uri)

    fun play()
    fun pause()
    fun togglePlay()
    fun stop()
    /**
     * seekTo and fastSeekTo take the same millisecond position; the contract leaves how they
     * differ to the implementation.
     */
    fun seekTo(msec: Long)
    fun fastSeekTo(msec: Long)
    fun setSpeed(speed: Float)

    fun setInitCall(call: () -> Unit)
    /**
     * The progress callback receives a Long, matching the Long position that getProgress returns.
     */
    fun setProgressCall(call: (Long) -> Unit)

    fun getIsInit(): Boolean
    fun isPlaying(): Boolean
    fun isStartPlay(): Boolean
    fun getDuration(): Long
    fun getProgress(): Long
    fun getVideoSize(): SizeF
    fun isExoPlayer(): Boolean

    /**
     * The list, the current index and setAudioTrace all work with an Int index; this contract does
     * not state that the index points into the returned list.
     */
    fun getAudioTracks(): List<AudioTrackData>
    fun getCurAudioIndex(): Int
    fun setAudioTrace(index: Int)

    fun updateDisplayStyle(
        style: Int,
        distortion: Float,
        distance: Float,
        glassesMode: Int,
        scaleX: Float,
        scaleY: Float
    )

    fun updatePlayMode(
        sourceType: Int,
        panoramicType: Int,
        threedType: Int,
        threedSceneType: Int,
        panoramicModeType: Int
    )
    fun updateRenderParams(
        effect: Int,
        brightness: Int,
        contrast: Int,
        saturation: Int,
        exposure: Float,
        ipd: Int,
        vrScene: Boolean,
        vrSceneDis: Float,
        vrSceneHeight: Float
    )
    fun updateSceneParam(renderScene: Int, crop: Float)
    fun updateSubtitle(buffer: ByteBuffer, showSubtitle: Boolean)
    fun updateSceneImage(bitmap: Bitmap)

    fun setGyroscopeValue(x: Float, y: Float, z: Float, fov: Float)
    fun setOffset(offsetX: Float, offsetY: Float)
    fun setScale(scale: Float)
}

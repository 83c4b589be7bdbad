package com.dordeza.rplayer.activity

import android.animation.ValueAnimator
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.data.VideoPanoramicModeType
import com.dordeza.rplayer.data.VideoPanoramicType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.player.GLHelper
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.PlayerCtrlHolder
import com.dordeza.rplayer.player.PlayerHudHolder
import com.dordeza.rplayer.player.SpeedTools
import com.dordeza.rplayer.player.SpeedType
import com.dordeza.rplayer.utils.UserDefault

class PlayerActivity : BaseActivity() {

    companion object {
        private val FOV_DEFAULT = 90
        // Zoom is stored in thousandths of the scale factor.
        private val ZOOM_DEFAULT = 1000
    }

    private val FOV_MIN = 30
    private val FOV_MAX = 120
    private val ZOOM_MIN = 300
    private val ZOOM_MAX = 3000

    private lateinit var glHelper: GLHelper
    lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var hudHolder: PlayerHudHolder
    private lateinit var playModeData: PlayModeData
    lateinit var playerHolder: IPlayer
    lateinit var speedType: SpeedType

    private var fov  = FOV_DEFAULT
    private var zoom = ZOOM_DEFAULT

    /**
     * 3D scenes other than Normal and Cinema count, as do the panoramic T180 mode and any
     * panoramic type other than Normal.
     */
    private fun hasVipModeType(): Boolean {
        when(playModeData.sourceType) {
            VideoSourceType.ThreeD -> {
                if (playModeData.threedSceneType != Video3DSceneType.Normal &&
                    playModeData.threedSceneType != Video3DSceneType.Cinema) {
                    return true
                }
            }
            VideoSourceType.Panoramic -> {
                if (playModeData.panoramicModeType == VideoPanoramicModeType.T180) return true
                if (playModeData.panoramicType != VideoPanoramicType.Normal)        return true
            }
            else -> {}
        }
        return false
    }

    fun hasNextVideo(): Boolean {
        // With an empty list this is false, because 0 < -1 fails.
        return PlayerContext.playIndex < PlayerContext.playList.size - 1
    }

    fun playNext() {
        // This runs while playIndex still points at the video that just finished.
        onVideoFinished()
        with(PlayerContext) {
            if (getRandomPlay()) {
                playIndex = getRandomIndex()
            } else {
                playIndex++
                playIndex = playIndex.coerceAtMost(playList.size - 1)
            }
        }
        playVideo()
    }

    private fun playPrev() {
        onVideoFinished()
        with(PlayerContext) {
            if (getRandomPlay()) {
                playIndex = getRandomIndex()
            } else {
                playIndex--
                playIndex = playIndex.coerceAtLeast(0)
            }
        }
        playVideo()
    }

    private fun seekTo(value: Long) {
        playerHolder.seekTo(value)
        ctrlHolder.setProgress(value)
        hudHolder.setProgress(value)
    }

    private fun forward() {
        // settingForward is scaled by 1000, so a setting of 10 moves 10000 units. Only the player
        // is seeked; the ctrl and hud progress are not set here.
        val progress = playerHolder.getProgress() + UserDefault.settingForward * 1000
        playerHolder.seekTo(progress.coerceAtMost(playerHolder.getDuration()))
    }

    private fun backward() {
        val progress = playerHolder.getProgress() - UserDefault.settingForward * 1000
        playerHolder.seekTo(progress.coerceAtLeast(0))
    }

    private fun loop() {
        val video: VideoInfo = getVideoInfo()
        hudHolder.setLoop(video.isLoop, getRandomPlay())
        ctrlHolder.setLoop(video.isLoop, video.loopStart, video.loopEnd, getRandomPlay())
    }

    private fun speed() {
        // The speed wraps from the last entry back to the first.
        val index = (speedType.ordinal + 1) % SpeedType.entries.size
        speedType = SpeedType.entries[index]
        updateSpeed()
    }

    fun updateSpeed() {
        val speed = SpeedTools.getSpeedValueWithType(speedType)
        playerHolder.setSpeed(speed)
        ctrlHolder.setSpeed(speedType)
        hudHolder.setSpeed(speedType)
    }

    private fun zoomIn() {
        if (!playerHolder.isStartPlay()) return
        if (playModeData.is3DFullMode()) {
            // Each step adds 40% of the current zoom, truncated and capped at ZOOM_MAX, so from
            // 1000 it goes 1400, 1960, 2744, then 3000.
            zoom = (zoom + (zoom * 0.4).toInt()).coerceAtMost(ZOOM_MAX)
            // zoom is kept in thousandths, so 1400 becomes a scale of 1.4f.
            glHelper.setZoom(zoom / 1000f, true)
            updateZoomBtn()
        }
        if (playModeData.isPanoramicMode()) {
            val fromV = fov
            // Zooming in widens the field of view: from 90, 90 + 36 = 126 is capped to FOV_MAX
            // 120. If fov is already at the cap, no animation starts.
            val toV = (fov + fov * 0.4).toInt().coerceAtMost(FOV_MAX)
            if (fromV != toV) {
                ValueAnimator.ofInt(fromV, toV).apply {
                    duration = 300
                    // fov changes on every frame for 300 ms; the buttons refresh only once the
                    // animated value reaches the target.
                    addUpdateListener {
                        fov = it.animatedValue as Int
                        if (fov >= toV) updateZoomBtn()
                    }
                }.start()
            }
        }
    }

    private fun zoomOut() {
        if (!playerHolder.isStartPlay()) return
        if (playModeData.is3DFullMode()) {
            // Each step removes 40% of the current zoom, so from 1000 it goes 600, 360, then 216,
            // which is raised to ZOOM_MIN 300.
            zoom = (zoom - (zoom * 0.4).toInt()).coerceAtLeast(ZOOM_MIN)
            glHelper.setZoom(zoom / 1000f, true)
            updateZoomBtn()
        }
        if (playModeData.isPanoramicMode()) {
            val fromV = fov
            // From 90 the field of view goes to 54, then 32, then is held at FOV_MIN 30.
            val toV = (fov - fov * 0.4).toInt().coerceAtLeast(FOV_MIN)
            if (fromV != toV) {
                ValueAnimator.ofInt(fromV, toV).apply {
                    duration = 300
                    addUpdateListener {
                        fov = it.animatedValue as Int
                        if (fov <= toV) updateZoomBtn()
                    }
                }.start()
            }
        }
    }

    private fun zoomDef() {
        if (!playerHolder.isStartPlay()) return
        if (playModeData.is3DFullMode()) {
            zoom = ZOOM_DEFAULT
            glHelper.setZoom(zoom / 1000f, true)
            updateZoomBtn()
        }
        if (playModeData.isPanoramicMode()) {
            val fromV = fov
            val toV = FOV_DEFAULT
            if (fromV != toV) {
                ValueAnimator.ofInt(fromV, toV).apply {
                    duration = 300
                    addUpdateListener {
                        fov = it.animatedValue as Int
                        if (fov == toV) updateZoomBtn()
                    }
                }.start()
            }
        }
    }

    private fun updateZoomBtn() {
        var zoomInEnable = false
        var zoomOutEnable = false
        var zoomDefEnable = false
        // Controls start hidden and disabled, and stay that way when neither mode applies. If both
        // modes apply, the panoramic fov values win because that check runs last.
        ctrlHolder.setZoomVisible(false)
        if (playModeData.is3DFullMode()) {
            zoomInEnable = zoom < ZOOM_MAX
            zoomOutEnable = zoom > ZOOM_MIN
            zoomDefEnable = zoom != ZOOM_DEFAULT
            ctrlHolder.setZoomVisible(true)
        }
        if (playModeData.isPanoramicMode()) {
            zoomInEnable = fov < FOV_MAX
            zoomOutEnable = fov > FOV_MIN
            zoomDefEnable = fov != FOV_DEFAULT
            ctrlHolder.setZoomVisible(true)
        }
        ctrlHolder.setZoomInEnabled(zoomInEnable)
        ctrlHolder.setZoomOutEnabled(zoomOutEnable)
        ctrlHolder.setZoomDefEnabled(zoomDefEnable)
        hudHolder.setZoomEnabled(zoomInEnable, zoomOutEnable)
    }
}

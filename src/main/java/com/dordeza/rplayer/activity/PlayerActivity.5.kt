package com.dordeza.rplayer.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.SubtitleManager
import com.dordeza.rplayer.player.GLHelper
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.PlayerCtrlHolder
import com.dordeza.rplayer.player.PlayerHudHolder
import com.dordeza.rplayer.player.RotationSensorManager
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import unnamed.VRGazeTriggerManager
import kotlin.math.max
import kotlin.math.min

class PlayerActivity : BaseActivity() {
    private lateinit var gazeManager: VRGazeTriggerManager
    internal lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var glHelper: GLHelper
    private lateinit var playModeData: PlayModeData
    private val sceneImageData = SceneImageData()
    private lateinit var hudHolder: PlayerHudHolder
    /**
     * Stored in thousandths, so 1000 means 1.0x, as divided out in setZoom below.
     */
    private var zoom = 1000
    internal lateinit var playerHolder: IPlayer
    internal lateinit var subtitleManager: SubtitleManager
    private lateinit var rotationSensorManager: RotationSensorManager

    internal fun recenter() {
        rotationSensorManager.recenter()
        gazeManager.recenter()
        if (playModeData.is3DFullMode()) {
            glHelper.recenter()
        }
    }

    internal fun changeAudioTrack(index: Int) {
        playerHolder.pause()
        // The position is read only after the pause has had 500 ms to settle. It is then restored
        // after the track switch before playback resumes.
        callDelay(500) {
            val progress = playerHolder.progress
            playerHolder.setAudioTrace(index)
            playerHolder.seekTo(progress)
            playerHolder.play()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Reapplied whenever focus returns, so the player goes back to full screen after
            // another window has been on top.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN

        }
    }

    private fun updateSceneImageCrop() {
        // Skipped until both the bitmap and the laid-out view have sizes, which also keeps the
        // division from hitting zero.
        if (sceneImageData.imgWidth != 0 && sceneImageData.imgHeight != 0 && videoView.width != 0 && videoView.height != 0) {
            val imgWidth = sceneImageData.imgWidth.toFloat()
            val imgHeight = sceneImageData.imgHeight.toFloat()
            val scaledVideoWidth = videoView.width * videoView.scaleX
            val scaledVideoHeight = videoView.height * videoView.scaleY
            // Using max and min makes the result the same in portrait and landscape.
            val videoWidth = max(scaledVideoWidth, scaledVideoHeight)
            val videoHeight = min(scaledVideoWidth, scaledVideoHeight)
            val ratio = videoWidth / imgWidth
            val imgHeightScaled = imgHeight * ratio
            // Fraction of the scaled image height to trim from each edge. Example: a 1920x1080
            // image on a 2400x1080 view gives ratio 1.25, a scaled height of 1350 and a crop of
            // (1350-1080)/2/1350 = 0.1.
            sceneImageData.crop = (imgHeightScaled - videoHeight) / 2 / imgHeightScaled
        }
    }

    private fun updatePlayMode() {
        if (playModeData.sourceType != VideoSourceType.Normal) {
            rotationSensorManager.start()
        } else {
            rotationSensorManager.stop()
        }
        ctrlHolder.setMode(playModeData)
        hudHolder.setMode(playModeData)

        // 设置亮度
        if (playModeData.inGlassesMode()) {
            setBrightness(UserDefault.brightness)
        } else {
            // 恢复屏幕默认亮度
            setBrightness(-1F)
            hudHolder.hide()
        }

        // Ordinals are sent to the player, so the order of these enum constants must match what
        // the player expects.
        val sourceTypeID = playModeData.sourceType.ordinal
        val panoramicTypeID = playModeData.panoramicType.ordinal
        val threeDTypeID = playModeData.threedType.ordinal
        val threeDSceneTypeID = playModeData.threedSceneType.ordinal
        val normalTypeID = playModeData.panoramicModeType.ordinal
        // pass the play mode to the player
        playerHolder.updatePlayMode(
            sourceTypeID,
            panoramicTypeID,
            threeDTypeID,
            threeDSceneTypeID,
            normalTypeID
        )
        updateDisplayStyle()
        updateRenderParams()
        subtitleManager.useTexture(playModeData.isFollowMode())

        // update scene image
        val sceneImg = if (playModeData.sourceType == VideoSourceType.ThreeD) {
            when (playModeData.threedSceneType) {
                Video3DSceneType.Theater -> R.drawable.player_scene_follow_theater
                Video3DSceneType.Mars -> R.drawable.player_scene_follow_mars
                Video3DSceneType.Ship -> R.drawable.player_scene_follow_ship
                Video3DSceneType.Bedroom -> R.drawable.player_scene_follow_bed
                Video3DSceneType.Cinema -> R.drawable.player_3d_cenima
                Video3DSceneType.LivingRoom -> R.drawable.player_3d_livingroom
                Video3DSceneType.Outdoors -> R.drawable.player_3d_outside
                else -> 0
            }
        } else {
            0
        }

        // Decode only when the scene changes. A resId of 0 means no scene image.
        if (sceneImg != sceneImageData.resId) {
            sceneImageData.resId = sceneImg
            if (sceneImg > 0) {
                val options = BitmapFactory.Options()
                // Decode at native pixel size without density scaling, so the crop uses the real
                // bitmap dimensions.
                options.inScaled = false
                val input = BitmapFactory.decodeResource(resources, sceneImg, options)
                // flip vertically for the texture
                val flip = Matrix()
                flip.postScale(1F, -1F)
                val output = Bitmap.createBitmap(
                    input, 0, 0, input.width, input.height, flip, true
                )

                playerHolder.updateSceneImage(output)
                sceneImageData.imgWidth = input.width
                sceneImageData.imgHeight = input.height
                updateSceneImageCrop()
            }
        }

        // Flag 1 tells the player a scene image is in use.
        playerHolder.updateSceneParam(if (sceneImg > 0) 1 else 0, sceneImageData.crop)

        recenter()
        glHelper.reset()
        glHelper.updatePlayModeData(playModeData)
        // Zoom is applied after reset and updatePlayModeData, so it acts on the new mode.
        if (playModeData.is3DFullMode()) {
            glHelper.setZoom(zoom / 1000F, false)
        }
        updateZoomBtn()
    }
}

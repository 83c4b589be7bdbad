package com.dordeza.rplayer.activity

import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.manager.SubtitleManager
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.utils.PlayDisplayFilterData
import com.dordeza.rplayer.utils.PlayDisplayStyleData
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.getScreenSize
import com.dordeza.rplayer.utils.isEquals
import com.dordeza.rplayer.utils.mix
import com.dordeza.rplayer.utils.setScale

class PlayerActivity : BaseActivity() {

    internal lateinit var playerHolder: IPlayer

    internal lateinit var subtitleManager: SubtitleManager

    internal lateinit var displayStyleData: PlayDisplayStyleData

    internal lateinit var displayFilterData: PlayDisplayFilterData

    private lateinit var playModeData: PlayModeData

    private lateinit var sceneImageData: SceneImageData

    private var sceneLight = 1.0f

    internal fun updateDisplayStyle() {
        var over_translateY = 0.0f
        var over_Scale = 1.0f
        var video_Scale = 1.0f
        if(playModeData.inGlassesMode()){
            val s = this.getScreenSize()
            val screenHeight = s.height
            // Maps scale 0..1 onto a zoom of 0.5..1.0, so the picture never shrinks below half
            // size.
            val zoom = (0.5f) + (0.5f)*(displayStyleData.scale)

            video_Scale = zoom
            over_Scale = zoom

            // This is half the height freed by the zoom, and position 0..1 maps to -1..1 of it.
            // For example, height 1000 and zoom 0.6 give a maximum of 200, and position 0.75 gives
            // a shift of 100.
            val translateYMax:Float = (screenHeight - video_Scale *screenHeight)/2
            over_translateY = 2f*displayStyleData.position - 1f
            over_translateY = over_translateY*translateYMax
        }

        videoLayer.translationY = over_translateY

        // The layers take the zoom here, before over_Scale and video_Scale are reused below for
        // the aspect squeeze, so this order must stay.
        videoLayer.setScale(video_Scale)
        overLayer.setScale(over_Scale)

        // Distance 0..1 gives a distortion of 0..0.2, and it is forced to 0 outside glasses mode.
        var distortion = 0.2f*displayStyleData.distance
        var encodeA = 10f

        if(playModeData.inGlassesMode() == false){
            distortion = 0f
        }

        // Ratio 0.5 is neutral. Above it the horizontal scale shrinks, and below it the vertical
        // scale shrinks, each by up to 0.2 at the extremes. For example, ratio 0.75 gives encodeA
        // 0.5 and a scale of 0.9.
        if(playModeData.inGlassesMode() == true){
            if(isEquals(displayStyleData.ratio,0.5f) == true){
                over_Scale = 1.0f
                video_Scale = 1.0f
            }
            else{
                if(displayStyleData.ratio > 0.5){
                    encodeA = 0.5f - (1.0f - displayStyleData.ratio)
                    encodeA = encodeA/0.5f

                    over_Scale = 1.0f - encodeA*0.2f
                    video_Scale = 1.0f
                }
                else{
                    encodeA = 0.5f - displayStyleData.ratio
                    encodeA = encodeA/0.5f

                    over_Scale = 1.0f
                    video_Scale = 1.0f - encodeA*0.2f
                }
            }
        }
        else{
            over_Scale = 1.0f
            video_Scale = 1.0f
        }

        videoView.scaleX = over_Scale
        videoView.scaleY = video_Scale

        val btn_specEncode = displayStyleData.style
        val btn_distortion = displayStyleData.distortion

        playerHolder.updateDisplayStyle(
            btn_specEncode,
            btn_distortion,
            distortion,
            if (playModeData.inGlassesMode()) 1 else 0,
            over_Scale,
            video_Scale
        )

        this.updateSceneImageCrop()
        // The flag is 1 only for a positive resId. The crop is read after updateSceneImageCrop has
        // refreshed it.
        playerHolder.updateSceneParam(if (sceneImageData.resId <= 0) 0 else 1, sceneImageData.crop)

        var vdoOptScaleX = 1.0f*over_Scale
        var vdoOptScaleY = 1.0f*video_Scale
        val vdoWidth = videoLayer.width.toFloat()
        val vdoHeight = 1.0f*videoLayer.height.toFloat()
        val tempffooo = vdoWidth*vdoOptScaleX

        var touming_width = 0.0
        var touming_height = 0.0
        var saved_Height = 0.0
        val topHeight = vdoOptScaleY*vdoHeight

        val btnScale = 0.04
        // This is the gap between the two eyes. For example, distortion 0.2 on a width of 1000
        // leaves a gap of 160.
        val vdoParam_right = tempffooo*distortion*(1.0-distortion)
        // width of one eye's view: half of the scaled width without the gap between the eyes
        val vdoHalfWidth = (tempffooo - vdoParam_right)/2

        // 安非左右眼上下处于同一高度
        saved_Height = topHeight - topHeight*distortion*(1.0 - distortion)
        // These margins centre the scaled picture inside the layer, horizontally and vertically.
        touming_width = ((vdoWidth - tempffooo)/2).toDouble()

        touming_height = (vdoHeight - saved_Height)/2

        val leftEyeRight = touming_width + vdoHalfWidth

        // inset of each eye's outer edge, grows with the ipd
        val dist = btnScale*vdoHalfWidth + displayStyleData.ipd*100/750f*tempffooo*(1.0-distortion)

        // The eye rectangles are in layer coordinates. The left eye is inset by dist on its outer
        // left edge, and the right eye on its outer right edge.
        GlobalValues.glEdge_left.top = touming_height.toFloat()
        GlobalValues.glEdge_left.left = (touming_width + dist).toFloat()
        GlobalValues.glEdge_left.bottom = (saved_Height + touming_height).toFloat()
        GlobalValues.glEdge_left.right = leftEyeRight.toFloat()

        GlobalValues.glEdge_left.width = GlobalValues.glEdge_left.right - GlobalValues.glEdge_left.left
        GlobalValues.glEdge_left.height = GlobalValues.glEdge_left.bottom - GlobalValues.glEdge_left.top

        GlobalValues.glEdge_left.centerX = GlobalValues.glEdge_left.left + GlobalValues.glEdge_left.width / 2.0f
        GlobalValues.glEdge_left.centerY = GlobalValues.glEdge_left.top + GlobalValues.glEdge_left.height / 2.0f


        GlobalValues.glEdge_right.top = touming_height.toFloat();
        GlobalValues.glEdge_right.left = (leftEyeRight + vdoParam_right).toFloat();
        GlobalValues.glEdge_right.bottom = (saved_Height + touming_height).toFloat();
        GlobalValues.glEdge_right.right = (leftEyeRight + vdoHalfWidth + vdoParam_right - dist).toFloat();


        GlobalValues.glEdge_right.width = GlobalValues.glEdge_right.right - GlobalValues.glEdge_right.left;
        GlobalValues.glEdge_right.height = GlobalValues.glEdge_right.bottom - GlobalValues.glEdge_right.top;

        GlobalValues.glEdge_right.centerX = GlobalValues.glEdge_right.left + GlobalValues.glEdge_right.width / 2;
        GlobalValues.glEdge_right.centerY = GlobalValues.glEdge_right.top + GlobalValues.glEdge_right.height/2;

        // Outside glasses mode, both eyes are reset to the full layer, replacing the rectangles
        // computed above.
        if(playModeData.inGlassesMode() == false) {
            GlobalValues.glEdge_left.top = 0f;
            GlobalValues.glEdge_left.left = 0f;
            GlobalValues.glEdge_left.bottom = vdoHeight;
            GlobalValues.glEdge_left.right = vdoWidth;

            GlobalValues.glEdge_left.width = GlobalValues.glEdge_left.right;  // 基点在左上角，所以只是用right即可
            GlobalValues.glEdge_left.height = GlobalValues.glEdge_left.bottom;
            GlobalValues.glEdge_left.centerX = GlobalValues.glEdge_left.width/2f;
            GlobalValues.glEdge_left.centerY = GlobalValues.glEdge_left.height/2f;

            GlobalValues.glEdge_right.top = 0f;
            GlobalValues.glEdge_right.left = 0f;
            GlobalValues.glEdge_right.bottom = vdoHeight;
            GlobalValues.glEdge_right.right = vdoWidth;

            GlobalValues.glEdge_right.width = GlobalValues.glEdge_right.right;
            GlobalValues.glEdge_right.height = GlobalValues.glEdge_right.bottom;
            GlobalValues.glEdge_right.centerX = GlobalValues.glEdge_right.width/2f;
            GlobalValues.glEdge_right.centerY = GlobalValues.glEdge_right.height/2f;
        }

        subtitleManager.setIsVr(playModeData.inGlassesMode())
        subtitleManager.layoutView()


    }


    internal fun updateRenderParams() {
        val contrastOffset = mix(0.15f, 1.0f, sceneLight)
        // The ipd is sent as a whole number, for example 0.35 becomes 35, and any fraction beyond
        // that is truncated.
        val ipd = (100 * displayStyleData.ipd).toInt()

        // The angles stay 0 unless follow mode is on and the scene is one of the four listed.
        var camAngleYaw = 0.0f
        var camAngleUp = 0.0f

        val followMode = playModeData.isFollowMode()
        if (followMode) {
            if (playModeData.getThreedSceneType() == Video3DSceneType.Theater) {
                camAngleYaw = 5.0f
                camAngleUp = 1.18f

            } else if (playModeData.getThreedSceneType() == Video3DSceneType.Mars) {
                camAngleYaw = 7.68f
                camAngleUp = 1.75f

            } else if (playModeData.getThreedSceneType() == Video3DSceneType.Ship) {
                camAngleYaw = 6.00f
                camAngleUp = 0.80f
            } else if (playModeData.getThreedSceneType() == Video3DSceneType.Bedroom) {
                camAngleYaw = 6.71f
                camAngleUp = 0.93f
            }
        }

        val contrast = displayFilterData.contrast

        playerHolder.updateRenderParams(
            displayFilterData.effect, displayFilterData.brightness, contrast, displayFilterData.saturation,
            contrastOffset, ipd, followMode, camAngleYaw, camAngleUp
        )
    }

    private fun getFirstTime(): Long {
        var result = 0L

        // The saved position is used only when the setting is on. A position past 95% of the
        // duration restarts from 0, for example 96 of 100. A zero duration with a positive
        // position gives infinity, which also restarts from 0.
        if (UserDefault.getSettingProgress()) {
            result =  (videoInfo.firstTime.toFloat()/playerHolder.duration).let {
                if (it > 0.95) {
                    0
                } else {
                    videoInfo.firstTime
                }
            }
        }

        // Max is applied before min, so if loopStart exceeds loopEnd, the result is loopEnd.
        if (getIsLoop()) {
            result = Math.max(videoInfo.loopStart, result)
            result = Math.min(videoInfo.loopEnd, result)
        }

        return result
    }
}

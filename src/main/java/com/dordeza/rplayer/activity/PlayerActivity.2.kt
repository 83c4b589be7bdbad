package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.PointF
import com.dordeza.rplayer.data.SizeF
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.SubtitleManager
import com.dordeza.rplayer.manager.ToastManager
import com.dordeza.rplayer.player.FFPlayerHolder
import com.dordeza.rplayer.player.GLHelper
import com.dordeza.rplayer.player.GameController
import com.dordeza.rplayer.player.GameCtrlType
import com.dordeza.rplayer.player.GestureCall
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.IPlayerCtrlCall
import com.dordeza.rplayer.player.IPlayerHudCall
import com.dordeza.rplayer.player.NodManager
import com.dordeza.rplayer.player.PlayerCtrlHolder
import com.dordeza.rplayer.player.PlayerDisplayFilterHolder
import com.dordeza.rplayer.player.PlayerDisplayStyleHolder
import com.dordeza.rplayer.player.PlayerHudHolder
import com.dordeza.rplayer.player.PlayerRecenterHolder
import com.dordeza.rplayer.player.PlayerSpeedViewHolder
import com.dordeza.rplayer.player.PlayerState
import com.dordeza.rplayer.player.PlayerTouchView
import com.dordeza.rplayer.player.PlayerTrackHolder
import com.dordeza.rplayer.player.RotationSensorManager
import com.dordeza.rplayer.player.SeekStatic
import com.dordeza.rplayer.player.SpeedType
import com.dordeza.rplayer.player.TutorialManager
import com.dordeza.rplayer.player.TutorialType
import com.dordeza.rplayer.player.VolumeHelper
import com.dordeza.rplayer.player.exo.ExoPlayerHolder
import com.dordeza.rplayer.utils.PlayDisplayFilterData
import com.dordeza.rplayer.utils.PlayDisplayStyleData
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.getScreenSize
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.resString
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import unnamed.GazeOriType
import unnamed.VRGazeTriggerManager

/**
 * Full-screen player screen. It builds the player engine, control and HUD overlays, sensors,
 * gamepad and touch input in onCreate, and routes every input to the same actions.
 */
class PlayerActivity : BaseActivity() {
    companion object {
        /**
         * Largest horizontal display-cutout inset, written by the inset listener below. It is
         * shared through the companion, so it holds the value from the most recent window.
         */
        var safeSpace = 0

        fun start(context: Context) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
            )
        }
    }

    private lateinit var playModeData: PlayModeData
    
    
    
    private lateinit var toastManager: ToastManager
    
    private lateinit var tutorialManager: TutorialManager
   
    /**
     * Bounds for pinch input: fov is clamped to FOV_MIN..FOV_MAX and zoom to ZOOM_MIN..ZOOM_MAX
     * after every scale step.
     */
    private val FOV_MIN: Int
    private val FOV_MAX: Int
    private val ZOOM_MIN: Int
    private val ZOOM_MAX: Int
    private var fov = FOV_DEFAULT
    /**
     * Zoom is an integer in thousandths: it reaches GL as zoom / 1000f, so 1000 renders at 1.0 and
     * 1500 at 1.5.
     */
    private var zoom = ZOOM_DEFAULT
    private var allowGyro = false
    private var sceneLight = SCENE_LIGHT

    
    lateinit var playerHolder: IPlayer

    
    private lateinit var glHelper: GLHelper

    private var sceneImageData: SceneImageData? = null
    var speedType: SpeedType
    lateinit var displayStyleData: PlayDisplayStyleData
    lateinit var displayFilterData: PlayDisplayFilterData

    lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var hudHolder: PlayerHudHolder
    private lateinit var recenterHolder: PlayerRecenterHolder
    /**
     * Non-null only after the track panel has been opened; the subtitle callback reaches it
     * through ?.
     */
    var trackHolder: PlayerTrackHolder? = null
    lateinit var subtitleManager: SubtitleManager
    /**
     * Set by each panel opener (style, filter, track) so the most recently opened panel can be
     * closed.
     */
    var hideViewHolderCall: (() -> Unit)? = null

    private lateinit var inputManager: InputManager
    private lateinit var gameCtrl: GameController
    private lateinit var gazeManager: VRGazeTriggerManager
    private lateinit var nodManager: NodManager
    private lateinit var rotationSensorManager: RotationSensorManager
    private lateinit var volumeHelper: VolumeHelper

    // Side of the screen held by the current long press, and the play state before it
    private var isLongPressLeft: Boolean = false
    private var isPlayingBeforeLongPress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        log("PlayerActive: onCreate")
        // Window features must be requested before the content view is set, so these calls come
        // before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // On API 28+ short-edge cutout mode lets the video draw into the notch area instead of
        // leaving a black band.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
           
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        // The saved mode is reused only when settingMode is on; otherwise a default PlayModeData
        // is used.
        if (videoInfo.playMode == null) {
            playModeData =
                if (UserDefault.settingMode) UserDefault.lastPlayModeData else PlayModeData()
        }

        displayStyleData = UserDefault.displayStyleData
        displayFilterData = UserDefault.displayFilterData
        allowGyro = UserDefault.allowGyroKey
        sceneLight = UserDefault.sceneLight
        
        // The ijk native libraries are loaded before either engine is built, so a later fallback
        // to FFPlayerHolder finds them present.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("liba4ijkplayer.so")
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_INFO)
        
        volumeHelper = VolumeHelper(this)
        rotationSensorManager = RotationSensorManager(this)
        
        
        toastManager = ToastManager(this, overLayer)
        tutorialManager = TutorialManager(this, ctrlView as ViewGroup, topLayer as ViewGroup)
        
        // forceSoftware is a one-shot flag. It is cleared as soon as it is read, so only the
        // creation right after an Exo error uses ijk, and later launches go back to the hardware
        // setting.
        var usedExo = UserDefault.hardware
        if (PlayerContext.forceSoftware) {
            PlayerContext.forceSoftware = false
            usedExo = false
        }
        if (usedExo) {
            playerHolder = ExoPlayerHolder()
            log("use exo")
        } else {
            playerHolder = FFPlayerHolder()
            log("use ijk")
        }
        ctrlHolder = PlayerCtrlHolder(ctrlView)
        hudHolder = PlayerHudHolder(overLayer)
        
        
        glHelper = GLHelper()
        val recenterCall = fun() {
            recenter()
            if (UserDefault.settingTips) {
                toastManager.show(
                    playModeData.inGlassesMode(),
                    resString(R.string._Center_Reset),
                    R.drawable.player_recenter
                )
            }
        }
        // Gaze and HUD recentering go through recenterHolder, which ends in recenterCall, so those
        // paths show the same toast as the control bar.
        recenterHolder = PlayerRecenterHolder(overLayer, recenterCall)
        ctrlHolder.initCalls(object : IPlayerCtrlCall {
            override fun onClose() {
                finish()
            }

            override fun onFavorite() {
                // Externally launched videos cannot be favorited, so the toggle is a no-op for
                // them.
                if (PlayerContext.playFromType == PlayFromType.External) {
                    return
                }
                if (FavoriteManager.has(videoInfo.vid)) {
                    FavoriteManager.remove(videoInfo.vid)
                    if (UserDefault.settingTips) {
                        toastManager.show(
                            playModeData.inGlassesMode(),
                            resString(R.string._Removed_from_Favorites),
                            R.drawable.player_favorite
                        )
                    }
                } else {
                    FavoriteManager.add(videoInfo.vid)
                    if (UserDefault.settingTips) {
                        toastManager.show(
                            playModeData.inGlassesMode(),
                            resString(R.string._Added_to_Favorites),
                            R.drawable.player_favorite
                        )
                    }
                }
                // The button state is read back from FavoriteManager instead of being assumed from
                // the branch taken.
                ctrlHolder.setFavorite(FavoriteManager.has(videoInfo.vid))
            }

            override fun onPanorama() {
                if (playModeData.sourceType != VideoSourceType.Panoramic) {
                    playModeData.sourceType = VideoSourceType.Panoramic
                    updatePlayMode()
                }
                showModeMenu(VideoSourceType.Panoramic)
                tutorialManager.userAction(TutorialType.Threed)
            }

            override fun on3d() {
                if (playModeData.sourceType != VideoSourceType.ThreeD) {
                    playModeData.sourceType = VideoSourceType.ThreeD
                    updatePlayMode()
                }
                showModeMenu(VideoSourceType.ThreeD)
                tutorialManager.userAction(TutorialType.Threed)
            }

            override fun onKeep() {
                playerHolder.pause()
                ctrlHolder.hide()
                AlertManager.showKeep(
                    this@PlayerActivity,
                    topLayer as ViewGroup,
                    UserDefault.settingGlasses * 1000,
                    KeepCall(this@PlayerActivity)
                )
            }

            override fun onStyle() {
                val holder = PlayerDisplayStyleHolder(
                    ctrlLayer, displayStyleData,
                    StyleHolderCancel(this@PlayerActivity),
                    StyleHolderChange(this@PlayerActivity)
                )
                holder.show()
                ctrlHolder.hide()
                tutorialManager.userAction(TutorialType.Style)
                hideViewHolderCall = StyleHideCall(holder)
            }

            override fun onFilter() {
                val holder = PlayerDisplayFilterHolder(
                    ctrlLayer, displayFilterData,
                    FilterHolderCancel(this@PlayerActivity),
                    FilterHolderChange(this@PlayerActivity)
                )
                holder.show()
                ctrlHolder.hide()
                tutorialManager.userAction(TutorialType.Filter)
                hideViewHolderCall = FilterHideCall(holder)
            }

            override fun onTrack() {
                trackHolder = PlayerTrackHolder(
                    ctrlLayer,
                    playerHolder.getAudioTracks(),
                    if (videoInfo.audio == -1) playerHolder.getCurAudioIndex() else videoInfo.audio,
                    videoInfo,
                    TrackCallImpl(this@PlayerActivity)
                )
                trackHolder?.show()
                ctrlHolder.hide()
                tutorialManager.userAction(TutorialType.Subtitle)
                hideViewHolderCall = TrackHideCall(this@PlayerActivity)
            }

            override fun onRecenter() {
                recenter()
                tutorialManager.userAction(TutorialType.Recenter)
                if (UserDefault.settingTips) {
                    toastManager.show(
                        playModeData.inGlassesMode(),
                        resString(R.string._Center_Reset),
                        R.drawable.player_recenter
                    )
                }
            }

            override fun onGyro() {
                allowGyro = !allowGyro
                // The preference is written only when it actually changes.
                if (allowGyro != UserDefault.allowGyroKey) {
                    UserDefault.allowGyroKey = allowGyro
                }
                ctrlHolder.setGyro(allowGyro)
                tutorialManager.userAction(TutorialType.Gyro)
                toastManager.show(
                    playModeData.inGlassesMode(), resString(
                        if (allowGyro) R.string.Free_Viewpoint
                        else R.string.Fixed_Viewpoint
                    ), R.drawable.player_menu_gyro
                )
            }

            override fun onLoop() {
                switchLoop()
                loop()
            }

            override fun onLoopStart(value: Long) {
                // Tapping loop-start toggles it. A start already set (>0) is cleared to 0;
                // otherwise the current value becomes the start.
                videoInfo.loopStart = if (videoInfo.loopStart > 0) 0 else value
                loop()
            }

            override fun onLoopEnd(value: Long) {
                // Loop-end toggles the same way. An end before the duration is reset to the full
                // duration; an end already at the duration takes the new value.
                videoInfo.loopEnd = if (videoInfo.loopEnd < playerHolder.getDuration()) {
                    playerHolder.getDuration()
                } else {
                    value
                }
                loop()
            }

            override fun onSeek(value: Long, ss: SeekStatic) {
                // Playback pauses when the drag starts and seeks only on release, then always
                // resumes, even if it was paused before. Intermediate drag events are ignored.
                when (ss) {
                    SeekStatic.Start -> {
                        playerHolder.pause()
                    }

                    SeekStatic.End -> {
                        seekTo(value)
                        playerHolder.play()
                    }

                    else -> {}
                }
            }

            override fun onPlayPause() {
                playerHolder.togglePlay()
            }

            override fun onBackward() {
                backward()
            }

            override fun onForward() {
                forward()
            }

            override fun onPrev() {
                playPrev()
            }

            override fun onNext() {
                playNext()
            }

            override fun onSpeed() {
                val holder = PlayerSpeedViewHolder(ctrlLayer as ViewGroup, speedType)
                holder.onSpeedChanged(SpeedChangeCall(this@PlayerActivity))
                holder.onClosed(SpeedClosedCall(this@PlayerActivity))
                holder.show()
                ctrlHolder.hide()
            }

            override fun onZoomIn() {
                zoomIn()
            }

            override fun onZoomOut() {
                zoomOut()
            }

            override fun onZoomDef() {
                zoomDef()
            }

            override fun onLight(per: Float, finish: Boolean) {

                sceneLight = per
                updateRenderParams()
                if (finish) {
                    tutorialManager.userAction(TutorialType.Light)
                    UserDefault.sceneLight = per
                }
            }

            override fun onShow() {
                showTutorialIfNeed()
            }

            override fun onHide() {

            }
        })
        // Read again after the control callbacks are wired so the light slider starts from the
        // saved value.
        sceneLight = UserDefault.sceneLight
        ctrlHolder.setSceneLight(sceneLight)
        // The callback may report a different state to the control bar than the engine did: a
        // looping Complete is passed on as Playing.
        playerHolder.init(videoView) { state ->
            var newState = state
            when (state) {
                PlayerState.StartPlay -> {
                    ctrlHolder.setDuration(playerHolder.getDuration())
                    hudHolder.setDuration(playerHolder.getDuration())
                    // Playlist items always start from the beginning. Other sources resume at
                    // firstTime.
                    if (PlayerContext.playFromType != PlayFromType.Playlist)
                        playerHolder.seekTo(firstTime)
                    loop()
                    updateSpeed()
                    // fov and zoom are reset on every StartPlay and restored from the last session
                    // only when settingFov is on.
                    fov = FOV_DEFAULT
                    zoom = ZOOM_DEFAULT
                    if (UserDefault.settingFov) {
                        fov = UserDefault.lastFov
                        zoom = UserDefault.lastZoom
                    }
                    showIapIfNeed()
                    subtitleManager.resetWithVideoInfo(videoInfo)
                }

                PlayerState.StartRending -> {
                    // View and video sizes must reach GLHelper before updatePlayMode lays out the
                    // scene.
                    val windowSize = getScreenSize(this@PlayerActivity)
                    glHelper.setViewSize(SizeF(windowSize.width, windowSize.height))
                    glHelper.resetVideoSize(playerHolder.getVideoSize())
                    sceneImageData = SceneImageData()
                    updatePlayMode()
                    if (UserDefault.settingTips) {
                        toastManager.show(
                            playModeData.inGlassesMode(),
                            resString(R.string._Playing) + ": " + videoInfo.name
                        )
                    }
                    // A saved track is reapplied only when one was chosen (> -1) and the engine
                    // did not already pick it.
                    if (videoInfo.audio > -1 && playerHolder.getCurAudioIndex() != videoInfo.audio) {
                        changeAudioTrack(videoInfo.audio)
                    }
                }

                PlayerState.Playing -> {
                    ctrlHolder.setIsPlaying(true)
                    hudHolder.setIsPlaying(true)
                }

                PlayerState.Pause -> {
                    ctrlHolder.setIsPlaying(false)
                    hudHolder.setIsPlaying(false)
                }

                PlayerState.Complete -> {
                    // Order of precedence at the end of a video: random play, then loop, then next
                    // in list, else stop.
                    if (randomPlay) {
                        playNext()
                    } else if (getIsLoop()) {
                        newState = PlayerState.Playing
                        playerHolder.seekTo(videoInfo.loopStart)
                    } else if (hasNextVideo()) {
                        playNext()
                    } else {
                        ctrlHolder.setIsPlaying(false)
                        hudHolder.setIsPlaying(false)
                    }
                }

                PlayerState.Error -> {
                    // When Exo fails, the flag is set and the activity is recreated, so the next
                    // onCreate builds FFPlayerHolder. When ijk fails, a toast is shown and a retry
                    // runs after 3000 ms.
                    if (playerHolder.isExoPlayer()) {
                        PlayerContext.forceSoftware = true
                        recreate()
                    } else {
                        toastManager.show(
                            playModeData.inGlassesMode(),
                            resString(R.string._Playback_failed),
                            R.drawable.alert_warn
                        )
                        callDelay(3 * 1000, PlaybackRetryCall(this@PlayerActivity))
                    }
                }

                else -> {}
            }
            ctrlHolder.setState(newState)
        }
        playerHolder.setProgressCall { progress ->
            if (getIsLoop() && progress >= videoInfo.loopEnd) {
                playerHolder.seekTo(videoInfo.loopStart)
            }
            ctrlHolder.setProgress(progress)
            hudHolder.setProgress(progress)
            // Subtitles take seconds: 2500 ms becomes 2.5.
            subtitleManager.updateWithTime(progress / 1000.0)
            // Zero is skipped so a reset to the start does not overwrite the stored resume
            // position.
            if (progress > 0) {
                videoInfo.firstTime = progress
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            
            
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
                val cutout = windowInsets.displayCutout
                if (cutout != null) {
                    // The larger side inset is used for both margins so the controls stay centred.
                    // For example, left 80 and right 0 gives 80 on both sides.
                    safeSpace = max(cutout.safeInsetLeft, cutout.safeInsetRight)
                    val ctrlViewLP = ctrlView.layoutParams as RelativeLayout.LayoutParams
                    ctrlViewLP.leftMargin = safeSpace
                    ctrlViewLP.rightMargin = safeSpace
                }
                
                // Insets are consumed here and are not dispatched to child views.
                WindowInsetsCompat.CONSUMED
            }
        }
        val settingLookOri = UserDefault.settingLookOri
        val oriTypes = GazeOriType.values()
        // An out-of-range stored index fails here with a named message instead of an array index
        // error below.
        require(settingLookOri >= 0 && settingLookOri < oriTypes.size) {
            "No enum value for index $settingLookOri in GazeOriType"
        }
        gazeManager = VRGazeTriggerManager(
            overLayer, oriTypes[settingLookOri],
            UserDefault.settingLook, UserDefault.settingLookDuration
        )
        // Gaze only acts in glasses mode. It toggles the HUD, hiding the control bar first so only
        // one overlay is visible.
        gazeManager.setGazeTriggerCallback {
            if (playModeData.inGlassesMode()) {
                if (hudHolder.isShow()) {
                    hudHolder.hide()
                } else {
                    if (ctrlHolder.isShow()) ctrlHolder.hide()
                    hudHolder.show(true)
                    tutorialManager.userAction(TutorialType.Look)
                }
            }
        }
        gazeManager.startGazeDetection()
        nodManager = NodManager(this, UserDefault.settingHead) { event ->
            runOnUiThread {
                if (playModeData.inGlassesMode()) {
                    if (hudHolder.isShow()) {
                        hudHolder.hide()
                    } else {
                        if (ctrlHolder.isShow()) ctrlHolder.hide()
                        hudHolder.show()
                        tutorialManager.userAction(TutorialType.Nod)
                    }
                }
            }
        }
        nodManager.setNodThreshold(0.8f)
        nodManager.setNodCountThreshold(2)
        nodManager.setMinNodInterval(300)
        nodManager.setMaxNodInterval(1000)
        nodManager.setResetTimeout(800)
        nodManager.setSmoothingFactor(0.7f)
        val settingNodLevel = UserDefault.settingNodLevel
        val levels = NodManager.SensitivityLevel.values()
        // Same range check as the gaze setting, applied to the sensitivity index.
        require(settingNodLevel >= 0 && settingNodLevel < levels.size) {
            "No enum value for index $settingNodLevel in ${NodManager.SensitivityLevel::class.java.simpleName}"
        }
        nodManager.setSensitivity(levels[settingNodLevel])
        rotationSensorManager.initCall { deltaX, deltaY, deltaZ, radianX, radianY ->
            val offsetY = if (playModeData.isFollowMode) PI.toFloat() / 2f else 0f
            // With gyro allowed the deltas drive the view. Without it the absolute X and Y radians
            // are used and Z is held at 0.
            if (allowGyro) {
                playerHolder.setGyroscopeValue(deltaX, offsetY + deltaY, deltaZ, fov)
                ctrlHolder.setGyroscopeValue(deltaX, deltaY, deltaZ)
            } else {
                playerHolder.setGyroscopeValue(radianX, offsetY + radianY, 0f, fov)
                ctrlHolder.setGyroscopeValue(radianX, radianY, 0f)
            }
        }
        rotationSensorManager.addOffsetCall { x, y ->
            gazeManager.updateXY(x, y)
            hudHolder.setGyroscopeOffset(x, y)
            // In 3D full mode the sensor offset moves the picture only while gyro is allowed.
            if (playModeData.is3DFullMode && allowGyro) {
                glHelper.updateOffset(PointF(x, y))
            }
        }
        hudHolder.initCalls(object : IPlayerHudCall {
            override fun onShow() {
            }

            override fun onInit() {
            }

            override fun onHide() {
            }

            override fun onSeek(value: Long) {
                seekTo(value)
            }

            override fun onPlayPause() {
                playerHolder.togglePlay()
            }

            override fun onRecenter() {
                recenterHolder.start()
            }

            override fun onBackward() {
                backward()
            }

            override fun onForward() {
                forward()
            }

            override fun onPrev() {
                playPrev()
            }

            override fun onNext() {
                playNext()
            }

            override fun onLoop() {
                switchLoop()
                loop()
            }

            override fun onSpeed() {
                speed()
            }

            override fun onVolume(value: Float) {
                volumeHelper.setVolume(value)
            }

            override fun onLight(value: Float) {
                setBrightness(value)
            }

            override fun onZoomIn() {
                zoomIn()
            }

            override fun onZoomOut() {
                zoomOut()
            }
        })
        hudHolder.setLight(UserDefault.brightness)
        hudHolder.setVolume(volumeHelper.getVolume())
        volumeHelper.addChangeCall {
            hudHolder.setVolume(it)
        }
        gameCtrl = GameController(this) { type ->
            if (playerHolder.isStartPlay()) {
                when (type) {
                    GameCtrlType.X -> {
                        if (playerHolder.isPlaying()) {
                            playerHolder.pause()
                        } else {
                            playerHolder.play()
                        }
                    }

                    GameCtrlType.Y -> {
                        if (playModeData.sourceType == VideoSourceType.Panoramic) {
                            recenter()
                            if (UserDefault.settingTips) {
                                toastManager.show(
                                    playModeData.inGlassesMode(),
                                    resString(R.string._Center_Reset),
                                    R.drawable.player_recenter
                                )
                            }
                        } else if (playModeData.sourceType == VideoSourceType.ThreeD) {
                            // Cycles through the 3D scene types and wraps from the last back to
                            // the first.
                            val index =
                                (playModeData.threedSceneType.ordinal + 1) % Video3DSceneType.entries.size
                            playModeData.threedSceneType = Video3DSceneType.entries[index]
                            updatePlayMode()
                            showIapIfNeed()
                        }
                    }

                    GameCtrlType.A -> {
                        if (playModeData.sourceType == VideoSourceType.Panoramic) {
                            zoomOut()
                        }
                    }

                    GameCtrlType.B -> {
                        if (playModeData.sourceType == VideoSourceType.Panoramic) {
                            zoomIn()
                        }
                    }

                    GameCtrlType.Top -> {
                        // Prev and next are ignored at the ends of the playlist.
                        if (PlayerContext.playIndex > 0) {
                            playPrev()
                        }
                    }

                    GameCtrlType.Bottom -> {
                        if (PlayerContext.playIndex < PlayerContext.playList.size - 1) {
                            playNext()
                        }
                    }

                    GameCtrlType.Left -> {
                        if (playerHolder.isStartPlay()) {
                            backward()
                        }
                    }

                    GameCtrlType.Right -> {
                        if (playerHolder.isStartPlay()) {
                            forward()
                        }
                    }

                    GameCtrlType.L1 -> volumeHelper.volumeSub()
                    GameCtrlType.R1 -> volumeHelper.volumeAdd()
                    GameCtrlType.L2 -> {
                        if (playModeData.inGlassesMode()) {
                            // Brightness steps by 0.05 and is clamped to 0..1. For example, 0.03
                            // stepped down becomes 0.
                            val light = max(UserDefault.brightness -0.05f, 0f)
                            setBrightness(light)
                            hudHolder.setLight(light)
                        }
                    }

                    GameCtrlType.R2 -> {
                        if (playModeData.inGlassesMode()) {
                            val light = min(UserDefault.brightness + 0.05f, 1f)
                            setBrightness(light)
                            hudHolder.setLight(light)
                        }
                    }

                    GameCtrlType.LtTop, GameCtrlType.LtBottom,
                    GameCtrlType.LtLeft, GameCtrlType.LtRight -> {
                        if (playModeData.inGlassesMode()) {
                            if (hudHolder.isShow()) hudHolder.hide()
                            else {
                                if (ctrlHolder.isShow()) ctrlHolder.hide()
                                hudHolder.show()
                            }
                        }
                    }

                    GameCtrlType.RtTop, GameCtrlType.RtBottom,
                    GameCtrlType.RtLeft, GameCtrlType.RtRight -> speed()

                    GameCtrlType.Add -> {
                        if (UserDefault.settingTips) {
                            toastManager.show(
                                playModeData.inGlassesMode(),
                                resString(R.string._Gamepads_Connected), R.drawable.setting_game
                            )
                        }
                    }

                    GameCtrlType.Empty -> {
                        if (UserDefault.settingTips) {
                            toastManager.show(
                                playModeData.inGlassesMode(),
                                resString(R.string._Gamepads_Disconnected), R.drawable.setting_game
                            )
                        }
                    }

                    else -> {}
                }
            }
        }
        inputManager.registerInputDeviceListener(gameCtrl, null)
        val touchView = findViewById<PlayerTouchView>(R.id.player_touchView)
        touchView.initCalls(object : GestureCall {
            override fun onDrop(xPer: Float, yPer: Float) {
                if (playModeData.isPanoramicMode) {
                    // Drag axes are swapped: horizontal drag (xPer) turns the Y offset. 700 px of
                    // drag gives an offset of 1.
                    rotationSensorManager.setOffsetX(yPer / 700f)
                    rotationSensorManager.setOffsetY(xPer / 700f)
                }
                if (playModeData.is3DFullMode) {
                    // Dividing by zoom makes the picture move less per pixel of drag when zoomed
                    // in.
                    glHelper.updateOffset(PointF(yPer / zoom, xPer / zoom))
                }
                tutorialManager.userAction(TutorialType.Drop)
            }

            override fun onScale(scaleFactor: Float) {
                if (playerHolder.isStartPlay()) {
                    if (playModeData.is3DFullMode || playModeData.isPanoramicMode) {
                        // scaleFactor is relative to 1. For example, 1.1 adds 10%, so zoom 1000
                        // becomes 1100 before clamping. toInt truncates, so very small pinches on
                        // small values may not move at all.
                        val offsetScale = scaleFactor - 1f
                        if (playModeData.is3DFullMode) {
                            zoom += (zoom * offsetScale).toInt()
                            zoom = min(ZOOM_MAX, zoom)
                            zoom = max(ZOOM_MIN, zoom)
                            glHelper.setZoom(zoom / 1000f, false)
                        }

                        
                        if (playModeData.isPanoramicMode) {
                            tutorialManager.userAction(TutorialType.Pinch)
                            // Same proportional step for fov, clamped to FOV_MIN..FOV_MAX.
                            fov += (fov * offsetScale).toInt()
                            fov = min(FOV_MAX, fov)
                            fov = max(FOV_MIN, fov)
                        }
                        updateZoomBtn()
                    }
                }
            }

            override fun onSingleTap() {
                // A tap closes the HUD if it is showing; only otherwise does it toggle the control
                // bar.
                if (hudHolder.isShow()) hudHolder.hide()
                else {
                    if (ctrlHolder.isShow()) ctrlHolder.hide()
                    else ctrlHolder.show()
                }
            }

            override fun onDoubleTap() {
                if (playerHolder.isStartPlay()) {
                    // In glasses mode with settingDoubleTaps, a double tap skips forward instead
                    // of toggling playback.
                    if (playModeData.inGlassesMode() && UserDefault.settingDoubleTaps) {
                        forward()
                    } else if (playerHolder.isPlaying()) {
                        playerHolder.pause()
                    } else {
                        playerHolder.play()
                    }
                }
            }

            override fun onLongPressStart(x: Float, y: Float) {
                if (playerHolder.isStartPlay()) {
                    // In glasses mode with settingPress, a long press only toggles the HUD. The
                    // beat and end handlers return early under the same condition, so no seeking
                    // happens.
                    if (playModeData.inGlassesMode() && UserDefault.settingPress) {
                        if (ctrlHolder.isShow()) ctrlHolder.hide()
                        if (hudHolder.isShow()) hudHolder.hide()
                        else hudHolder.show()
                        return
                    }

                    
                    // The press side decides direction: the left half seeks backward, the right
                    // half forward.
                    isLongPressLeft = x < getScreenSize(this@PlayerActivity).width / 2
                    isPlayingBeforeLongPress = playerHolder.isPlaying()
                    val size = getScreenSize(this@PlayerActivity)
                    // The ripple is a square as tall as the screen. It is pulled half off the
                    // pressed edge by a negative margin of half its size, so half of it shows at
                    // that edge.
                    val lp = RelativeLayout.LayoutParams(size.height, size.height)
                    lp.addRule(RelativeLayout.CENTER_VERTICAL)
                    if (isLongPressLeft) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_START)
                        lp.leftMargin = -size.height / 2
                    } else {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                        lp.rightMargin = -size.height / 2
                    }
                    roundView.layoutParams = lp
                    roundView.scaleX = 1f
                    roundView.scaleY = 1f
                    roundView.alpha = 1f
                    roundView.visibility = View.VISIBLE
                    val spaceValue = 1.7
                    // Over 500 ms the ripple grows to 1.7x and fades to transparent;
                    // LongPressEndCall runs when it finishes.
                    val scale = Tween(roundView, 500)
                    scale.addProperty(Tween.PropertyType.ScaleX, 1, spaceValue)
                    scale.addProperty(Tween.PropertyType.ScaleY, 1, spaceValue)
                    scale.addProperty(Tween.PropertyType.Alpha, 1, 0)
                    scale.setOnEnd(LongPressEndCall(this@PlayerActivity))
                    scale.start()

                    toastManager.show(
                        playModeData.inGlassesMode(), resString(
                            if (isLongPressLeft) R.string._Backward else R.string._Forward
                        ),
                        if (isLongPressLeft) R.drawable.player_back else R.drawable.player_forward, true
                    )
                }
            }

            override fun onLongPressBeat() {
                if (playerHolder.isStartPlay()) {
                    if (playModeData.inGlassesMode() && UserDefault.settingPress) return
                    // Each beat pauses and jumps 4000 ms, clamped to 0..duration. For example, at
                    // 2500 ms a backward beat lands on 0.
                    playerHolder.pause()
                    val showTime = playerHolder.getProgress()
                    val dev = (if (isLongPressLeft) -1 else 1) * 4000
                    val newTime = showTime + dev
                    val duration = playerHolder.getDuration()
                    val seekTime = max(0L, min(newTime, duration))
                    playerHolder.fastSeekTo(seekTime)
                }
            }

            override fun onLongPressEnd() {
                if (playModeData.inGlassesMode() && UserDefault.settingPress)
                    return
                if (playerHolder.isStartPlay()) {
                    // Playback resumes only if it was playing when the press began, since each
                    // beat pauses it.
                    if (isPlayingBeforeLongPress) {
                        playerHolder.play()
                    }
                    toastManager.clean()
                }
            }
        })
        // The GL offset is passed on only in 3D full mode. Other modes are forced back to 0,0.
        glHelper.initCall({
            playerHolder.setScale(it)
        }, { xPer, yPer ->
            if (playModeData.is3DFullMode) {
                playerHolder.setOffset(xPer, yPer)
            } else {
                playerHolder.setOffset(0f, 0f)
            }
        })
        // Hidden until a long press starts.
        roundView.visibility = View.GONE
        // The state and progress callbacks above use subtitleManager, so it has to be assigned
        // before their first call.
        subtitleManager = SubtitleManager(
            this as AppCompatActivity, videoLayer,
            {
                trackHolder?.updateSubtitleSwitch()
            }, {
                AlertManager.showWithIcon(
                    topLayer as ViewGroup,
                    resString(R.string.Player_subtitle_failed),
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow
                ) {
                    SubtitleFailedCall()
                }
            }, {
                playerHolder.updateSubtitle(subtitleManager.buffer, it)
            }
        )
    }
}

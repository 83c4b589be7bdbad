/*
 * Runs full-screen video playback, both flat and VR, with either an ExoPlayer-based or an
 * ijkplayer-based backend behind the IPlayer interface. onCreate builds the backend, the control
 * and HUD holders, the sensor, gaze, nod, gamepad and touch inputs, and wires all of them into
 * shared state: playModeData, fov, zoom, speedType and sceneLight. Changes to that state go
 * through updatePlayMode, updateDisplayStyle and updateRenderParams, which push it to playerHolder
 * and glHelper. The current video is always PlayerContext.playList[playIndex]. playVideo loads it,
 * the first onStart starts it once the backend is ready, and the player state callback finishes
 * setup when playback and rendering begin. onVideoFinished must run before playIndex changes so
 * the settings and progress are saved under the outgoing video.
 */
package com.dordeza.rplayer.activity

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.PointF
import com.dordeza.rplayer.data.SizeF
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.data.VideoPanoramicModeType
import com.dordeza.rplayer.data.VideoPanoramicType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.SubtitleManager
import com.dordeza.rplayer.manager.ToastManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.player.FFPlayerHolder
import com.dordeza.rplayer.player.GLHelper
import com.dordeza.rplayer.player.GameController
import com.dordeza.rplayer.player.GameCtrlType
import com.dordeza.rplayer.player.GestureCall
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.IPlayerCtrlCall
import com.dordeza.rplayer.player.IPlayerHudCall
import com.dordeza.rplayer.player.NodManager
import com.dordeza.rplayer.player.PlayModeMenuData
import com.dordeza.rplayer.player.PlayModeMenuHolder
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
import com.dordeza.rplayer.player.SpeedTools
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
import com.dordeza.rplayer.utils.isEquals
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.mix
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.setScale
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import unnamed.GazeOriType
import unnamed.VRGazeTriggerManager

/**
 * PlayerContext.playList must already hold an item at PlayerContext.playIndex when onCreate runs,
 * because videoInfo indexes the list directly and is read there.
 */
class PlayerActivity : BaseActivity() {

    companion object {
        /**
         * Integer field-of-view value in the same units as FOV_MIN and FOV_MAX; it reaches the
         * player as a float with every rotation sample.
         */
        val FOV_DEFAULT = 700
        // Zoom is stored in thousandths of the scale factor.
        val ZOOM_DEFAULT = 1000
        /**
         * Default for sceneLight, which updateRenderParams passes through mix(0.15f, 1.0f, ...) to
         * get the contrast offset sent to the player.
         */
        val SCENE_LIGHT = 0.75f
        /**
         * This lives in the companion, so every PlayerActivity instance shares one value.
         *
         * Largest horizontal display-cutout inset, written by the inset listener below. It is
         * shared through the companion, so it holds the value from the most recent window.
         */
        var safeSpace = 0

        /**
         * Starts the activity with no extras, so the caller must fill PlayerContext (list, index,
         * source type, external URI) before calling this.
         */
        fun start(context: Context) {
            val intent = Intent(context, PlayerActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var recenterHolder: PlayerRecenterHolder
    /**
     * Null until the track menu is first opened; the subtitle switch callback reaches it with ?.
     * so subtitle changes work with no menu built.
     */
    internal var trackHolder: PlayerTrackHolder? = null
    internal lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var hudHolder: PlayerHudHolder

    /**
     * Closes whichever popup menu (mode, style, filter, track) is open now; playVideo invokes and
     * clears it so a menu never stays open across videos.
     */
    internal var hideViewHolderCall: (() -> Unit)? = null

    /**
     * playVideo assigns this for each video it starts, either the video's own mode or the
     * remembered or default one, so the value from onCreate only matters until then.
     */
    private lateinit var playModeData: PlayModeData
    internal lateinit var displayStyleData: PlayDisplayStyleData
    internal lateinit var displayFilterData: PlayDisplayFilterData

    internal lateinit var playerHolder: IPlayer
    private lateinit var rotationSensorManager: RotationSensorManager
    private lateinit var volumeHelper: VolumeHelper
    internal lateinit var subtitleManager: SubtitleManager
    private lateinit var glHelper: GLHelper
    private lateinit var nodManager: NodManager
    private lateinit var gazeManager: VRGazeTriggerManager
    private lateinit var toastManager: ToastManager
    private lateinit var tutorialManager: TutorialManager
    private lateinit var gameCtrl: GameController

    internal lateinit var speedType: SpeedType
    /**
     * When true, rotation deltas steer the view; when false, the absolute radians are sent with
     * zero roll, as the rotation callback in onCreate shows.
     */
    private var allowGyro = true //启用陀螺仪?

    private val FOV_MAX = 3000 //最大球标缩放值
    private val FOV_MIN = 400 //最小球标缩放值

    private val ZOOM_MAX = 5000 //最大zoom值
    private val ZOOM_MIN = 600 //最小zoom值

    /**
     * Changed by pinch and the zoom buttons, bounded by FOV_MIN and FOV_MAX, and stored as
     * UserDefault.lastFov by onVideoFinished.
     */
    private var fov = FOV_DEFAULT
    /**
     * Starts at 1000, inside the 600 to 5000 range.
     * Zoom is an integer in thousandths: it reaches GL as zoom / 1000f, so 1000 renders at 1.0 and
     * 1500 at 1.5.
     * Stored in thousandths, so 1000 means 1.0x, as divided out in setZoom below.
     */
    private var zoom = ZOOM_DEFAULT

    private var sceneLight = SCENE_LIGHT
    /**
     * Remembers which scene drawable the player holds and its pixel size, so updatePlayMode
     * decodes a bitmap only when the resource id changes; StartRending replaces it so every new
     * render surface gets the image again.
     */
    private var sceneImageData = SceneImageData()

    // Side of the screen held by the current long press, and the play state before it
    private var isLongPressLeft = false
    private var isPlayingBeforeLongPress = false

    /**
     * True between onResume and onPause; the delayed purchase prompt checks it and does nothing
     * while the activity is in the background.
     */
    private var isLiving = true

    private lateinit var inputManager: InputManager

    /**
     * These lazy lookups resolve on first use, which has to come after setContentView in onCreate
     * or findViewById finds nothing.
     */
    private val videoLayer: RelativeLayout by lazy { findViewById(R.id.player_video_layer) }
    private val ctrlLayer: RelativeLayout by lazy { findViewById(R.id.player_ctrl_layer) }
    private val overLayer: RelativeLayout by lazy { findViewById(R.id.player_over_layer) }

    private val videoView: RelativeLayout by lazy { findViewById(R.id.videoView) }
    internal val roundView: View by lazy { findViewById(R.id.roundView) }
    private val ctrlView: View by lazy { findViewById(R.id.player_ctrlView) }

    /**
     * Set to true after the first onStart, so only that first start begins playback and later
     * onStart calls leave the player as it is.
     */
    private var isFirstStart = false //是否首次启动
    /**
     * A getter, not a cached value: after playIndex changes, every reader, including callbacks
     * created earlier, sees the new video.
     */
    internal val videoInfo: VideoInfo
        get() = PlayerContext.playList[PlayerContext.playIndex]

    /**
     * Holds the function callDelay returned for the pending purchase prompt; showIapIfNeed and
     * onDestroy invoke it before scheduling again or leaving.
     */
    private var removeIapCall: (() -> Unit)? = null

    /**
     * Runs at construction, before onCreate; lastSpeed must be a valid SpeedType ordinal, which
     * holds when onVideoFinished wrote it, or get throws.
     */
    init {
        // Restore the last used speed only when the setting is enabled
        speedType = if (UserDefault.settingSpeed) {
            SpeedType.entries.get(UserDefault.lastSpeed)
        } else {
            SpeedType.SpeedType1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log("PlayerActive: onCreate")
        // Window features have to be requested before super.onCreate and setContentView, since
        // Android refuses feature requests once the content exists.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // On API 28 and up, short-edges mode lets the video draw into the display cutout; the
        // insets listener further down keeps the controls out of it with margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
           
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        // Only a fallback for callbacks that fire before the first playVideo, which picks the mode
        // again from the same rule.
        if (videoInfo.playMode == null) {
            playModeData =
                if (UserDefault.settingMode) UserDefault.lastPlayModeData else PlayModeData()
        }

        displayStyleData = UserDefault.displayStyleData
        displayFilterData = UserDefault.displayFilterData
        allowGyro = UserDefault.allowGyroKey
        sceneLight = UserDefault.sceneLight
        
        // The native ijk libraries are loaded before any FFPlayerHolder can be built, here or
        // after a recreate; native_profileBegin is paired with native_profileEnd in onDestroy.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("liba4ijkplayer.so")
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_INFO)
        
        volumeHelper = VolumeHelper(this)
        rotationSensorManager = RotationSensorManager(this)
        
        
        toastManager = ToastManager(this, overLayer)
        tutorialManager = TutorialManager(this, ctrlView as ViewGroup, topLayer)
        
        // forceSoftware is a one-shot flag set by the Exo error branch below; clearing it here
        // means only the recreated activity falls back to ijk, and the next launch uses the
        // hardware setting again.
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
        // Shared by the recenter holder, which the HUD starts through onRecenter, so HUD and menu
        // recentering show the same toast.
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
        recenterHolder = PlayerRecenterHolder(overLayer, recenterCall)
        // The control bar reports each button through this object; most handlers hide the bar
        // after opening a sub-menu so the two never overlap.
        ctrlHolder.initCalls(object : IPlayerCtrlCall {
            override fun onClose() {
                finish()
            }

            override fun onFavorite() {
                // Externally opened files are not added to favorites, so the button does nothing
                // for them.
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
                // The icon is set from FavoriteManager after the change, not from the branch
                // taken, so it shows the stored state.
                ctrlHolder.setFavorite(FavoriteManager.has(videoInfo.vid))
            }

            override fun onPanorama() {
                // updatePlayMode runs only when the source type really changes, since it restarts
                // sensors and reloads scene data; the mode menu opens either way.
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
                    topLayer,
                    UserDefault.settingGlasses * 1000,
                    ResumePlaybackAction(this@PlayerActivity)
                )
            }

            override fun onStyle() {
                // Each sub-menu stores its own close action in hideViewHolderCall, so playVideo
                // can close it when the video changes while it is open.
                val holder = PlayerDisplayStyleHolder(
                    ctrlLayer, displayStyleData,
                    ResetStyleDataAction(this@PlayerActivity),
                    DisplayStyleChangedAction(this@PlayerActivity)
                )
                holder.show()
                ctrlHolder.hide()
                tutorialManager.userAction(TutorialType.Style)
                hideViewHolderCall = HideStyleHolderAction(holder)
            }

            override fun onFilter() {
                val holder = PlayerDisplayFilterHolder(
                    ctrlLayer, displayFilterData,
                    ResetFilterDataAction(this@PlayerActivity),
                    RenderParamsRefresher(this@PlayerActivity)
                )
                holder.show()
                ctrlHolder.hide()
                tutorialManager.userAction(TutorialType.Filter)
                hideViewHolderCall = HideFilterHolderAction(holder)
            }

            override fun onTrack() {
                // videoInfo.audio of -1 means the user never picked a track, so the menu marks the
                // player's current track as selected.
                trackHolder = PlayerTrackHolder(
                    ctrlLayer,
                    playerHolder.getAudioTracks(),
                    if (videoInfo.audio == -1) playerHolder.getCurAudioIndex() else videoInfo.audio,
                    videoInfo,
                    TrackCallbacks(this@PlayerActivity)
                )
                trackHolder?.show()
                ctrlHolder.hide()
                tutorialManager.userAction(TutorialType.Subtitle)
                hideViewHolderCall = HideTrackHolderAction(this@PlayerActivity)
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
                // The setting is written only when it differs from the stored value, which keeps
                // the toggle from rewriting storage when it needs no change.
                allowGyro = !allowGyro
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
                // Works as a toggle: a set start (above 0) is cleared to 0, otherwise the current
                // value is taken. From 0 with value 12000 it becomes 12000; pressing again gives
                // 0.
                videoInfo.loopStart = if (videoInfo.loopStart > 0) 0 else value
                loop()
            }

            override fun onLoopEnd(value: Long) {
                // Also a toggle: an end before the full duration is reset to the duration,
                // otherwise the current value is taken. With a 60000 ms video and loopEnd 60000,
                // value 45000 sets 45000; pressing again restores 60000.
                videoInfo.loopEnd = if (videoInfo.loopEnd < playerHolder.getDuration()) {
                    playerHolder.getDuration()
                } else {
                    value
                }
                loop()
            }

            override fun onSeek(value: Long, seekStatic: SeekStatic) {
                // The player pauses while the slider is dragged and seeks only on release;
                // intermediate states are ignored. Release always resumes playback, even if the
                // video was paused before the drag.
                when (seekStatic) {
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
                val holder = PlayerSpeedViewHolder(ctrlLayer, speedType)
                holder.onSpeedChanged(SpeedTypeSelectedAction(this@PlayerActivity))
                holder.onClosed(ShowCtrlHolderAction(this@PlayerActivity))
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

            // The light slider updates the render on every move but saves to UserDefault and
            // counts as a tutorial action only when the gesture ends.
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
        sceneLight = UserDefault.sceneLight
        ctrlHolder.setSceneLight(sceneLight)
        // Central state handler; newState may be swapped before being forwarded, so ctrlHolder
        // shows what the activity did and not only what the player reported.
        playerHolder.init(videoView) { state ->
            var newState = state
            when (state) {
                PlayerState.StartPlay -> {
                    ctrlHolder.setDuration(playerHolder.getDuration())
                    hudHolder.setDuration(playerHolder.getDuration())
                    // Videos started from a playlist always begin at 0; other sources resume at
                    // getFirstTime.
                    if (PlayerContext.playFromType != PlayFromType.Playlist)
                        playerHolder.seekTo(getFirstTime())
                    loop()
                    updateSpeed()
                    // fov and zoom go back to defaults for each new video unless the remember-FOV
                    // setting is on, in which case the last saved values come back.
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
                    // The GL helper needs the screen and video sizes before updatePlayMode, which
                    // resets it and reapplies zoom against those sizes.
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
                    // A stored audio choice is applied once rendering starts, and only if the
                    // player did not already select that track.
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
                    // Order decides the outcome: random play wins over loop, loop over moving on,
                    // and only with neither and no next video does playback stop. The loop branch
                    // reports Playing because it seeks back to loopStart at once.
                    if (getRandomPlay()) {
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
                    // onCreate builds FFPlayerHolder. When ijk fails, a toast is shown and after
                    // 3000 ms the next video plays, if there is one.
                    if (playerHolder.isExoPlayer()) {
                        PlayerContext.forceSoftware = true
                        recreate()
                    } else {
                        toastManager.show(
                            playModeData.inGlassesMode(),
                            resString(R.string._Playback_failed),
                            R.drawable.alert_warn
                        )
                        callDelay(3 * 1000, PlayNextIfAvailableAction(this@PlayerActivity))
                    }
                }

                else -> {}
            }
            ctrlHolder.setState(newState)
        }
        // Progress arrives in milliseconds, as the division by 1000.0 for subtitle seconds shows.
        // When looping, reaching loopEnd jumps back to loopStart.
        playerHolder.setProgressCall { progress ->
            if (getIsLoop() && progress >= videoInfo.loopEnd) {
                playerHolder.seekTo(videoInfo.loopStart)
            }
            ctrlHolder.setProgress(progress)
            hudHolder.setProgress(progress)
            subtitleManager.updateWithTime(progress / 1000.0)
            // Only positive progress is stored, so a report of 0 during a reset does not wipe the
            // resume point that getFirstTime reads.
            if (progress > 0) {
                videoInfo.firstTime = progress
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            
            
            // The margins keep the controls clear of the larger of the two side cutouts; returning
            // CONSUMED stops the insets from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
                val cutout = windowInsets.displayCutout
                if (cutout != null) {
                    safeSpace = max(cutout.safeInsetLeft, cutout.safeInsetRight)
                    val ctrlViewLP = ctrlView.layoutParams as RelativeLayout.LayoutParams
                    ctrlViewLP.leftMargin = safeSpace
                    ctrlViewLP.rightMargin = safeSpace
                }
                
                WindowInsetsCompat.CONSUMED
            }
        }
        // A stored index outside GazeOriType makes require throw an IllegalArgumentException,
        // which ends onCreate.
        val settingLookOri = UserDefault.settingLookOri
        val oriTypes = GazeOriType.values()
        require(settingLookOri >= 0 && settingLookOri < oriTypes.size) {
            "No enum value for index $settingLookOri in GazeOriType"
        }
        gazeManager = VRGazeTriggerManager(
            overLayer, oriTypes[settingLookOri],
            UserDefault.settingLook, UserDefault.settingLookDuration
        )
        // Gaze toggles the HUD only in glasses mode; opening it hides the control bar first so
        // only one of them is on screen.
        gazeManager.setGazeTriggerCallback {
            if (playModeData.inGlassesMode()) {
                if (hudHolder.isShow) {
                    hudHolder.hide()
                } else {
                    if (ctrlHolder.isShow) ctrlHolder.hide()
                    hudHolder.show(true)
                    tutorialManager.userAction(TutorialType.Look)
                }
            }
        }
        gazeManager.startGazeDetection()
        // The nod callback touches views, so it is posted with runOnUiThread and does not depend
        // on the thread NodManager calls from.
        nodManager = NodManager(this, UserDefault.settingHead) { event ->
            runOnUiThread {
                if (playModeData.inGlassesMode()) {
                    if (hudHolder.isShow) {
                        hudHolder.hide()
                    } else {
                        if (ctrlHolder.isShow) ctrlHolder.hide()
                        hudHolder.show()
                        tutorialManager.userAction(TutorialType.Nod)
                    }
                }
            }
        }
        // Fixed tuning values are set first; the user's sensitivity level from settings is applied
        // after them.
        nodManager.nodThreshold = 0.8f
        nodManager.nodCountThreshold = 2
        nodManager.minNodInterval = 300L
        nodManager.maxNodInterval = 1000L
        nodManager.resetTimeout = 800L
        nodManager.smoothingFactor = 0.7f
        val settingNodLevel = UserDefault.settingNodLevel
        val levels = NodManager.SensitivityLevel.values()
        require(settingNodLevel >= 0 && settingNodLevel < levels.size) {
            "No enum value for index $settingNodLevel in ${NodManager.SensitivityLevel::class.java.simpleName}"
        }
        nodManager.setSensitivity(levels[settingNodLevel])
        // Follow mode adds a quarter turn (PI / 2) to the Y angle before it goes to the player;
        // ctrlHolder gets the angles without that offset.
        rotationSensorManager.initCall { deltaX, deltaY, deltaZ, radianX, radianY ->
            val offsetY = if (playModeData.isFollowMode()) PI.toFloat() / 2f else 0f
            if (allowGyro) {
                playerHolder.setGyroscopeValue(deltaX, offsetY + deltaY, deltaZ, fov.toFloat())
                ctrlHolder.setGyroscopeValue(deltaX, deltaY, deltaZ)
            } else {
                playerHolder.setGyroscopeValue(radianX, offsetY + radianY, 0f, fov.toFloat())
                ctrlHolder.setGyroscopeValue(radianX, radianY, 0f)
            }
        }
        // Offsets drive the gaze cursor and the HUD in every mode; in 3D full mode they also move
        // the GL view, but only while the gyro is enabled.
        rotationSensorManager.addOffsetCall { x, y ->
            gazeManager.updateXY(x, y)
            hudHolder.setGyroscopeOffset(x, y)
            if (playModeData.is3DFullMode() && allowGyro) {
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
        // Gamepad input is ignored until playback has started, so buttons cannot act on a player
        // with no duration or mode.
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
                            // Cycles through all 3D scene types and wraps from the last back to
                            // the first; the purchase prompt is checked again since some scenes
                            // count as VIP modes.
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
                            // Glasses brightness moves in steps of 0.05, clamped to 0..1; from
                            // 0.03 a step down gives 0, not a negative value.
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
                            if (hudHolder.isShow) hudHolder.hide()
                            else {
                                if (ctrlHolder.isShow) ctrlHolder.hide()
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
        // The listener tells gameCtrl when gamepads connect or disconnect (the Add and Empty
        // cases); onDestroy unregisters it.
        inputManager.registerInputDeviceListener(gameCtrl, null)
        val touchView = findViewById<PlayerTouchView>(R.id.player_touchView)
        touchView.initCalls(object : GestureCall {
            // Drag distances are divided by 700 before reaching the sensor offsets, with the axes
            // swapped (yPer drives X). In 3D full mode dividing by zoom makes the same drag move
            // half as far at zoom 2000 as at 1000.
            override fun onDrop(xPer: Float, yPer: Float) {
                if (playModeData.isPanoramicMode()) {
                    rotationSensorManager.setOffsetX(yPer / 700f)
                    rotationSensorManager.setOffsetY(xPer / 700f)
                }
                if (playModeData.is3DFullMode()) {
                    glHelper.updateOffset(PointF(yPer / zoom, xPer / zoom))
                }
                tutorialManager.userAction(TutorialType.Drop)
            }

            override fun onScale(scaleFactor: Float) {
                if (playerHolder.isStartPlay()) {
                    if (playModeData.is3DFullMode() || playModeData.isPanoramicMode()) {
                        // Pinch changes zoom and fov by the same relative amount as the gesture:
                        // scaleFactor 1.1 at zoom 1000 gives 1100, and at fov 700 gives 770, each
                        // clamped to its limits.
                        val offsetScale = scaleFactor - 1f
                        if (playModeData.is3DFullMode()) {
                            zoom += (zoom * offsetScale).toInt()
                            zoom = min(ZOOM_MAX, zoom)
                            zoom = max(ZOOM_MIN, zoom)
                            glHelper.setZoom(zoom / 1000f, false)
                        }

                        
                        if (playModeData.isPanoramicMode()) {
                            tutorialManager.userAction(TutorialType.Pinch)
                            fov += (fov * offsetScale).toInt()
                            fov = min(FOV_MAX, fov)
                            fov = max(FOV_MIN, fov)
                        }
                        updateZoomBtn()
                    }
                }
            }

            // A tap first closes the HUD if it is open; only with the HUD closed does it toggle
            // the control bar.
            override fun onSingleTap() {
                if (hudHolder.isShow) hudHolder.hide()
                else {
                    if (ctrlHolder.isShow) ctrlHolder.hide()
                    else ctrlHolder.show()
                }
            }

            // In glasses mode with the double-tap setting on, a double tap skips forward instead
            // of toggling play.
            override fun onDoubleTap() {
                if (playerHolder.isStartPlay()) {
                    if (playModeData.inGlassesMode() && UserDefault.settingDoubleTaps) {
                        forward()
                    } else if (playerHolder.isPlaying()) {
                        playerHolder.pause()
                    } else {
                        playerHolder.play()
                    }
                }
            }

            // With the press setting in glasses mode, a long press only toggles the HUD and
            // returns, so the seek ripple and beats do not apply.
            override fun onLongPressStart(x: Float, y: Float) {
                if (playerHolder.isStartPlay()) {
                    if (playModeData.inGlassesMode() && UserDefault.settingPress) {
                        if (ctrlHolder.isShow) ctrlHolder.hide()
                        if (hudHolder.isShow) hudHolder.hide()
                        else hudHolder.show()
                        return
                    }

                    
                    isLongPressLeft = x < getScreenSize(this@PlayerActivity).width / 2
                    isPlayingBeforeLongPress = playerHolder.isPlaying()
                    val size = getScreenSize(this@PlayerActivity)
                    // The ripple is a square the height of the screen, pushed half off the chosen
                    // edge by a negative margin, so half of a circle shows on that side.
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
                    val rippleScale = 1.7
                    // Over 500 ms the ripple grows to 1.7x and fades to transparent;
                    // HideRoundViewAction hides it when it finishes.
                    val scale = Tween(roundView, 500)
                    scale.addProperty(Tween.PropertyType.ScaleX, 1, rippleScale)
                    scale.addProperty(Tween.PropertyType.ScaleY, 1, rippleScale)
                    scale.addProperty(Tween.PropertyType.Alpha, 1, 0)
                    scale.setOnEnd(HideRoundViewAction(this@PlayerActivity))
                    scale.start()

                    toastManager.show(
                        playModeData.inGlassesMode(), resString(
                            if (isLongPressLeft) R.string._Backward else R.string._Forward
                        ),
                        if (isLongPressLeft) R.drawable.player_back else R.drawable.player_forward, true
                    )
                }
            }

            // Each beat pauses and moves 4000 ms back or forward from the current position,
            // clamped to the video: at 2000 ms going back lands on 0.
            override fun onLongPressBeat() {
                if (playerHolder.isStartPlay()) {
                    if (playModeData.inGlassesMode() && UserDefault.settingPress) return
                    playerHolder.pause()
                    val showTime = playerHolder.getProgress()
                    val dev = (if (isLongPressLeft) -1 else 1) * 4000
                    val newTime = showTime + dev
                    val duration = playerHolder.getDuration()
                    val seekTime = max(0L, min(newTime, duration))
                    playerHolder.fastSeekTo(seekTime)
                }
            }

            // Playback resumes only if it was playing when the press began, so a paused video
            // stays paused after the seek.
            override fun onLongPressEnd() {
                if (playModeData.inGlassesMode() && UserDefault.settingPress)
                    return
                if (playerHolder.isStartPlay()) {
                    if (isPlayingBeforeLongPress) {
                        playerHolder.play()
                    }
                    toastManager.clean()
                }
            }
        })
        // glHelper reports scale and offset; the offset is passed on only in 3D full mode, and
        // other modes get 0,0 so no drag offset remains.
        glHelper.initCall({
            playerHolder.setScale(it)
        }, { xPer, yPer ->
            if (playModeData.is3DFullMode()) {
                playerHolder.setOffset(xPer, yPer)
            } else {
                playerHolder.setOffset(0f, 0f)
            }
        })
        roundView.visibility = View.GONE
        // Built last in onCreate; its callbacks refresh the track menu's subtitle switch, show an
        // alert when subtitles fail, and send the rendered subtitle buffer to the player.
        subtitleManager = SubtitleManager(
            this, videoLayer,
            {
                trackHolder?.updateSubtitleSwitch()
            }, {
                AlertManager.showWithIcon(
                    topLayer,
                    resString(R.string.Player_subtitle_failed),
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow
                ) {
                    NoOpAction()
                }
            }, {
                playerHolder.updateSubtitle(subtitleManager.getBuffer(), it)
            }
        )
    }

    override fun onRestart() {
        super.onRestart()
        log("PlayerActive: onReStart")
    }

    /**
     * If the backend is not ready yet, playVideo waits for its init callback so playWithURI never
     * reaches an uninitialised player.
     */
    override fun onStart() {
        super.onStart()
        if (!isFirstStart) {
            if (playerHolder.getIsInit()) {
                playVideo()
            } else {
                playerHolder.setInitCall {
                    playVideo()
                }
            }
            isFirstStart = true
        }
        log("PlayerActive: onStart")
    }

    /**
     * While a video is running, a user who is not VIP loses any VIP mode on return. When
     * needRefreshVip is set, the check goes to updateVipStatus wrapped in RefreshAction, and the
     * flag is cleared so the refresh happens once.
     */
    override fun onResume() {
        super.onResume()
        isLiving = true
        if (playerHolder.isStartPlay()) {
            val clearVipModeCall: () -> Unit = {
                if (!UserManager.isVip) {
                    playModeData.resetToDefault()
                    updatePlayMode()
                }
            }
            if (GlobalValues.needRefreshVip) {
                UserManager.updateVipStatus(RefreshAction(clearVipModeCall))
                GlobalValues.needRefreshVip = false
            } else {
                clearVipModeCall()
            }
        }
        playerHolder.play()
        hudHolder.hide()
        nodManager.startListening()
        log("PlayerActive: onResume")
    }

    /**
     * Pausing stores the video's state and history, so progress survives if the process is killed
     * while in the background.
     */
    override fun onPause() {
        super.onPause()
        isLiving = false
        playerHolder.pause()
        if (PlayerContext.playFromType != PlayFromType.External) {
            videoInfo.save()
        }
        updateHistory()
        nodManager.stopListening()
        log("PlayerActive: onPause")
    }

    override fun onStop() {
        super.onStop()
        log("PlayerActive: onStop")
    }

    /**
     * onVideoFinished runs first to store the last mode, speed, fov and zoom and stop the player
     * before the listeners and managers are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        onVideoFinished()
        // Ijk native_profileEnd
        IjkMediaPlayer.native_profileEnd()
        // gameCtrl
        inputManager.unregisterInputDeviceListener(gameCtrl)
        // volume
        volumeHelper.release()
        // toast
        toastManager.clean()
        // 教程
        tutorialManager.hide()
        // gaze
        gazeManager.release()
        // Iap
        removeIapCall?.invoke()
        // subtitle
        subtitleManager.release()
        log("PlayerActive: onDestroy")
    }

    /**
     * The dismiss callback pins the current mode to the video when it had none, so from then on
     * playVideo uses videoInfo.playMode for this video instead of the shared default.
     */
    private fun showModeMenu(videoSourceType: VideoSourceType) {
        val holder = PlayModeMenuHolder(
            ctrlLayer,
            PlayModeMenuData(videoSourceType, playModeData),
            UserManager.isVip,
            {
                // dismiss
                // playMode
                if (videoInfo.playMode == null) {
                    videoInfo.playMode = playModeData
                }
                // tutorial
                showTutorialIfNeed()
                // iap
                showIapIfNeed()
                // holder
                hideViewHolderCall = null
            },
            {
                // onChangeMode
                recenter()
                updatePlayMode()
            }
        )
        holder.show()
        ctrlHolder.hide()
        hideViewHolderCall = HideModeMenuAction(holder)
    }

    /**
     * Loads the video at playIndex: it closes any open menu, refreshes the prev and next buttons,
     * resolves the play mode, speed and fov, and starts the URI. It returns early, doing nothing
     * more, when the index is outside the list.
     */
    private fun playVideo() {
        // 隐藏弹窗
        hideViewHolderCall?.invoke()
        hideViewHolderCall = null
        val playIndex = PlayerContext.playIndex
        if (PlayerContext.playList.isEmpty() || playIndex < 0 || playIndex >= PlayerContext.playList.size) {
            return
        }
        // 更新ui状态
        val hasNext = PlayerContext.playIndex < PlayerContext.playList.size - 1
        val hasPrev = PlayerContext.playIndex > 0
        val isRandom = getRandomPlay() == true
        // With random play both buttons stay enabled even at the ends of the list, since the next
        // index is drawn at random.
        ctrlHolder.setHasNext(hasNext || isRandom)
        ctrlHolder.setHasPrev(hasPrev || isRandom)
        hudHolder.setHasNext(hasNext || isRandom)
        hudHolder.setHasPrev(hasPrev || isRandom)
        // mode
        if (videoInfo.playMode == null) {
            // 未独立设置
            playModeData = if (UserDefault.settingMode) {
                // 参与上次设置记忆
                UserDefault.lastPlayModeData
            } else {
                // 默认
                PlayModeData()
            }
        } else {
            // 独立设置
            playModeData = videoInfo.playMode!!
        }
        // With the remember setting off, speed and fov reset on each video; with it on, the
        // running values carry over.
        speedType = if (UserDefault.settingSpeed) speedType else SpeedType.SpeedType1
        fov = if (UserDefault.settingFov) fov else FOV_DEFAULT
        ctrlHolder.setMode(playModeData)
        // 喜爱角标
        val isFavorite = FavoriteManager.has(videoInfo.vid)
        ctrlHolder.setFavorite(isFavorite)
        // title
        ctrlHolder.setTitle(videoInfo.name)
        // gyro
        ctrlHolder.setGyro(allowGyro)
        // play
        if (PlayerContext.playFromType != PlayFromType.External) {
            // Library items play from their stored URL; external opens use the URI kept in
            // PlayerContext, which must be set for that source.
            val uri = Uri.parse(videoInfo.url)
            playerHolder.playWithURI(uri)
        } else {
            playerHolder.playWithURI(PlayerContext.externalUri!!)
        }
        // ctrl
        if (!playModeData.inGlassesMode()) {
            ctrlHolder.show()
        }
    }

    /**
     * Only one prompt is pending at a time: the previous one is invoked away first. The new one
     * fires after iapPopupInterval seconds, and only for non-VIP users in a VIP mode, while the
     * activity is resumed and no tutorial shows.
     */
    private fun showIapIfNeed() {
        removeIapCall?.invoke()
        if (!UserManager.isVip && hasVipModeType()) {
            val interval = GlobalValues.configData.iapPopupInterval
            removeIapCall = callDelay(
                interval * 1000
            ) {
                if (!isLiving) {
                    return@callDelay
                }
                if (tutorialManager.isShowing) {
                    return@callDelay
                }
                IAPActivity.start(this@PlayerActivity)
            }
        }
    }

    /**
     * VIP modes are 3D scenes other than Normal and Cinema, the T180 panoramic mode, and any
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
        return PlayerContext.playIndex < PlayerContext.playList.size - 1
    }

    /**
     * onVideoFinished has to run before the index changes so it saves under the outgoing video.
     * Without random play the index stops at the last item: in a 3-item list, index 2 stays 2 and
     * the same video restarts.
     */
    fun playNext() {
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

    /**
     * The bars are updated at once so the slider does not jump back before the next progress
     * callback.
     */
    private fun seekTo(value: Long) {
        playerHolder.seekTo(value)
        ctrlHolder.setProgress(value)
        hudHolder.setProgress(value)
    }

    private fun forward() {
        // settingForward is in seconds: with 10, from 30000 ms it seeks to 40000 ms, never past
        // the duration; backward clamps at 0 the same way.
        val progress = playerHolder.getProgress() + UserDefault.settingForward * 1000
        playerHolder.seekTo(progress.coerceAtMost(playerHolder.getDuration()))
    }

    private fun backward() {
        val progress = playerHolder.getProgress() - UserDefault.settingForward * 1000
        playerHolder.seekTo(progress.coerceAtLeast(0))
    }

    /**
     * Pushes the loop and random state, plus the loop range, to both bars so their icons match the
     * current playback order.
     */
    private fun loop() {
        val video: VideoInfo = videoInfo
        hudHolder.setLoop(video.isLoop, getRandomPlay())
        ctrlHolder.setLoop(video.isLoop, video.loopStart, video.loopEnd, getRandomPlay())
    }

    /**
     * Steps to the next speed and wraps from the last SpeedType back to the first.
     */
    private fun speed() {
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

    /**
     * Does nothing before playback starts; 3D full mode changes zoom at once, while panoramic mode
     * animates fov.
     */
    private fun zoomIn() {
        if (!playerHolder.isStartPlay()) return
        if (playModeData.is3DFullMode()) {
            // Each step adds 40% of the current zoom, truncated and capped at ZOOM_MAX, so from
            // 1000 it goes 1400, 1960, 2744, 3841, then 5000.
            zoom = (zoom + (zoom * 0.4).toInt()).coerceAtMost(ZOOM_MAX)
            glHelper.setZoom(zoom / 1000f, true)
            updateZoomBtn()
        }
        if (playModeData.isPanoramicMode()) {
            val fromV = fov
            // Zooming in widens the field of view: from 700 it goes 980, 1372, 1920, 2688, then is
            // capped to FOV_MAX 3000. If fov is already at the cap, no animation starts.
            val toV = (fov + fov * 0.4).toInt().coerceAtMost(FOV_MAX)
            if (fromV != toV) {
                // fov is stepped by the animator over 300 ms, so each rotation sample sends the
                // in-between value; the buttons refresh once fov reaches the target.
                ValueAnimator.ofInt(fromV, toV).apply {
                    duration = 300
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
            // Each step removes 40% of the current zoom, so from 1000 it goes to 600, which is
            // ZOOM_MIN, and stays there.
            zoom = (zoom - (zoom * 0.4).toInt()).coerceAtLeast(ZOOM_MIN)
            glHelper.setZoom(zoom / 1000f, true)
            updateZoomBtn()
        }
        if (playModeData.isPanoramicMode()) {
            val fromV = fov
            // From 700 the field of view goes to 420, then is held at FOV_MIN 400.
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

    /**
     * Returns zoom or fov to its default, animating fov only when it is not already at
     * FOV_DEFAULT.
     */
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

    /**
     * Buttons are hidden unless a zoomable mode is active; if both modes held, the panoramic
     * checks run last and decide the enabled states.
     */
    private fun updateZoomBtn() {
        var zoomInEnable = false
        var zoomOutEnable = false
        var zoomDefEnable = false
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

    /**
     * Resets the sensor and gaze reference; the GL view is recentred only in 3D full mode, the
     * only mode that uses glHelper's offset.
     */
    internal fun recenter() {
        rotationSensorManager.recenter()
        gazeManager.recenter()
        if (playModeData.is3DFullMode()) {
            glHelper.recenter()
        }
    }

    /**
     * Pauses, waits 500 ms, then switches the track, seeks back to the saved position and plays,
     * so the new track starts where the old one stopped.
     */
    internal fun changeAudioTrack(index: Int) {
        playerHolder.pause()
        callDelay(500) {
            val progress = playerHolder.getProgress()
            playerHolder.setAudioTrace(index)
            playerHolder.seekTo(progress)
            playerHolder.play()
        }
    }

    /**
     * Immersive flags are reapplied on every focus gain, such as after a dialog or another
     * activity, because the system can show the bars again while focus is lost.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN

        }
    }

    /**
     * Works out what fraction of the scene image lies outside the video's short side; it is
     * skipped while any size is 0, such as before layout.
     */
    private fun updateSceneImageCrop() {
        if (sceneImageData.imgWidth != 0 && sceneImageData.imgHeight != 0 && videoView.width != 0 && videoView.height != 0) {
            val imgWidth = sceneImageData.imgWidth.toFloat()
            val imgHeight = sceneImageData.imgHeight.toFloat()
            val scaledVideoWidth = videoView.width * videoView.scaleX
            val scaledVideoHeight = videoView.height * videoView.scaleY
            val videoWidth = max(scaledVideoWidth, scaledVideoHeight)
            val videoHeight = min(scaledVideoWidth, scaledVideoHeight)
            val ratio = videoWidth / imgWidth
            val imgHeightScaled = imgHeight * ratio
            // With videoView 2000x1000 at scale 1 and an image of 1000x600: ratio 2, scaled height
            // 1200, crop (1200 - 1000) / 2 / 1200, about 0.083 of the height on each of top and
            // bottom.
            sceneImageData.crop = (imgHeightScaled - videoHeight) / 2 / imgHeightScaled
        }
    }

    /**
     * Applies playModeData everywhere: sensors, bars, brightness, the player's mode, display
     * style, render params, subtitles, scene image and GL state. Callers run it after any change
     * to the mode.
     */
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

        // The player receives enum ordinals, so reordering any of these enums changes what it
        // renders.
        val sourceTypeID = playModeData.sourceType.ordinal
        val panoramicTypeID = playModeData.panoramicType.ordinal
        val threeDTypeID = playModeData.threedType.ordinal
        val threeDSceneTypeID = playModeData.threedSceneType.ordinal
        val panoramicModeTypeID = playModeData.panoramicModeType.ordinal
        // pass the play mode to the player
        playerHolder.updatePlayMode(
            sourceTypeID,
            panoramicTypeID,
            threeDTypeID,
            threeDSceneTypeID,
            panoramicModeTypeID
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

        // Decoding happens only when the scene changes; a switch to no scene (0) keeps the old
        // size and crop but turns the scene off below.
        if (sceneImg != sceneImageData.resId) {
            sceneImageData.resId = sceneImg
            if (sceneImg > 0) {
                // inScaled is false so the bitmap keeps the file's pixel size, which the crop math
                // compares against the view.
                val options = BitmapFactory.Options()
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

        // The first argument turns the scene on (1) or off (0); the crop is sent with it either
        // way.
        playerHolder.updateSceneParam(if (sceneImg > 0) 1 else 0, sceneImageData.crop)

        // GL state is reset after each mode change and zoom is reapplied only for 3D full mode,
        // where it takes effect.
        recenter()
        glHelper.reset()
        glHelper.updatePlayModeData(playModeData)
        if (playModeData.is3DFullMode()) {
            glHelper.setZoom(zoom / 1000F, false)
        }
        updateZoomBtn()
    }

    /**
     * In glasses mode this scales and shifts the layers, sets the per-axis videoView scale from
     * the aspect ratio, sends the style to the player, and computes both eye rectangles in
     * GlobalValues. Outside glasses mode everything stays at scale 1, with full-size rectangles.
     */
    internal fun updateDisplayStyle() {
        var over_translateY = 0.0f
        var over_Scale = 1.0f
        var video_Scale = 1.0f
        if(playModeData.inGlassesMode()){
            val s = this.getScreenSize()
            val screenHeight = s.height
            // This local zoom shadows the zoom field: scale 0 gives 0.5 and 1 gives 1.0. With
            // scale 0.6 (0.8) on a 1000 px screen, translateYMax is 100, and position 0.75 shifts
            // the video down 50 px.
            val zoom = (0.5f) + (0.5f)*(displayStyleData.scale)

            video_Scale = zoom
            over_Scale = zoom

            val translateYMax:Float = (screenHeight - video_Scale *screenHeight)/2
            over_translateY = 2f*displayStyleData.position - 1f
            over_translateY = over_translateY*translateYMax
        }

        videoLayer.translationY = over_translateY

        videoLayer.setScale(video_Scale)
        overLayer.setScale(over_Scale)

        // The gap between the eyes grows with distance at 0.2 per unit; it is zeroed outside
        // glasses mode so the flat view has no split.
        var distortion = 0.2f*displayStyleData.distance
        var encodeA = 10f

        if(playModeData.inGlassesMode() == false){
            distortion = 0f
        }

        if(playModeData.inGlassesMode() == true){
            // over_Scale and video_Scale are reused here as the X and Y scales of videoView; ratio
            // 0.5 leaves both at 1.
            if(isEquals(displayStyleData.ratio,0.5f) == true){
                over_Scale = 1.0f
                video_Scale = 1.0f
            }
            else{
                // Above 0.5 the width shrinks: ratio 0.75 gives encodeA 0.5 and X scale 0.9, and
                // ratio 1 gives 0.8. Below 0.5 the height shrinks the same way, so ratio 0.25
                // gives Y scale 0.9.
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

        // videoView gets the aspect scales, while the layers keep the glasses zoom set above, so
        // the two scalings stack.
        videoView.scaleX = over_Scale
        videoView.scaleY = video_Scale

        playerHolder.updateDisplayStyle(
            displayStyleData.style,
            displayStyleData.distortion,
            distortion,
            if (playModeData.inGlassesMode()) 1 else 0,
            over_Scale,
            video_Scale
        )

        this.updateSceneImageCrop()
        playerHolder.updateSceneParam(if (sceneImageData.resId <= 0) 0 else 1, sceneImageData.crop)

        // Eye rectangles in layer pixels. With a 2000x1000 layer, scales of 1, distortion 0.2 and
        // ipd 0: the gap is 320, each eye is 840 wide, the height is 840 starting at y 80, the
        // left eye runs from 33.6 to 840 and the right from 1160 to 1966.4.
        var vdoOptScaleX = 1.0f*over_Scale
        var vdoOptScaleY = 1.0f*video_Scale
        val vdoWidth = videoLayer.width.toFloat()
        val vdoHeight = 1.0f*videoLayer.height.toFloat()
        val vdoScaledWidth = vdoWidth*vdoOptScaleX

        var touming_width = 0.0
        var touming_height = 0.0
        var saved_Height = 0.0
        val topHeight = vdoOptScaleY*vdoHeight

        // The inner edges stay fixed at the gap, while each outer edge moves in by 4% of an eye's
        // width plus an amount that grows with ipd.
        val btnScale = 0.04
        val vdoParam_right = vdoScaledWidth*distortion*(1.0-distortion)
        // width of one eye's view: half of the scaled width without the gap between the eyes
        val vdoHalfWidth = (vdoScaledWidth - vdoParam_right)/2

        // 安非左右眼上下处于同一高度
        saved_Height = topHeight - topHeight*distortion*(1.0 - distortion)
        touming_width = ((vdoWidth - vdoScaledWidth)/2).toDouble()

        touming_height = (vdoHeight - saved_Height)/2

        val leftEyeRight = touming_width + vdoHalfWidth

        // inset of each eye's outer edge, grows with the ipd
        val dist = btnScale*vdoHalfWidth + displayStyleData.ipd*100/750f*vdoScaledWidth*(1.0-distortion)

        // Both eyes share the same top and bottom so their views line up vertically; width, height
        // and centre are derived from the edges.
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

        // Outside glasses mode both rectangles cover the whole layer, which overwrites the values
        // above.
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

        // Subtitles are laid out after the eye rectangles are written, since their layout follows
        // the display mode set here.
        subtitleManager.setIsVr(playModeData.inGlassesMode())
        subtitleManager.layoutView()


    }


    /**
     * Sends filter values, contrast offset, ipd and camera angles; follow-mode scenes each have
     * fixed angles, and other scenes use 0.
     */
    internal fun updateRenderParams() {
        val contrastOffset = mix(0.15f, 1.0f, sceneLight)
        // ipd goes to the player in hundredths, truncated: 0.635 becomes 63.
        val ipd = (100 * displayStyleData.ipd).toInt()

        var camAngleYaw = 0.0f
        var camAngleUp = 0.0f

        val followMode = playModeData.isFollowMode()
        if (followMode) {
            if (playModeData.threedSceneType == Video3DSceneType.Theater) {
                camAngleYaw = 5.0f
                camAngleUp = 1.18f

            } else if (playModeData.threedSceneType == Video3DSceneType.Mars) {
                camAngleYaw = 7.68f
                camAngleUp = 1.75f

            } else if (playModeData.threedSceneType == Video3DSceneType.Ship) {
                camAngleYaw = 6.00f
                camAngleUp = 0.80f
            } else if (playModeData.threedSceneType == Video3DSceneType.Bedroom) {
                camAngleYaw = 6.71f
                camAngleUp = 0.93f
            }
        }

        playerHolder.updateRenderParams(
            displayFilterData.effect, displayFilterData.Brightness, displayFilterData.Contrast, displayFilterData.Saturation,
            contrastOffset, ipd, followMode, camAngleYaw, camAngleUp
        )
    }

    /**
     * Resumes at the stored position unless it is past 95% of the duration: at 96000 of 100000 ms
     * it starts at 0. When looping, the start is then clamped into the loop range.
     */
    private fun getFirstTime(): Long {
        var result = 0L

        if (UserDefault.settingProgress) {
            result =  (videoInfo.firstTime.toFloat()/playerHolder.getDuration()).let {
                if (it > 0.95) {
                    0
                } else {
                    videoInfo.firstTime
                }
            }
        }

        if (getIsLoop()) {
            result = Math.max(videoInfo.loopStart, result)
            result = Math.min(videoInfo.loopEnd, result)
        }

        return result
    }

    /**
     * Stores the last mode, speed, fov and zoom for the next video, saves progress and history for
     * library items, then stops sensors and the player and clears the bars.
     */
    private fun onVideoFinished() {
        UserDefault.lastPlayModeData = playModeData
        UserDefault.lastSpeed = speedType.ordinal
        UserDefault.lastFov = fov
        UserDefault.lastZoom = zoom

        if (PlayerContext.playFromType != PlayFromType.External) {
            videoInfo.save()
        }

        updateHistory()

        rotationSensorManager.stop()
        playerHolder.stop()
        ctrlHolder.clean()
        hudHolder.clean()
        tutorialManager.hide()

        UserManager.addVideoFinishOnec()
    }

    private fun setBrightness(v: Float) {
        // A value of -1 sets screenBrightness to the window's no-override value, so the system
        // brightness applies again.
        val params: WindowManager.LayoutParams = window.getAttributes()
        params.screenBrightness = v
        window.setAttributes(params)
        // -1 only hands the screen back to the system brightness; the glasses brightness stays stored.
        if (v >= 0f) UserDefault.brightness = v
    }

    /**
     * Tutorials appear only while playing; the hint is placed at the y of the control it explains.
     */
    private fun showTutorialIfNeed() {
        if (!playerHolder.isPlaying()) {
            return
        }
        val type = tutorialManager.getTutorialType(playModeData)
        // The control the tutorial hint points at; its frame gives the hint's vertical position
        val anchorView: View? = when (type) {
            TutorialType.Recenter -> ctrlHolder.recenterView
            TutorialType.Style -> ctrlHolder.styleBtn
            TutorialType.Filter -> ctrlHolder.filterBtn
            TutorialType.Subtitle -> ctrlHolder.trackBtn
            TutorialType.Gyro -> ctrlHolder.gyroBtn
            TutorialType.Light -> ctrlHolder.lightViewData.view
            else -> null
        }
        // Tutorial types with no control to point at are placed at y 0.
        val safeY = anchorView?.let { ctrlHolder.getItemFrame(it).y } ?: 0
        tutorialManager.showIfNeed(type, safeY)
    }

    /**
     * External files are kept out of history; library items are updated if present, otherwise
     * added.
     */
    private fun updateHistory() {
        if (PlayerContext.playFromType == PlayFromType.External) {
            return
        }
        if (HistoryManager.has(videoInfo.vid)) {
            HistoryManager.update(videoInfo.vid)
        } else {
            HistoryManager.add(videoInfo.vid)
        }
    }

    // Cycles sequence -> loop -> random -> sequence
    private fun switchLoop() {
        if (getRandomPlay()) {
            videoInfo.isLoop = false
            setRandomPlay(false)
            toastManager.show(
                playModeData.inGlassesMode(),
                resString(R.string.Player_sequence_alert),
                R.drawable.player_loop
            )
        } else if (getIsLoop()) {
            videoInfo.isLoop = false
            setRandomPlay(true)
            toastManager.show(
                playModeData.inGlassesMode(),
                resString(R.string.Player_random_alert),
                R.drawable.player_random
            )
        } else {
            videoInfo.isLoop = true
            // loopEnd 0 means unset; it becomes the duration so the progress check, progress >=
            // loopEnd, does not seek back on every tick.
            if (videoInfo.loopEnd == 0L) {
                videoInfo.loopEnd = playerHolder.getDuration()
            }
            toastManager.show(
                this.playModeData.inGlassesMode(),
                resString(R.string.Player_loop_alert),
                R.drawable.player_loop_1
            )
        }
        loop()
    }

    /**
     * Random play is a global setting in UserDefault, while the loop flag belongs to each video.
     */
    private fun getRandomPlay(): Boolean {
        return UserDefault.randomPlay
    }

    private fun setRandomPlay(v: Boolean) {
        UserDefault.randomPlay = v
    }

    /**
     * Random play overrides loop, so a video keeps its loop flag but does not loop while random is
     * on.
     */
    private fun getIsLoop(): Boolean {
        return !getRandomPlay() && videoInfo.isLoop
    }

    private var randomIndexArr = mutableListOf<Int>()
    // Draws indices from a shuffled play list, skipping the current one, refilling when used up
    private fun getRandomIndex(): Int {
        if (randomIndexArr.isEmpty()) {
            randomIndexArr =
                (0..PlayerContext.playList.size - 1).toList().shuffled().toMutableList()
            randomIndexArr.remove(PlayerContext.playIndex)
        }
        // With one video the bag is empty after removing the current index, so index 0 comes back
        // and the same video plays again.
        return if (randomIndexArr.isEmpty()) {
            0
        } else {
            randomIndexArr.removeAt(0)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Keys gameCtrl does not take (unmapped keys, or any non-gamepad device) get the default
        // handling, such as Back.
        return gameCtrl.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    /**
     * Joystick and trigger motion goes only to gameCtrl and its result is returned as is; the base
     * class is not called.
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent?): Boolean {
        return gameCtrl.dispatchGenericMotionEvent(ev)
    }
}

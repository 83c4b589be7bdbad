package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.view.View
import android.widget.RelativeLayout
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.SubtitleManager
import com.dordeza.rplayer.manager.ToastManager
import com.dordeza.rplayer.player.GLHelper
import com.dordeza.rplayer.player.GameController
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.NodManager
import com.dordeza.rplayer.player.PlayerCtrlHolder
import com.dordeza.rplayer.player.PlayerHudHolder
import com.dordeza.rplayer.player.PlayerRecenterHolder
import com.dordeza.rplayer.player.PlayerTrackHolder
import com.dordeza.rplayer.player.RotationSensorManager
import com.dordeza.rplayer.player.SpeedType
import com.dordeza.rplayer.player.TutorialManager
import com.dordeza.rplayer.player.VolumeHelper
import com.dordeza.rplayer.utils.PlayDisplayFilterData
import com.dordeza.rplayer.utils.PlayDisplayStyleData
import com.dordeza.rplayer.utils.UserDefault
import unnamed.VRGazeTriggerManager

class PlayerActivity : BaseActivity() {

    companion object {
        val FOV_DEFAULT = 700
        val ZOOM_DEFAULT = 1000
        val SCENE_LIGHT = 0.75f
        /**
         * This lives in the companion, so every PlayerActivity instance shares one value.
         */
        var safeSpace = 0

        /**
         * No extras are passed, so PlayerContext.playList and playIndex must be set before this is
         * called.
         */
        fun start(context: Context) {
            val intent = Intent(context, PlayerActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var recenterHolder: PlayerRecenterHolder
    internal lateinit var trackHolder: PlayerTrackHolder
    internal lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var hudHolder: PlayerHudHolder

    internal var hideViewHolderCall: (() -> Unit)? = null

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
    private var allowGyro = true //启用陀螺仪?

    private val FOV_MAX = 3000 //最大球标缩放值
    private val FOV_MIN = 400 //最小球标缩放值

    private val ZOOM_MAX = 5000 //最大zoom值
    private val ZOOM_MIN = 600 //最小zoom值

    /**
     * Starts at 700, inside the 400 to 3000 range.
     */
    private var fov = FOV_DEFAULT
    /**
     * Starts at 1000, inside the 600 to 5000 range.
     */
    private var zoom = ZOOM_DEFAULT

    private var sceneLight = SCENE_LIGHT
    private var sceneImageData = SceneImageData()

    private var isLongPressLeft = false
    private var isPlayingBeforeLongPress = false

    private var isLiving = true

    private lateinit var inputManager: InputManager

    /**
     * These lookups run on first access only and are cached. They must not be read before the
     * content view is set.
     */
    private val videoLayer: RelativeLayout by lazy { findViewById(R.id.player_video_layer) }
    private val ctrlLayer: RelativeLayout by lazy { findViewById(R.id.player_ctrl_layer) }
    private val overLayer: RelativeLayout by lazy { findViewById(R.id.player_over_layer) }

    private val videoView: RelativeLayout by lazy { findViewById(R.id.videoView) }
    internal val roundView: View by lazy { findViewById(R.id.roundView) }
    private val ctrlView: View by lazy { findViewById(R.id.player_ctrlView) }

    private var isFirstStart = false //是否首次启动
    /**
     * This is looked up again on every read, so it follows changes to PlayerContext.playIndex. It
     * throws if the play list is empty or the index is out of range.
     */
    internal val videoInfo: VideoInfo
        get() = PlayerContext.playList[PlayerContext.playIndex]

    private var randomIndexArr: List<Int> = ArrayList()

    private var removeIapCall: (() -> Unit)? = null

    /**
     * This runs during construction, before onCreate, so the lateinit speedType is always set
     * before any lifecycle code reads it.
     */
    init {
        // Restore the last used speed only when the setting is enabled
        speedType = if (UserDefault.settingSpeed) {
            // lastSpeed is read as a position in SpeedType.entries. A stored value outside 0 until
            // entries.size throws IndexOutOfBoundsException while the activity is being
            // constructed.
            SpeedType.entries.get(UserDefault.lastSpeed)
        } else {
            SpeedType.SpeedType1
        }
    }

}

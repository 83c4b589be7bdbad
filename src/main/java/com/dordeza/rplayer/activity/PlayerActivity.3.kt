package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.SubtitleManager
import com.dordeza.rplayer.manager.ToastManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.player.GameController
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.NodManager
import com.dordeza.rplayer.player.PlayModeMenuData
import com.dordeza.rplayer.player.PlayModeMenuHolder
import com.dordeza.rplayer.player.PlayerCtrlHolder
import com.dordeza.rplayer.player.PlayerHudHolder
import com.dordeza.rplayer.player.SpeedType
import com.dordeza.rplayer.player.TutorialManager
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.UserDefault
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import unnamed.VRGazeTriggerManager

class PlayerActivity : BaseActivity() {

    internal lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var hudHolder: PlayerHudHolder
    internal lateinit var subtitleManager: SubtitleManager

    internal lateinit var playerHolder: IPlayer
    internal var hideViewHolderCall: (() -> Unit)? = null
    private lateinit var playModeData: PlayModeData
    internal var speedType: SpeedType = SpeedType.SpeedType1
    private lateinit var toastManager: ToastManager
    private lateinit var tutorialManager: TutorialManager
    private lateinit var gameCtrl: GameController
    private lateinit var gazeManager: VRGazeTriggerManager
    private lateinit var inputManager: InputManager
    private lateinit var nodManager: NodManager
    private var isFirstStart = false
    private var allowGyro = false
    private var fov = 0
    private var isLiving = false

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, PlayerActivity::class.java))
        }
    }

    override fun onRestart() {
        super.onRestart()
        log("PlayerActive: onReStart")
    }

    override fun onStart() {
        super.onStart()
        // The guard makes only the first onStart begin playback. Later restarts resume the current
        // video through onResume's play(). If the player is not ready yet, playVideo is deferred
        // to its init callback.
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

    override fun onResume() {
        super.onResume()
        isLiving = true
        // The VIP check runs only once playback has started. A non-VIP user coming back, for
        // example from the purchase screen, is put back on the default play mode.
        if (playerHolder.isStartPlay()) {
            val clearVipModeCall: () -> Unit = {
                if (!UserManager.isVip()) {
                    playModeData.resetToDefault()
                    updatePlayMode()
                }
            }
            if (GlobalValues.needRefreshVip) {
                UserManager.updateVipStatus { clearVipModeCall() }
                // The flag is cleared straight away, before the asynchronous status update calls
                // back, so a second resume does not request it again.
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

    override fun onPause() {
        super.onPause()
        isLiving = false
        playerHolder.pause()
        // Playback from External never saves video info, but history is still updated.
        if (PlayerContext.playFromType != PlayFromType.External) {
            getVideoInfo().save()
        }
        updateHistory()
        nodManager.stopListening()
        log("PlayerActive: onPause")
    }

    override fun onStop() {
        super.onStop()
        log("PlayerActive: onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        onVideoFinished()
        // Ijk native_profileEnd
        IjkMediaPlayer.native_profileEnd()
        // gameCtrl
        inputManager.unregisterInputDeviceListener(gameCtrl)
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

    private fun showModeMenu(videoSourceType: VideoSourceType) {
        val holder = PlayModeMenuHolder(
            ctrlLayer,
            PlayModeMenuData(videoSourceType, playModeData),
            UserManager.isVip(),
            {
                // dismiss
                // playMode
                if (getVideoInfo().playMode == null) {
                    getVideoInfo().playMode = playModeData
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
        // playVideo invokes this to close the menu before switching videos. The dismiss callback
        // clears it.
        hideViewHolderCall = { holder.hide() }
    }

    private fun playVideo() {
        // 隐藏弹窗
        hideViewHolderCall?.invoke()
        hideViewHolderCall = null
        val playIndex = PlayerContext.playIndex
        // An empty list or an out-of-range index returns quietly, leaving the previous UI and
        // stream unchanged.
        if (PlayerContext.playList.isEmpty() || playIndex < 0 || playIndex >= PlayerContext.playList.size) {
            return
        }
        // 更新ui状态
        val hasNext = PlayerContext.playIndex < PlayerContext.playList.size - 1
        val hasPrev = PlayerContext.playIndex > 0
        // getRandomPlay may be null, and null counts as off.
        val isRandom = getRandomPlay() == true
        // Random play turns on both buttons whatever the position. For index 0 of 3, next is on,
        // and prev is on only because of random.
        ctrlHolder.setHasNext(hasNext || isRandom)
        ctrlHolder.setHasPrev(hasPrev || isRandom)
        hudHolder.setHasNext(hasNext || isRandom)
        hudHolder.setHasPrev(hasPrev || isRandom)
        // mode
        if (getVideoInfo().playMode == null) {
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
            playModeData = getVideoInfo().playMode!!
        }
        // When a setting is not remembered, each new video starts from speed SpeedType1 and
        // FOV_DEFAULT.
        speedType = if (UserDefault.settingSpeed) speedType else SpeedType.SpeedType1
        fov = if (UserDefault.settingFov) fov else FOV_DEFAULT
        ctrlHolder.setMode(playModeData)
        // 喜爱角标
        val isFavorite = FavoriteManager.has(getVideoInfo().vid)
        ctrlHolder.setFavorite(isFavorite)
        // title
        ctrlHolder.setTitle(getVideoInfo().name)
        // gyro
        ctrlHolder.setGyro(allowGyro)
        // play
        if (PlayerContext.playFromType != PlayFromType.External) {
            val uri = Uri.parse(getVideoInfo().url)
            playerHolder.playWithURI(uri)
        } else {
            // Playback from External needs externalUri to be set, or this throws.
            playerHolder.playWithURI(PlayerContext.externalUri!!)
        }
        // ctrl
        if (!playModeData.inGlassesMode()) {
            ctrlHolder.show()
        }
    }

    private var removeIapCall: (() -> Unit)? = null
    private fun showIapIfNeed() {
        // Any pending popup is cancelled first, so at most one is scheduled.
        removeIapCall?.invoke()
        if (!UserManager.isVip() && hasVipModeType()) {
            val interval = GlobalValues.configData.iapPopupInterval
            removeIapCall = callDelay(
                interval * 1000
            ) {
                // If the activity is paused or the tutorial is showing, the popup is dropped and
                // not rescheduled.
                if (!isLiving) {
                    return@callDelay
                }
                if (tutorialManager.isShowing()) {
                    return@callDelay
                }
                IAPActivity.start(this@PlayerActivity)
            }
        }
    }

}

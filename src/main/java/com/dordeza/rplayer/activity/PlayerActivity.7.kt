package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.ToastManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.player.GameController
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.PlayerCtrlHolder
import com.dordeza.rplayer.player.PlayerHudHolder
import com.dordeza.rplayer.player.RotationSensorManager
import com.dordeza.rplayer.player.SpeedType
import com.dordeza.rplayer.player.TutorialManager
import com.dordeza.rplayer.player.TutorialType
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.resString

class PlayerActivity : BaseActivity() {
    companion object {
        val FOV_DEFAULT = 65
        val ZOOM_DEFAULT = 64
        val SCENE_LIGHT = 1.0f
        var safeSpace = 0

        fun start(context: Context) {
            context.startActivity(Intent(context, PlayerActivity::class.java))
        }
    }

    lateinit var playerHolder: IPlayer
    lateinit var ctrlHolder: PlayerCtrlHolder
    private lateinit var hudHolder: PlayerHudHolder
    private lateinit var gameCtrl: GameController
    private lateinit var rotationSensorManager: RotationSensorManager
    private lateinit var tutorialManager: TutorialManager
    private lateinit var toastManager: ToastManager
    var speedType: SpeedType = SpeedType.values()[0]
    private var fov = 0
    private var zoom = 0
    private lateinit var playModeData: PlayModeData


    private fun onVideoFinished() {
        UserDefault.lastPlayModeData = playModeData
        UserDefault.lastSpeed = speedType.ordinal
        UserDefault.lastFov = fov
        UserDefault.lastZoom = zoom

        // Externally opened videos persist neither their info nor a history entry.
        if (PlayerContext.playFromType != PlayFromType.External) {
            getVideoInfo().save()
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
        val params: WindowManager.LayoutParams = window.getAttributes()
        params.screenBrightness = v
        window.setAttributes(params)
        UserDefault.brightness = v
    }

    private fun showTutorialIfNeed() {
        // Hints are shown only while playback is running.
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
        // With no anchor control the hint gets a y of 0.
        val safeY = anchorView?.let { ctrlHolder.getItemFrame(it).y } ?: 0
        tutorialManager.showIfNeed(type, safeY)
    }

    private fun updateHistory() {
        if (PlayerContext.playFromType == PlayFromType.External) {
            return
        }
        if (HistoryManager.has(getVideoInfo().vid)) {
            HistoryManager.update(getVideoInfo().vid)
        } else {
            HistoryManager.add(getVideoInfo().vid)
        }
    }

    // Cycles sequence -> loop -> random -> sequence
    private fun switchLoop() {
        if (getRandomPlay()) {
            // Clearing isLoop here makes the next call land in the sequence-to-loop branch.
            getVideoInfo().isLoop = false
            setRandomPlay(false)
            toastManager.show(
                playModeData.inGlassesMode(),
                resString(R.string.Player_sequence_alert),
                R.drawable.player_loop
            )
        } else if (getIsLoop()) {
            getVideoInfo().isLoop = false
            setRandomPlay(true)
            toastManager.show(
                playModeData.inGlassesMode(),
                resString(R.string.Player_random_alert),
                R.drawable.player_random
            )
        } else {
            getVideoInfo().isLoop = true
            // A loopEnd of 0 means no end point has been set, so looping defaults to the whole
            // video.
            if (getVideoInfo().loopEnd == 0L) {
                getVideoInfo().loopEnd = playerHolder.getDuration()
            }
            toastManager.show(
                this.playModeData.inGlassesMode(),
                resString(R.string.Player_loop_alert),
                R.drawable.player_loop_1
            )
        }
        loop()
    }

    private fun getRandomPlay(): Boolean {
        return UserDefault.randomPlay
    }

    private fun setRandomPlay(v: Boolean) {
        UserDefault.randomPlay = v
    }

    private fun getIsLoop(): Boolean {
        // Random mode overrides the per-video loop flag, so a video counts as looping only while
        // random play is off.
        return !getRandomPlay() && getVideoInfo().isLoop
    }

    private var randomIndexArr = mutableListOf<Int>()
    // Draws indices from a shuffled play list, skipping the current one, refilling when used up
    private fun getRandomIndex(): Int {
        if (randomIndexArr.isEmpty()) {
            // Example: size 4 and playIndex 2 give a shuffle of {0, 1, 3}, drawn front to back
            // until a refill.
            randomIndexArr =
                (0..PlayerContext.playList.size - 1).toList().shuffled().toMutableList()
            // remove(Int) on a MutableList<Int> removes the value, not the position, so the
            // current video is taken out of the draw and never comes up twice in a row.
            randomIndexArr.remove(PlayerContext.playIndex)
        }
        // With a play list of one or zero items nothing is left after that removal, so index 0 is
        // returned.
        return if (randomIndexArr.isEmpty()) {
            0
        } else {
            randomIndexArr.removeAt(0)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Every key event goes to gameCtrl without calling super, so default handling such as Back
        // happens only if gameCtrl does it.
        return gameCtrl.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent?): Boolean {
        return gameCtrl.dispatchGenericMotionEvent(ev)
    }
}

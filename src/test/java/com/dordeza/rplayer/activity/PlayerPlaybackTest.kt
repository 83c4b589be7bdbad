/*
 * Drives the player screen through PlayerHost under Robolectric and checks playback of the test
 * clip, which lasts 4 s and shows as "00:04". Most tests open a host and touch the screen to bring
 * up the controls. They then move the clock with run, or poll with until, and read progress in
 * milliseconds. Bounds are ranges because played time follows the moved clock only loosely.
 * StandIn.start runs once for the class, and the @After hook closes the last host opened so no
 * player is left for the next test.
 */
package com.dordeza.rplayer.activity

import android.hardware.input.InputManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.player.FFPlayerHolder
import com.dordeza.rplayer.player.SeekBarView
import com.dordeza.rplayer.player.SpeedType
import com.dordeza.rplayer.player.exo.ExoPlayerHolder
import com.dordeza.rplayer.utils.UserDefault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PlayerPlaybackTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            StandIn.start()
        }
    }

    @After
    fun close() = PlayerHost.closeLast()

    @Test
    fun playsOnExoPlayer() {
        val p = PlayerHost().open()
        // With no setting changed, the engine chosen is the ExoPlayer-based holder.
        assertTrue(p.activity.playerHolder is ExoPlayerHolder)
        p.touch()
        assertEquals("clip1.mp4", p.text(R.id.title_label))
        p.run(1000)
        // After 1000 ms of clock, played time must lie between 1000 and 3000 ms, so the left label
        // reads 00:01 to 00:03.
        assertTrue(p.progress in 1000..3000)
        assertTrue(p.text(R.id.time_label_left).matches(Regex("00:0[1-3]")))
        assertEquals("00:04", p.text(R.id.time_label_right))
    }

    @Test
    fun playsOnSoftwareEngineWhenHardwareIsOff() {
        // With hardware decoding off, the FF engine is chosen and must still read the 4 s
        // duration.
        UserDefault.hardware = false
        val p = PlayerHost().open()
        assertTrue(p.activity.playerHolder is FFPlayerHolder)
        p.touch()
        assertEquals("00:04", p.text(R.id.time_label_right))
    }

    @Test
    fun exoPlayerErrorFallsBackToSoftwareEngine() {
        // badDecoder makes the first engine fail. open with wait = false returns before playback
        // starts, so the test can watch the screen being replaced.
        val p = PlayerHost(badDecoder = true)
        ShadowChoreographer.setPaused(false) // Robolectric's recreate needs the frames it drives itself
        p.open(wait = false)
        val first = p.activity
        // The error recreates the activity. The test polls until a new instance appears, then
        // checks that the first was destroyed and that the new one uses the software engine.
        p.until { p.activity !== first }
        assertTrue(first.isDestroyed)
        assertTrue(p.activity.playerHolder is FFPlayerHolder)
        // A surface is handed to the new screen before the test waits for playback.
        p.giveSurface()
        p.until { p.activity.playerHolder.isPlaying() }
        // forceSoftware must read false after the fallback has played.
        assertFalse(PlayerContext.forceSoftware)
    }

    @Test
    fun playPauseButtonPausesAndResumes() {
        val p = PlayerHost().open()
        p.touch()
        p.click(R.id.player_btn_play_pause)
        p.run(100)
        // Progress is sampled 100 ms after the pause and must not move over the next 500 ms.
        val at = p.progress
        p.run(500)
        assertFalse(p.activity.playerHolder.isPlaying())
        assertEquals(at, p.progress)
        p.click(R.id.player_btn_play_pause)
        p.run(500)
        // A second click resumes, so progress passes the sampled value.
        assertTrue(p.progress > at)
    }

    @Test
    fun seekBarDragSeeksAndPlays() {
        val p = PlayerHost().open()
        p.touch()
        val bar = p.activity.findViewById<SeekBarView>(R.id.seekBar)
        val t = SystemClock.uptimeMillis()
        // Pressing on the bar pauses playback while the finger is down.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.width / 2f, 5f, 0))
        assertFalse(p.activity.playerHolder.isPlaying())
        // Dragging to three quarters of the width and lifting seeks to about 3/4 × 4000 = 3000 ms,
        // hence 2500..3500, and playback resumes.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.width * 3 / 4f, 5f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.width * 3 / 4f, 5f, 0))
        p.run(100)
        assertTrue(p.activity.playerHolder.isPlaying())
        assertTrue(p.progress.toString(), p.progress in 2500..3500)
    }

    @Test
    fun forwardAndBackwardStepBySettingWithinTheVideo() {
        val p = PlayerHost().open()
        p.run(1000)
        p.touch()
        // The clip is about 1 s in when forward is pressed. The step reaches the end (at least
        // 4000 ms) and playback stops there.
        p.click(R.id.player_btn_forward)
        p.until { !p.activity.playerHolder.isPlaying() }
        assertTrue(p.progress >= 4000)
        // The back step must land early enough that, even after 500 ms more play, progress is
        // under 1000 ms, and it resumes playback.
        p.click(R.id.player_btn_back)
        p.run(500)
        assertTrue(p.activity.playerHolder.isPlaying())
        assertTrue(p.progress < 1000)
    }

    @Test
    fun playAfterTheEndStartsAgainFromTheStart() {
        val p = PlayerHost().open()
        p.touch()
        p.click(R.id.player_btn_forward)
        p.until { !p.activity.playerHolder.isPlaying() }
        // Play at the end starts again from zero, so after 500 ms progress is within 1..1000.
        p.click(R.id.player_btn_play_pause)
        p.run(500)
        assertTrue(p.activity.playerHolder.isPlaying())
        assertTrue(p.progress.toString(), p.progress in 1..1000)
    }

    @Test
    fun longPressSeeksBackInBeatsAndResumes() {
        // The first video is given the Normal source mode before opening.
        PlayerHost().also { it.videos[0].playMode = PlayModeData(VideoSourceType.Normal) }.run {
            open()
            run(1500)
            // After 1500 ms of play, a one-second hold near the left edge (x = 10) rewinds to
            // under 100 ms and pauses while the round view is up. 600 ms later the view is gone
            // and playback has resumed.
            touch(x = 10f, holdMs = 1000, wait = 0)
            val round = activity.findViewById<View>(R.id.roundView)
            assertFalse(activity.playerHolder.isPlaying())
            assertTrue(progress < 100)
            run(600)
            assertEquals(View.GONE, round.visibility)
            assertTrue(activity.playerHolder.isPlaying())
        }
    }

    @Test
    fun doubleTapInGlassesModeStepsForward() {
        // With no play mode set, two touches 50 ms apart step forward far enough to reach the end
        // (at least 4000 ms) and stop.
        val p = PlayerHost().open()
        p.touch(wait = 50)
        p.touch()
        p.until { !p.activity.playerHolder.isPlaying() }
        assertTrue(p.progress >= 4000)
    }

    @Test
    fun speedPickerSetsThePlaybackRate() {
        val p = PlayerHost().open()
        p.touch()
        // The speed picker hides the controls while it is open.
        p.click(R.id.player_btn_speed)
        assertFalse(p.activity.ctrlHolder.isShow)
        // Choosing speed 2 closes the picker, brings the controls back and marks the speed button
        // selected.
        p.click(R.id.player_speed_select_2)
        p.run(400)
        assertNull(p.activity.findViewById(R.id.player_speed_select_bg_view))
        assertTrue(p.activity.ctrlHolder.isShow)
        assertTrue(p.activity.findViewById<View>(R.id.player_btn_speed).isSelected)
        val at = p.progress
        p.run(1000)
        // At double rate, 1000 ms of clock gives about 2000 ms of progress, checked as 1800..2200.
        assertTrue("${p.progress - at}", p.progress - at in 1800..2200)
    }

    @Test
    fun gamepadRightStickCyclesTheSpeed() {
        // Registers a gamepad with id 7, so the event built below with device id 7 is seen as
        // coming from it.
        val pad = InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)).addInputDevice(pad)
        UserDefault.lastSpeed = SpeedType.SpeedType2.ordinal
        val p = PlayerHost().open()
        val axes = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_Z, 1f) }
        val t = SystemClock.uptimeMillis()
        // A single-pointer move with the Z axis at +1, on the joystick source from device 7, is a
        // right-stick push.
        val stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(axes),
            0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)
        // The push is consumed and moves the speed from SpeedType2 on to SpeedType05.
        assertTrue(p.activity.dispatchGenericMotionEvent(stick))
        assertEquals(SpeedType.SpeedType05, p.activity.speedType)
        p.run(300)
        p.activity.dispatchGenericMotionEvent(stick)
        // A second push, 300 ms later, moves on to SpeedType075.
        assertEquals(SpeedType.SpeedType075, p.activity.speedType)
        val at = p.progress
        p.run(1000)
        // At that rate, 1000 ms of clock gives about 750 ms of progress, checked as 650..850.
        assertTrue(p.progress - at in 650..850)
    }
}

/*
 * Runs the player in its default VR-glasses mode under an 800×400 dp landscape configuration and
 * controls it without taps on the screen. Fake rotation-vector readings steer a head-up display's
 * pointer onto its buttons, accelerometer readings make nods, and a registered gamepad sends key
 * and joystick events. The helpers keep the last heading and roll in fields, so lookAt corrects
 * the pointer from where the head already is. Results are read from the player holder, the audio
 * service, UserDefault, the window attributes and the engine's deviceMotion array. Several steps
 * pair Thread.sleep with looper idling.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.input.InputManager
import android.media.AudioManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.player.PlayerHost.engine
import com.dordeza.rplayer.player.PlayerHost.idle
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

/** The player in VR glasses (the default 3D mode) on a phone held in landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class HudTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    @After fun close() = PlayerHost.close()

    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * The last heading and roll sent by look, starting at 0.1 to match the gaze test's first
     * reading.
     */
    private var azimuth = 0.1f
    private var roll = 0.1f

    /** The head turned to this heading and roll (radians), as the rotation vector sensor reports it. */
    private fun look(az: Float, r: Float, idle: Boolean = true) {
        azimuth = az; roll = r
        // The four values below are the Hamilton product of a turn by -az about z with a turn by r
        // about y, in the sensor's x, y, z, w order. Here a and b are the half angles.
        val a = -az / 2; val b = r / 2
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(-sin(a) * sin(b), cos(a) * sin(b), cos(b) * sin(a), cos(a) * cos(b))).build())
        // With idle = false, lookAt can send many readings without running the looper.
        if (idle) idle()
    }

    /**
     * The view's visible bounds in root coordinates, used to compare the pointer with its target.
     */
    private fun rect(v: View) = Rect().also { v.getGlobalVisibleRect(it) }

    /** Turns the head in small steps until the HUD's pointer rests on (x, y) of the view, then dwells there. */
    private fun lookAt(player: PlayerActivity, id: Int, x: Float = 0.5f, y: Float = 0.5f) {
        val arrow = player.findViewById<View>(R.id.player_hud_arrows_a)
        // Each of the 20 steps shifts heading and roll by the pixel gap between the arrow's centre
        // and the target point, divided by 1000. The pointer therefore closes in gradually without
        // a known pixels-per-radian scale. x and y place the target point as fractions of the
        // view's size.
        repeat(20) {
            val a = rect(arrow)
            val target = rect(player.findViewById(id))
            look(azimuth + (target.left + target.width() * x - a.exactCenterX()) / 1000f,
                roll + (target.top + target.height() * y - a.exactCenterY()) / 1000f, false)
            // The next frame's layout, without the looper (Robolectric would run the dwell animation to its end).
            player.window.decorView.run { measure(width or (1 shl 30), height or (1 shl 30)); layout(left, top, right, bottom) }
        }
        // 1.6 s of looper time is the dwell on the button under the pointer.
        idle(1600)
    }

    /**
     * The HUD counts as shown when the parent of player_hud_content_a is visible, and as not shown
     * when that view is absent.
     */
    private fun hudShown(player: PlayerActivity) =
        player.findViewById<View>(R.id.player_hud_content_a)?.let { (it.parent as View).visibility == View.VISIBLE } ?: false

    @Test
    fun gazeAtTheCornerOpensTheHudWhereLookingSelects() {
        // The sensor is added before the player opens, so the player can register for it.
        shadowOf(sensors).addSensor(rotation)
        val player = PlayerHost.open()
        look(0.1f, 0.1f)
        // Up and right (the default corner), held for the default 2 s.
        look(0.6f, -0.5f)
        // Polls up to 40 times, each round with 100 ms of wall time and 50 ms of looper time,
        // until the HUD appears after the hold.
        repeat(40) { if (!hudShown(player)) { Thread.sleep(100); idle(50) } }
        idle(100)
        assertEquals(true, hudShown(player))

        lookAt(player, R.id.player_hud_loop)
        assertTrue(player.videoInfo.isLoop)
        // Looped, the clip plays on (also when it had ended just before) until play/pause.
        repeat(2) { Thread.sleep(300); idle() }
        assertTrue(player.playerHolder.isPlaying())
        lookAt(player, R.id.player_hud_play_pause)
        assertFalse(player.playerHolder.isPlaying())
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Aiming 2% down the volume bar is expected to set music to its maximum. Aiming 98% down
        // the light bar is expected to set brightness to 0, both in UserDefault and on the window.
        lookAt(player, R.id.player_hud_volume_view, y = 0.02f)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        lookAt(player, R.id.player_hud_light_view, y = 0.98f)
        assertEquals(0f, UserDefault.brightness)
        assertEquals(0f, player.window.attributes.screenBrightness)
        // Recenter counts down in both eyes before the view is centred.
        lookAt(player, R.id.player_hud_recenter)
        // Right after selection the countdown reads 3. After 4 s of looper time its overlay is
        // gone and the engine's first two motion values are zero.
        assertEquals("3", player.findViewById<TextView>(R.id.textViewA).text)
        idle(4000)
        assertNull(player.findViewById(R.id.viewA))
        assertEquals(listOf(0f, 0f), (engine(player, "deviceMotion") as FloatArray).take(2))
    }

    @Test
    fun nodTwiceTogglesTheHud() {
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val player = PlayerHost.open()
        // A nod seen by the accelerometer: the head tips forward and comes back.
        val nod = { for (x in listOf(0f, 5f, 5f, 5f) + List(10) { 0f }) {
            // One nod is a reading at rest, three with 5 on the x axis and ten more at rest, with
            // 9.8 on z throughout.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(x, 0f, 9.8f)).build())
        } }
        // Two nods half a second apart show the HUD, and after 1.5 s another pair hides it again.
        nod(); Thread.sleep(500); nod()
        idle()
        assertTrue(hudShown(player))
        Thread.sleep(1500)
        nod(); Thread.sleep(500); nod()
        idle()
        assertFalse(hudShown(player))
    }

    @Test
    fun gamepadKeysDriveThePlayer() {
        // Device id 7 appears in every key and motion event below, so they come from this
        // registered gamepad.
        val gamepad = InputDevice.Builder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(gamepad)
        val player = PlayerHost.open()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Each press sends only ACTION_DOWN with the gamepad source, then runs 300 ms of looper
        // time.
        val press = { key: Int ->
            val t = SystemClock.uptimeMillis()
            player.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, key, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD))
            idle(300)
        }
        // X is expected to pause playback and R1 to raise the music volume one step.
        press(KeyEvent.KEYCODE_BUTTON_X)
        assertFalse(player.playerHolder.isPlaying())
        press(KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // 3D off and on again from the menu, then one step darker.
        player.findViewById<View>(R.id.player_btn_3d).performClick()
        idle(500)
        player.findViewById<View>(R.id.playModeMenu_switch).performClick()
        idle()
        player.findViewById<View>(R.id.playModeMenu_switch).performClick()
        idle()
        // L2 is expected to leave brightness at 0.95 in both UserDefault and the window.
        press(KeyEvent.KEYCODE_BUTTON_L2)
        assertEquals(0.95f, UserDefault.brightness, 1e-4f)
        assertEquals(0.95f, player.window.attributes.screenBrightness, 1e-4f)

        // A full-left X axis from the joystick, sent as a generic motion event from device 7, is
        // expected to open the HUD.
        val t = SystemClock.uptimeMillis()
        val stick = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, -1f) }
        player.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
            arrayOf(MotionEvent.PointerProperties()), arrayOf(stick), 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))
        idle()
        assertTrue(hudShown(player))

        // Back on the pad is no player command: it still closes the player.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            player.dispatchKeyEvent(KeyEvent(t, t, action, KeyEvent.KEYCODE_BACK, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD))
        }
        assertTrue(player.isFinishing)
    }
}

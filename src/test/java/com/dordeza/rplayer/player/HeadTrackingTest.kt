/*
 * Switches an open player to 360 mode, feeds it fake rotation-vector readings and multi-touch
 * events, and reads the engine's deviceMotion array. Index 1 follows heading changes and index 3
 * holds the value the pinch and zoom change. Most checks send one more sensor reading first, so
 * the engine has been handed the updated values. A second test checks that the rotation listener
 * registered on opening is unregistered on closing, even when no reading was ever sent.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.player.PlayerHost.engine
import com.dordeza.rplayer.player.PlayerHost.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class HeadTrackingTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    @After fun close() = PlayerHost.close()

    private val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * A shadow rotation sensor. Each test adds it to the sensor service before opening the player.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    /** The phone turned about its vertical axis by a radians, as the rotation vector sensor reports it. */
    private fun turn(a: Float) {
        // The quaternion (0, 0, sin(a/2), cos(a/2)) is a rotation by a about the device's z axis.
        // It is delivered to every listener registered on the shadow sensor service.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(floatArrayOf(0f, 0f, sin(a / 2), cos(a / 2))).build()
        )
    }

    /**
     * Sends one touch event with a finger per x value, all at y = 200 with pointer ids 0 to n-1.
     * It then runs 20 ms of looper time so the event is handled before the next one.
     */
    private fun touch(view: View, action: Int, vararg xs: Float) {
        val t = SystemClock.uptimeMillis()
        val ids = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val at = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f } }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.size, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
        idle(20)
    }

    private fun motion(player: PlayerActivity) = (engine(player, "deviceMotion") as FloatArray).toList()

    @Test
    fun headDragPinchZoomAndRecenterReachTheEngine() {
        shadowOf(sensors).addSensor(rotation)
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_360).performClick()
        idle(500)
        // Only the change between readings counts: turning from 0.2 to 0.5 rad moves index 1 by
        // 0.3, sign unchecked, while index 3 starts at 700.
        turn(0.2f)
        turn(0.5f)
        val head = motion(player)
        assertEquals(0.3f, Math.abs(head[1]), 1e-4f)
        assertEquals(700f, head[3])

        val touchView = player.findViewById<View>(R.id.player_touchView)
        // A one-finger drag from 100 to 170 px must shift index 1 by 70/700. That is the 70 px
        // drag over the 700 in index 3 at the time.
        touch(touchView, MotionEvent.ACTION_DOWN, 100f)
        touch(touchView, MotionEvent.ACTION_MOVE, 140f)
        touch(touchView, MotionEvent.ACTION_MOVE, 170f)
        touch(touchView, MotionEvent.ACTION_UP, 170f)
        turn(0.5f)
        assertEquals(head[1] + 70f / 700f, motion(player)[1], 1e-4f)

        touch(touchView, MotionEvent.ACTION_DOWN, 100f)
        // POINTER_DOWN with 1 in the pointer-index bits adds a second finger at 300 while the
        // first stays at 100.
        touch(touchView, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 300f)
        // The finger spread is 200, then 300 after this move and 340 after the next. Counting from
        // 300, index 3 goes from 700 to about 700 × 340/300 ≈ 793.3, expected as 793.
        touch(touchView, MotionEvent.ACTION_MOVE, 50f, 350f)
        touch(touchView, MotionEvent.ACTION_MOVE, 30f, 370f)
        // The second finger lifts first, then the first, so the pinch ends cleanly.
        touch(touchView, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 350f)
        touch(touchView, MotionEvent.ACTION_UP, 50f)
        turn(0.5f)
        // Spread from 300 to 340 px: the field of view grows by the same 13%.
        assertEquals(793f, motion(player)[3])

        // One zoom-in press takes index 3 from 793 to 1110, about 1.4 times. As before, it shows
        // only after another reading.
        player.findViewById<View>(R.id.player_btn_zoomIn).performClick()
        idle(400)
        turn(0.5f)
        assertEquals(1110f, motion(player)[3])

        // Recenter zeroes the first two motion values without any further reading.
        player.findViewById<View>(R.id.player_btn_recenter).performClick()
        idle(400)
        assertEquals(listOf(0f, 0f), motion(player).take(2))
    }

    @Test
    fun closingBeforeTheFirstReadingStopsTheSensor() {
        shadowOf(sensors).addSensor(rotation)
        // The listener is the player's private rotationSensorManager field, fetched by reflection.
        val tracking = PlayerHost.field(PlayerHost.open(), "rotationSensorManager") as SensorEventListener
        assertTrue(shadowOf(sensors).hasListener(tracking))
        // No reading has been sent, so unregistering must not wait on a first sensor event.
        PlayerHost.close()
        assertFalse(shadowOf(sensors).hasListener(tracking))
    }
}

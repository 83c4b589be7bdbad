/*
 * Turns rotation-vector sensor readings into accumulated angles. start registers the listener, and
 * the first reading only records a baseline. Each later reading adds the wrapped change in roll
 * and azimuth to running totals. It reports that raw change to offsetCall and, unless a recenter
 * is animating, the totals plus user offsets to sensorCall. setOffsetX and setOffsetY shift the
 * output, and recenter animates it back to zero while clearing totals and offsets. initCall and
 * addOffsetCall must be called before start, because both callbacks are lateinit and each reading
 * invokes them.
 */
package com.dordeza.rplayer.player

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.dordeza.rplayer.utils.isEquals

class RotationSensorManager(context: Activity) : SensorEventListener {
    private val HalfPI = Math.PI.toFloat() / 2
    private var sensorManager: SensorManager

    /**
     * Previous roll (X) and azimuth (Y) in radians, the reference for the next difference.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Running totals of wrapped changes since start or the last recenter; finalZ is the latest raw
     * pitch, not a total.
     */
    private var finalX = 0f
    private var finalY = 0f
    private var finalZ = 0f

    /**
     * Added on top of the totals when reporting; setOffsetY stores the negated value, matching Y
     * being reported as -finalY.
     */
    private var userOffsetX = 0f
    private var userOffsetY = 0f

    private var finalOffsetX = 0f
    private var finalOffsetY = 0f

    private var isStart = false
    /**
     * While true, readings still update the totals but are not sent to sensorCall, so they don't
     * compete with the recenter animation.
     */
    private var recenter_flag = false

    private lateinit var sensorCall: (Float, Float, Float, Float, Float) -> Unit
    private lateinit var offsetCall: (Float, Float) -> Unit

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    fun initCall(call: (x: Float, y: Float, z: Float, offsetX: Float, offsetY: Float) -> Unit) {
        sensorCall = call
    }

    fun addOffsetCall(call: (Float, Float) -> Unit) {
        offsetCall = call
    }

    private data class OffsetObj(
        var lastX: Float? = null,
        var lastY: Float? = null,
        var lastZ: Float? = null,
    )


    fun start() {
        /**
         * Clears totals, offsets and the baseline flag so a restart does not continue from the
         * previous session.
         */
        reset()
        //获取旋转矢量传感器
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        sensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_GAME
        )
    }

    fun stop() {
        // Unregisters even before the first reading, when isStart is still false.
        sensorManager.unregisterListener(this)
        isStart = false
    }

    private val PI2 = Math.PI.toFloat() * 2


    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor?.type != Sensor.TYPE_ROTATION_VECTOR) {
            return
        }
        // getOrientation fills azimuth, pitch and roll in radians; roll drives X, azimuth drives Y
        // and pitch passes straight through as Z.
        val rotationMatrix = FloatArray(16)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // An all-zero orientation is dropped without touching the baseline or the totals.
        if (isEquals(orientation[0], 0f) && isEquals(orientation[1], 0f) && isEquals(orientation[2], 0f)) {
            return
        }
        if (!isStart) {
            // The first valid reading after start only sets the baseline, so output starts at zero
            // rather than at the device's absolute heading.
            lastX = orientation[2]
            lastY = orientation[0]
            isStart = true
            return
        }

        finalZ = orientation[1]
        val diffX = getRadianLength(lastX, orientation[2])
        val diffY = getRadianLength(lastY, orientation[0])

        finalOffsetX = diffX
        finalOffsetY = diffY
        // offsetCall receives the per-reading change even while a recenter is running.
        offsetCall(finalOffsetX, finalOffsetY)

        // accumulated with the wrapped difference, so crossing ±PI adds no full turn
        finalX += diffX
        finalY += diffY


        lastX = orientation[2]
        lastY = orientation[0]
        if (recenter_flag) {
            return
        }
        sensorCall(finalX + userOffsetX, -finalY + userOffsetY, finalZ, userOffsetX, userOffsetY)

    }

    // shortest signed angle from oldValue to newValue, wrapped into [-PI, PI)
    private fun getRadianLength(oldValue: Float, newValue: Float): Float {
        // Example: old 3.0 and new -3.0 give -6.0 + PI = -2.858, which stays -2.858 after % 2PI,
        // becomes 3.425 after adding 2PI, stays 3.425 after the second % 2PI, and ends at 0.283
        // after subtracting PI. That is a small forward step instead of -6.0. The second modulo is
        // needed because Kotlin's % keeps the dividend's sign.
        return (((newValue - oldValue + Math.PI) % PI2 + PI2) % PI2 - Math.PI).toFloat()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun setOffsetX(value: Float) {
        // Accumulates, so repeated calls add up until recenter or start clears them.
        userOffsetX += value
    }

    fun setOffsetY(value: Float) {
        userOffsetY -= value
    }

    /**
     * Captures the currently reported X and Y, then animates both to zero over 300 ms; only the X
     * animator calls sensorCall, passing the latest animated Y with it.
     */
    fun recenter() {
        recenter_flag = true
        var tmpX = finalX + userOffsetX
        var tmpY = -finalY + userOffsetY

        val aniy = object {
            var v = 0f
        }
        val yAnim = ObjectAnimator.ofFloat(aniy, "v", tmpY, 0f)
        yAnim.duration = 300
        yAnim.addUpdateListener {
            tmpY = it.animatedValue as Float
        }
        yAnim.start()

        val anix = object {
            var v = 0f
        }
        val xAnim = ObjectAnimator.ofFloat(anix, "v", tmpX, 0f)
        xAnim.duration = 300
        xAnim.addUpdateListener {
            tmpX = it.animatedValue as Float
            sensorCall(tmpX, tmpY, finalZ, userOffsetX, userOffsetY)
        }
        xAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Resumes live output from totals that have been accumulating since they were
                // zeroed below.
                recenter_flag = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

        xAnim.start()

        // Zeroed immediately, so motion during the animation builds new totals from zero instead
        // of from the old position.
        finalX = 0f
        finalY = 0f

        userOffsetX = 0f
        userOffsetY = 0f
    }

    private fun reset() {
        isStart = false
        recenter_flag = false
        lastX = 0f
        lastY = 0f

        finalX = 0f
        finalY = 0f

        userOffsetX = 0f
        userOffsetY = 0f


        finalOffsetX = 0f
        finalOffsetY = 0f
    }


}

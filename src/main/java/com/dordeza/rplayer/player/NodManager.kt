/*
 * Detects repeated head nods from the accelerometer X axis and passes the nod count to
 * onNodDetected. startListening registers for accelerometer events. Each event is low-pass
 * filtered, and detectHeadNod then looks for a rise followed by a fall in the change between
 * consecutive filtered samples. Nods spaced within the min and max intervals add to a count; when
 * the count reaches nodCountThreshold the callback fires and all state resets. When enabled is
 * false, start and stop do nothing.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

class NodManager(
    private val context: Context,
    private val enabled: Boolean,
    private val onNodDetected: (Int) -> Unit
) : SensorEventListener {

    /**
     * Resolved lazily, so a disabled instance never fetches the sensor service.
     */
    private val sensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    private var isListening = false

    // 传感器阈值
    var nodThreshold = 0.8f      // 点头单侧阈值（m/s²）
    var nodCountThreshold = 2    // 需要检测到的点头次数
    var minNodInterval = 300L    // 两次点头之间的最小间隔（ms）
    var maxNodInterval = 1000L   // 两次点头之间的最大间隔（ms）
    var resetTimeout = 1500L     // 重置检测模式的超时时间（ms）
    var smoothingFactor = 0.8f   // 低通滤波系数（值越大平滑效果越强）

    // 状态追踪
    private var isRising = false  // 是否处于上升阶段
    private var peakValue = 0f    // 当前峰值
    private var currentX = 0f     // 当前加速度
    /**
     * Starting at zero makes the first qualifying peak always look longer than maxNodInterval, so
     * it is counted as the first nod of a new series.
     */
    private var lastNodTime = 0L
    private var lastResetTime = System.currentTimeMillis()
    private var nodCount = 0

    // 平滑滤波用变量
    private var lastX = 0f

    fun startListening() {
        if (!enabled) return
        if (!isListening) {
            // When the device has no accelerometer this is null, so nothing is registered and
            // isListening stays false.
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensor?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                isListening = true
                resetDetector()
            }
        }
    }

    fun stopListening() {
        if (!enabled) return
        if (isListening) {
            sensorManager.unregisterListener(this)
            isListening = false
            resetDetector()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                // 应用低通滤波器平滑数据
                val rawX = it.values[0]
                // lastX still holds the previous filtered value here; detectHeadNod compares
                // against it, so it must be updated only after detection.
                currentX = smoothFilter(rawX, lastX)

                detectHeadNod()
                lastX = currentX
            }
        }
    }

    // 低通滤波器实现
    private fun smoothFilter(newValue: Float, oldValue: Float): Float {
        // Example with factor 0.8: old 0 and new 5 give 0*0.8 + 5*0.2 = 1.0.
        return oldValue * smoothingFactor + newValue * (1 - smoothingFactor)
    }

    private fun detectHeadNod() {
        val currentTime = System.currentTimeMillis()

        // 检查是否需要重置（超时未检测到完整动作）
        if (currentTime - lastResetTime > resetTimeout) {
            resetDetector()
            return
        }

        val delta = abs(currentX - lastX)

        if (!isRising) {
            // 检测上升阶段：加速度快速增大
            if (delta > nodThreshold * 0.3f) { // 降低上升阶段的阈值
                isRising = true
                peakValue = delta
            }
        } else {
            // 在上升阶段中
            if (delta > peakValue) {
                // 继续上升，更新峰值
                peakValue = delta
            } else if (delta < peakValue * 0.6f) { // 下降到峰值的60%时判定为下降阶段
                // 确认下降阶段
                if (peakValue >= nodThreshold) {
                    val interval = currentTime - lastNodTime

                    // 检查时间间隔是否合理
                    if (interval >= minNodInterval && interval <= maxNodInterval) {
                        registerNod(currentTime)
                    } else if (interval > maxNodInterval) {
                        // 超过最大间隔，重置从当前点作为新动作的开始
                        resetDetector()
                        registerNod(currentTime)
                    }
                }
                // 无论是否满足阈值，进入下降阶段后重置检测状态
                isRising = false
                peakValue = 0f
            }
        }
    }

    private fun registerNod(currentTime: Long) {
        nodCount++
        lastNodTime = currentTime
        lastResetTime = currentTime // 更新重置时间，延长检测窗口

        // 检查是否达到点头次数阈值
        if (nodCount >= nodCountThreshold) {
            onNodDetected(nodCount)
            resetDetector() // 达到阈值后重置计数
        }
    }

    private fun resetDetector() {
        nodCount = 0
        lastResetTime = System.currentTimeMillis()
        isRising = false
        peakValue = 0f
    }

    // 调整灵敏度（可根据设备和用户需求调用）
    fun setSensitivity(level: SensitivityLevel) {
        when (level) {
            SensitivityLevel.HIGH -> {
                nodThreshold = 0.8f
                minNodInterval = 300L
                maxNodInterval = 1000L
            }
            SensitivityLevel.MEDIUM -> {
                nodThreshold = 0.9f
                minNodInterval = 350L
                maxNodInterval = 1100L
            }
            SensitivityLevel.LOW -> {
                nodThreshold = 1.0f
                minNodInterval = 400L
                maxNodInterval = 1200L
            }
        }
    }

    enum class SensitivityLevel {
        HIGH, MEDIUM, LOW
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun release() {
        // Because it delegates to stopListening, this does nothing when enabled is false.
        stopListening()
    }
}

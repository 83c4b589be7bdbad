/*
 * Tracks the ids of connected gamepad, D-pad and joystick devices and turns their motion and key
 * events into GameCtrlType commands passed to ctrlCall. The InputDeviceListener callbacks rebuild
 * the id list and report Add while any such device is present, or Empty when none remain. Both
 * dispatch methods ignore events from untracked devices. They also share isLock, so after one
 * command, further commands from either method are dropped until the callDelay(250) block clears
 * it.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.isEquals
import com.dordeza.rplayer.utils.log

class GameController(val context: Context, val ctrlCall: (GameCtrlType) -> Unit) :
    InputManager.InputDeviceListener {

    /**
     * Rebuilt from scratch by refreshDevices; holds no duplicates.
     */
    private val deviceIds = mutableListOf<Int>()

    private var isLock = false

    /**
     * Filled at construction, so devices already connected pass deviceCheck before any device
     * callback fires.
     */
    init {
        refreshDevices()
    }

    /**
     * Add is reported whenever at least one controller is present after any device is added, even
     * if the new device is not a controller.
     */
    override fun onInputDeviceAdded(deviceId: Int) {
        refreshDevices()
        if (hasDevices()) {
            log("已连接")
            ctrlCall(GameCtrlType.Add)
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        refreshDevices()
        if (!hasDevices()) {
            log("断开链接")
            ctrlCall(GameCtrlType.Empty)
        }
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        refreshDevices()
        if (hasDevices()) {
            ctrlCall(GameCtrlType.Add)
        } else {
            ctrlCall(GameCtrlType.Empty)
        }
    }

    /**
     * Directions are checked in order: hat, then left stick, then right stick, with x before y in
     * each, and only values matching -1 or 1 through isEquals count. For example, hat x 0 with
     * left stick x -1 gives LtLeft, and the right stick is not read. Every event from a tracked
     * device returns true, even when nothing matched or the lock dropped it.
     */
    fun dispatchGenericMotionEvent(ev: MotionEvent?): Boolean {
        if (ev == null) {
            return false
        }
        if (!deviceCheck(ev.deviceId)) {
            return false
        }
        var cType = GameCtrlType.None
        val hat0x = ev.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hat0y = ev.getAxisValue(MotionEvent.AXIS_HAT_Y)
        if (isEquals(hat0x,-1f)) {
            cType = GameCtrlType.Left
        } else if (isEquals(hat0x,1f)) {
            cType = GameCtrlType.Right
        } else if (isEquals(hat0y,-1f)) {
            cType = GameCtrlType.Top
        } else if (isEquals(hat0y,1f)) {
            cType = GameCtrlType.Bottom
        }
        if (cType == GameCtrlType.None) {
            val left0x = ev.getAxisValue(MotionEvent.AXIS_X)
            val left0y = ev.getAxisValue(MotionEvent.AXIS_Y)
            if (isEquals(left0x,-1f)) {
                cType = GameCtrlType.LtLeft
            } else if (isEquals(left0x,1f)) {
                cType = GameCtrlType.LtRight
            } else if (isEquals(left0y,-1f)) {
                cType = GameCtrlType.LtTop
            } else if (isEquals(left0y,1f)) {
                cType = GameCtrlType.LtBottom
            }
        }
        if (cType == GameCtrlType.None) {
            val right0x = ev.getAxisValue(MotionEvent.AXIS_Z)
            val right0y = ev.getAxisValue(MotionEvent.AXIS_RZ)
            if (isEquals(right0x,-1f)) {
                cType = GameCtrlType.RtLeft
            } else if (isEquals(right0x,1f)) {
                cType = GameCtrlType.RtRight
            } else if (isEquals(right0y,-1f)) {
                cType = GameCtrlType.RtTop
            } else if (isEquals(right0y,1f)) {
                cType = GameCtrlType.RtBottom
            }
        }

        // Throttle example: a command at 0 ms fires and sets isLock, and one at 100 ms is dropped.
        // Commands go through again only after the delayed block resets isLock.
        if (!isLock && cType != GameCtrlType.None) {
            ctrlCall(cType)
            isLock = true
            callDelay(250) {
                isLock = false
            }
        }

        return true
    }

    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) {
            return false
        }
        if (!deviceCheck(event.deviceId)) {
            return false
        }

        // Only ACTION_DOWN triggers commands; held-button repeats are also subject to the lock,
        // and key-up events of mapped buttons are still consumed below.
        if (event.action == KeyEvent.ACTION_DOWN) {
            var cType = GameCtrlType.None
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    cType = GameCtrlType.A
                }
                KeyEvent.KEYCODE_BUTTON_B -> {
                    cType = GameCtrlType.B
                }
                KeyEvent.KEYCODE_BUTTON_X -> {
                    cType = GameCtrlType.X
                }
                KeyEvent.KEYCODE_BUTTON_Y -> {
                    cType = GameCtrlType.Y
                }
                KeyEvent.KEYCODE_BUTTON_L1 -> {
                    cType = GameCtrlType.L1
                }
                KeyEvent.KEYCODE_BUTTON_R1 -> {
                    cType = GameCtrlType.R1
                }
                KeyEvent.KEYCODE_BUTTON_L2 -> {
                    cType = GameCtrlType.L2
                }
                KeyEvent.KEYCODE_BUTTON_R2 -> {
                    cType = GameCtrlType.R2
                }
                else -> {

                }
            }
            if (!isLock && cType != GameCtrlType.None) {
                ctrlCall(cType)
                isLock = true
                callDelay(250) {
                    isLock = false
                }
            }
        }
        // Only the mapped buttons are consumed; Back, the D-pad and other keys keep their default
        // handling.
        return event.keyCode in listOf(
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2
        )
    }

    fun hasDevices(): Boolean {
        return deviceIds.size > 0
    }

    /**
     * A device qualifies when its sources contain all bits of SOURCE_GAMEPAD, SOURCE_DPAD or
     * SOURCE_JOYSTICK. Ids for which getDevice returns null are skipped.
     */
    private fun refreshDevices() {
        deviceIds.clear()
        InputDevice.getDeviceIds().forEach {
            val inputDevice = InputDevice.getDevice(it) ?: return@forEach
            val sources = inputDevice.sources
            if (((sources) and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                ((sources) and InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD ||
                ((sources) and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            ) {
                if (!deviceIds.contains(it)) {
                    deviceIds.add(it)
                }
            }
        }
    }

    /**
     * Events from untracked devices make both dispatch methods return false, so the caller can
     * handle them normally.
     */
    private fun deviceCheck(deviceId: Int): Boolean {
        return deviceIds.contains(deviceId)
    }

}

/*
 * Turns raw touches on a view into player gestures handed to a GestureCall: pinch scale, scroll
 * distance, single and double tap, and long press with a repeating beat. onTouchEvent feeds the
 * scale detector first and passes events to the gesture detector only when no pinch is active. A
 * long press starts a Timer that fires onLongPressBeat at once and then every 500 ms. The beats
 * stop when the finger lifts or the touch is cancelled, and onLongPressEnd is then posted.
 * initCalls must run before the first touch because gestureCall is lateinit.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.view.GestureDetectorCompat
import java.util.Timer
import java.util.TimerTask

class PlayerTouchView(context: Context, attrs: AttributeSet)
    : View(context, attrs), GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private val gestureDetector = GestureDetectorCompat(context, this)
    private val scaleDetector = ScaleGestureDetector(context, this)
    private var timer: Timer? = null
    private lateinit var gestureCall: GestureCall

    fun initCalls(call: GestureCall) {
        gestureCall = call
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        scaleDetector.onTouchEvent(event)
        // While a pinch is active, skipping the gesture detector keeps scrolls and taps from
        // firing alongside scaling.
        if (scaleDetector.isInProgress) {
            return true
        } else {
            gestureDetector.onTouchEvent(event)
        }
        if (event.action == MotionEvent.ACTION_UP ||
            event.action == MotionEvent.ACTION_CANCEL) {

            // A non-null timer means a long press is active, so only then is its end reported.
            if (this.timer != null) {
                this.post {
                    gestureCall.onLongPressEnd()
                }
            }
            this.timer?.cancel()
            this.timer = null
        }
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        gestureCall.onDrop(distanceX, distanceY)
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        gestureCall.onLongPressStart(e.x, e.y)
        this.timer = Timer()
        // TimerTask runs on the Timer's own thread, so each beat is posted back to the view's UI
        // thread.
        val timerTask = object : TimerTask() {
            override fun run() {
                post {
                    gestureCall.onLongPressBeat()
                }
            }
        }
        this.timer?.schedule(timerTask, 0, 500)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    /**
     * Returning true from onDown lets the detector keep tracking the gesture; false would drop the
     * scrolls and long presses that follow.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        gestureCall.onScale(detector.scaleFactor)
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {

    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        gestureCall.onSingleTap()
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        gestureCall.onDoubleTap()
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return true
    }
}

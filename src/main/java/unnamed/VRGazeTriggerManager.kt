/*
 * Shows a circular progress indicator in one screen corner and runs a callback once accumulated
 * head movement stays in that corner's region for waitDuration seconds. Callers feed deltas
 * through updateXY, which recenter zeroes, and set the callback before calling startGazeDetection.
 * startGazeDetection polls checkGazeStatus every 50 ms on the main looper. While the offset is
 * inside the region, the indicator fills from 0 to 1; at the timeout the callback fires once and
 * the indicator hides. Leaving the region re-arms it. With enabled false, start and stop return at
 * once, though the indicator view is still created and added to the container.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import com.dordeza.rplayer.GlobalValues

class VRGazeTriggerManager(
    private val container: RelativeLayout,
    private val corner: GazeOriType,
    private val enabled: Boolean,
    private val waitDuration: Int
) {
    private val handler = Handler(Looper.getMainLooper())
    private val context: Context = container.context

    /**
     * Must be set through setGazeTriggerCallback before the timeout elapses, since reading an
     * unset lateinit property throws.
     */
    private lateinit var callback: () -> Unit

    // view
    private lateinit var progressView: CircularProgressView
    /**
     * In dp; layout() multiplies by display density, so density 2 gives a 100 px indicator and a
     * 160 px margin.
     */
    private val progressSize = 50
    private val progressMargin = 80

    /**
     * In milliseconds, so a waitDuration of 3 gives 3000.
     */
    private var timeout = waitDuration * 1000

    /**
     * Overwritten in init per corner; checkGazeStatus picks the comparison direction. For Right_up
     * the region is currentX < −0.5 and currentY > 0.4.
     */
    private var limitX = -0.5
    private var limitY = 0.4

    private var currentX: Float = 0f
    private var currentY: Float = 0f
    private var gazeStartTime = 0L
    private var isGazing = false
    private var isTriggered = false

    init {
        when (corner) {
            GazeOriType.Right_up -> {
                limitX = -0.5
                limitY = 0.4
            }

            GazeOriType.Right_Down -> {
                limitX = 0.5
                limitY = 0.4
            }

            GazeOriType.Left_Up -> {
                limitX = -0.5
                limitY = -0.4
            }

            GazeOriType.Left_Down -> {
                limitX = 0.5
                limitY = -0.4
            }
        }
        createProgressView()
    }


    private fun createProgressView() {
        progressView = CircularProgressView(context)
        container.addView(progressView)
        progressView.visibility = View.GONE // 初始隐藏

        layout()
    }

    /**
     * Places the indicator from the edges held in GlobalValues: Right_* corners use glEdge_left
     * and Left_* corners use glEdge_right. showProgressView calls this again, so each showing uses
     * the edge values current at that time.
     */
    fun layout() {
        val density = context.resources.displayMetrics.density
        val sizePx = (progressSize * density).toInt()
        val marginPx = (progressMargin * density).toInt()
        val params = RelativeLayout.LayoutParams(sizePx, sizePx)
        when (corner) {
            GazeOriType.Right_up -> {
                params.setMargins(
                    (GlobalValues.glEdge_left.right - sizePx - marginPx).toInt(),
                    GlobalValues.glEdge_left.top.toInt() + marginPx,
                    marginPx,
                    marginPx
                )
            }

            GazeOriType.Right_Down -> {
                params.setMargins(
                    (GlobalValues.glEdge_left.right - sizePx - marginPx).toInt(),
                    (GlobalValues.glEdge_left.bottom - sizePx - marginPx).toInt(),
                    marginPx,
                    marginPx
                )
            }

            GazeOriType.Left_Up -> {
                params.setMargins(
                    GlobalValues.glEdge_right.left.toInt() + marginPx,
                    GlobalValues.glEdge_right.top.toInt() + marginPx,
                    marginPx,
                    marginPx
                )
            }

            GazeOriType.Left_Down -> {
                params.setMargins(
                    GlobalValues.glEdge_right.left.toInt() + marginPx,
                    (GlobalValues.glEdge_right.bottom - sizePx - marginPx).toInt(),
                    marginPx,
                    marginPx
                )
            }
        }
        progressView.layoutParams = params
    }

    fun recenter() {
        currentX = 0f
        currentY = 0f
    }

    fun updateXY(x: Float, y: Float) {
        // Deltas add up without clamping until recenter zeroes both.
        currentX += x
        currentY += y
    }

    fun setGazeTriggerCallback(callback: () -> Unit) {
        this.callback = callback
    }

    fun startGazeDetection() {
        if (!enabled) return
        // Removes any queued poll first, so repeated starts never run two polling loops at once.
        stopGazeDetection()
        handler.post(gazeCheckRunnable)
    }

    fun stopGazeDetection() {
        if (!enabled) return
        handler.removeCallbacks(gazeCheckRunnable)
        resetGazeState()
        hideProgressView()
    }


    /**
     * Reposts itself after every check until removeCallbacks in stopGazeDetection ends the loop.
     */
    private val gazeCheckRunnable = object : Runnable {
        override fun run() {
            checkGazeStatus()
            handler.postDelayed(this, 50)
        }
    }

    private fun checkGazeStatus() {
        val insideArea = when (corner) {
            GazeOriType.Right_up -> currentX < limitX && currentY > limitY
            GazeOriType.Right_Down -> currentX > limitX && currentY > limitY
            GazeOriType.Left_Up -> currentX < limitX && currentY < limitY
            GazeOriType.Left_Down -> currentX > limitX && currentY < limitY
        }

        // isGazing is true while time is counting. isTriggered latches after firing, so staying in
        // the region does not fire again; it clears only when the offset leaves.
        if (insideArea) {
            if (!isGazing && !isTriggered) {
                gazeStartTime = System.currentTimeMillis()
                isGazing = true
                showProgressView()
            }

            if (isGazing && !isTriggered) {
                val elapsed = System.currentTimeMillis() - gazeStartTime
                // With a 3000 ms timeout, 1500 ms elapsed gives 0.5; min keeps the value at 1 once
                // time runs past the timeout.
                val progressValue = Math.min(1.0f, elapsed.toFloat() / timeout)
                progressView.progress = progressValue

                if (elapsed >= timeout) {
                    isTriggered = true
                    callback.invoke()
                    // Clears only isGazing; isTriggered stays true, so nothing restarts until the
                    // offset leaves the region.
                    resetGazeState()
                    hideProgressView()
                }
            }
        } else {
            if (isGazing || isTriggered) {
                resetGazeState()
                hideProgressView()
                isTriggered = false
            }
        }
    }

    private fun resetGazeState() {
        isGazing = false
    }

    private fun showProgressView() {
        progressView.reset()
        progressView.show()
        layout()
    }

    private fun hideProgressView() {
        progressView.hide()
    }

    /**
     * Stops polling and hides the indicator; the view stays in the container.
     */
    fun release() {
        stopGazeDetection()
    }
}

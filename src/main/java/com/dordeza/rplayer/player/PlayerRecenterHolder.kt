/*
 * Shows a four-second countdown overlay on the parent, with two markers centered on the GL left
 * and right edge points and a seconds label on each. start inflates and attaches the layout only
 * when no overlay is showing. When the timer finishes it removes the overlay, clears rootView and
 * then calls doneCall, so the next start inflates afresh.
 */
package com.dordeza.rplayer.player

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.GLFrameData
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf

class PlayerRecenterHolder(
    val parent: ViewGroup,
    val doneCall: () -> Unit,
) {
    /**
     * Null whenever no overlay is attached; the lateinit views below are set only when it is
     * created.
     */
    private var rootView: ViewGroup? = null
    private lateinit var viewA: View
    private lateinit var viewB: View
    private lateinit var labelA: TextView
    private lateinit var labelB: TextView

    fun start() {
        if (rootView == null) {
            rootView = LayoutInflater.from(parent.context)
                .inflate(R.layout.player_recenter, parent, false) as RelativeLayout
            parent.addView(rootView)
            rootView?.apply {
                viewA = findViewById(R.id.viewA)
                viewB = findViewById(R.id.viewB)
                labelA = findViewById(R.id.textViewA)
                labelB = findViewById(R.id.textViewB)
                updateViewToGLCenter(viewA, GlobalValues.glEdge_left)
                updateViewToGLCenter(viewB, GlobalValues.glEdge_right)
            }
        }

        object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds by integer division, so 2950 ms left shows 2.
                val t = ((millisUntilFinished / 1000)).toString()
                labelA.text = t
                labelB.text = t
            }

            override fun onFinish() {
                rootView?.removeSelf()
                rootView = null
                doneCall()
            }
        }.start()
    }

    private fun updateViewToGLCenter(view: View, glPoint: GLFrameData) {
        view.post {
            val params = view.layoutParams as RelativeLayout.LayoutParams
            // Posted so the view is measured first; centerX 500 and width 40 give leftMargin 480,
            // which puts the view's center on the point.
            params.leftMargin = glPoint.centerX.toInt() - view.width / 2
            params.topMargin = glPoint.centerY.toInt() - view.height / 2
            view.layoutParams = params
            view.requestLayout()
        }
    }
}

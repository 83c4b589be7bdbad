/*
 * Draws a thin ring with a filled 80-degree wedge that points in the direction set by radian; each
 * change to radian redraws the view.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.dp2pxf
import com.dordeza.rplayer.utils.resColor

class PlayerRecenterView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private val fanPaint: Paint = Paint()
    private val linePaint: Paint = Paint()
    var radian = 0.0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        fanPaint.style = Paint.Style.FILL
        fanPaint.isAntiAlias = true

        linePaint.style = Paint.Style.STROKE
        linePaint.isAntiAlias = true
        linePaint.strokeWidth = dp2pxf(1.5)

        val color = resColor(R.color.gray_0)
        fanPaint.color = color
        linePaint.color = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Both axes use width, so the ring is centered only in a square view.
        val center = width / 2.0f
        canvas.drawCircle(center, center, center - dp2px(6.0f), linePaint)

        val d = dp2px(9.0f)
        // Android arcs start at 3 o'clock and run clockwise, so subtracting 90 makes radian 0
        // point up; radian 0 gives a start of -130 and a sweep to -50.
        canvas.drawArc(RectF(d, d, width - d, height - d), (Math.toDegrees(radian.toDouble()).toFloat() - 90) - 40, 80.0f, true, fanPaint);
    }

}

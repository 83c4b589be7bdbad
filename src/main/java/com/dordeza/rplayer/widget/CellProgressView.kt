/*
 * Draws a circular progress indicator: a gray_2 disc, then a gray_3 disc inset by 1dp on top of
 * it, which leaves a thin ring. Over that goes a gray_2 pie wedge that starts at the top and is
 * sized by progress. Setting progress invalidates the view, so the next draw shows the new value.
 */
package com.dordeza.rplayer.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.resColor

class CellProgressView(context: Context, attrs: AttributeSet): View(context, attrs) {

    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val paint1: Paint = Paint()
    private val paint2: Paint = Paint()
    private val paint3: Paint = Paint()

    init {
        paint1.style = Paint.Style.FILL
        paint1.isAntiAlias = true
        paint1.color = resColor(R.color.gray_2)

        paint2.style = Paint.Style.FILL
        paint2.isAntiAlias = true
        paint2.color = resColor(R.color.gray_3)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val x = width / 2f
        val radius = x

        val strokeWidth = 1f.dp2px()
        canvas.drawCircle(x, x, radius, paint1)
        canvas.drawCircle(x, x, radius - strokeWidth, paint2)

        val oval = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // progress is a fraction of a full turn, drawn clockwise from -90° (the top). For example,
        // 0.25 gives 0.25·2π rad = 90°, a quarter wedge. The sweep is not clamped.
        canvas.drawArc(oval, -90f, Math.toDegrees(progress * Math.PI * 2).toFloat(), true, paint1)
    }

}

/*
 * Draws the indicator as three layers on every invalidate: a translucent dark backdrop, a solid
 * gray_0 disc that scales with progress, and, once progress is positive, a stroked arc that sweeps
 * clockwise from the top.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.dp2pxf
import com.dordeza.rplayer.utils.resColor

import kotlin.math.min

/**
 * 圆形进度指示，实心圆和外圈弧随 progress 增长
 */
class PlayerHudArrowsView(context: Context, attrs: AttributeSet):View(context, attrs) {
    /**
     * Drawing assumes 0..1; each assignment triggers a redraw.
     */
    var progress:Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val linePaint = Paint()
    private val fanPaint = Paint()
    private val frontColor = resColor(R.color.gray_0)

    init {
        fanPaint.style = Paint.Style.FILL
        fanPaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
        linePaint.isAntiAlias = true
        linePaint.strokeWidth = dp2pxf(2)
        linePaint.color = frontColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing before the view has been laid out.
        if(width==0 || height==0) return

        // width/2 serves as both x and y, so the view is drawn as if square.
        val center = (width/2).toFloat()
        // While progress is 0, the backdrop is only a small 6dp dot behind the 3dp disc; it
        // becomes the full circle as soon as progress turns positive.
        val backRadius = if(progress>0f) width/2 else dp2px(6f)
        fanPaint.color = Color.argb(80, 0, 0, 0)
        canvas.drawCircle(center, center, backRadius.toFloat(), fanPaint)

        // Grows from 3dp at progress 0 to width/2 minus 2dp at progress 1, e.g. width 60dp gives
        // 28dp.
        val fillRadius = dp2px(3f) + (width/2 - dp2px(5f)) * progress
        fanPaint.color = frontColor
        canvas.drawCircle(center, center, fillRadius, fanPaint)

        // The ring completes early, at progress of about 0.87; progress 0.5 sweeps 207 degrees.
        val sweepFraction = min(1.15f * progress, 1f)
        if(progress>0) {
            val borderWidth = dp2pxf(2)
            // Inset by the 2dp stroke width so the stroke stays inside the bounds; 270 degrees is
            // twelve o'clock on Canvas.
            canvas.drawArc(
                RectF(
                    borderWidth, borderWidth, width.toFloat() - borderWidth,
                    height.toFloat() - borderWidth
                ), 270f, 360 * sweepFraction, false, linePaint
            )
        }
    }
}

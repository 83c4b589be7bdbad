/*
 * An ImageView with rounded corners and an outline whose radius, stroke width and colour are set
 * from code rather than XML attributes. Each draw fills the whole bounds, corners included, with a
 * background colour, then clips to the rounded path, lets the image draw and strokes the same
 * rounded rectangle on top. Each setter stores its value and invalidates so the view redraws.
 */
package com.dordeza.rplayer.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.resColor

class RoundImageViewForCode(context: Context,attrs: AttributeSet) : androidx.appcompat.widget.AppCompatImageView(context, attrs) {

    private val mPath = Path()
    private val mRectF = RectF()
    private var mCorner = dp2px(6f)
    private var strokeWidth = dp2px(2f)
    private var strokeColor = resColor(R.color.gray_0)
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        mPaint.style = Paint.Style.STROKE
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = resColor(R.color.dark_bg_0)
    }

    fun setCorner(value: Float) {
        mCorner = value
        invalidate()
    }

    fun setStrokeWidth(value: Float) {
        // The stroke is centred on the bounds edge and drawn inside the clip, so only its inner
        // half shows. Doubling makes the visible width match the value: setStrokeWidth(2f) paints
        // 4 and shows 2.
        strokeWidth = value * 2
        invalidate()
    }

    fun setStrokeColor(value: Int) {
        strokeColor = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        mPath.reset()
        mRectF.set(0f,0f, width.toFloat(), height.toFloat())
        canvas.drawRect(mRectF, bgPaint)
        mPath.addRoundRect(
            mRectF,
            mCorner,
            mCorner,
            Path.Direction.CW
        )
        canvas.clipPath(mPath)
        super.onDraw(canvas)

        mPaint.strokeWidth = strokeWidth
        mPaint.color = strokeColor
        canvas.drawRoundRect(mRectF, mCorner, mCorner, mPaint)
    }
}

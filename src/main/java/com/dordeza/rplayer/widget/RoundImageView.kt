/*
 * An ImageView that clips its content to a rounded rectangle covering the whole view. The corner
 * radius comes from the radius attribute of the RoundImageView styleable, defaults to 6dp and is
 * fixed after construction. onDraw rebuilds the path on every draw, so the clip follows size
 * changes.
 */
package com.dordeza.rplayer.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.dp2px

class RoundImageView(context: Context,attrs: AttributeSet) : androidx.appcompat.widget.AppCompatImageView(context, attrs) {

    private val mPath = Path()
    private val mRectF = RectF()
    private var mCorner = 0f

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView)
        mCorner = array.getDimension(R.styleable.RoundImageView_radius, dp2px(6f))
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        mPath.reset()
        mRectF.set(0f,0f, width.toFloat(), height.toFloat())
        mPath.addRoundRect(
            mRectF,
            mCorner,
            mCorner,
            Path.Direction.CW
        )
        canvas.clipPath(mPath)
        super.onDraw(canvas)
    }
}

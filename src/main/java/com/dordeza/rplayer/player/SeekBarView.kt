/*
 * Draws a horizontal seek track with a played portion, an optional highlighted loop range and a
 * round thumb, and turns touches into progress values from 0 to max. Drawing and touch use the
 * same mapping. The track is inset by half the thumb width on each side, so progress maps linearly
 * onto the span that the thumb's center can reach. Each touch updates progress and passes Start,
 * Change or End to the registered callback, together with the position.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.dp2px

class SeekBarView : View {
    private var eventCall : ((eventType : SeekBarType , pos : Long) -> Unit)? = null
    private var lineColor = 0
    private var lineBgColor = 0
    private var lineLoopColor = 0
    private var ballColor = 0
    private val paint = Paint()
    private var lineHeight = 4f.dp2px()
    private val ballSize = lineHeight * 3
    var max: Int = 100
        set(value) {
            // Kept at least 1 because drawing and touch handling divide by it.
            field = Math.max(value, 1)
            this.invalidate()
        }

    private var isLoop = false
    private var loopStart = 0L
    private var loopEnd = 0L

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        paint.style = Paint.Style.FILL
        updateColor()
    }

    private fun updateColor(){
        lineColor = getColor(R.color.gray_1)
        lineBgColor = getColor(R.color.gray_2)
        lineLoopColor = getColor(R.color.blue)
        ballColor = if (isEnabled) {
            getColor(R.color.gray_0)
        }else{
            getColor(R.color.gray_2)
        }
    }

    private fun getColor(res : Int) : Int{
        return resources.getColor(res , null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // spaceR equals ballSize, so the thumb stays inside the view. Example: width 300 and
        // lineHeight 12 give a track from 18 to 282; progress 50 of 100 puts progressRight at 264
        // * 0.5 + 18 = 150.
        val spaceR = lineHeight * 3
        val allWidth = width - spaceR
        val sidePadding = spaceR / 2
        val lineY = height / 2 - lineHeight/2
        val lineRight = width - spaceR + sidePadding
        val lineBottom = lineY + lineHeight

        val progressRight = (width - (spaceR)) * (progress.toFloat() / max) + sidePadding

        //当前进度的背景
        paint.color = lineBgColor
        canvas.drawRoundRect(sidePadding , lineY, lineRight, lineBottom, lineHeight/2, lineHeight/2, paint)
        //当前进度
        paint.color = lineColor
        // The played part reuses the full rounded bar clipped at the thumb center, so its left end
        // keeps the rounded cap.
        var count = canvas.save()
        canvas.clipRect(0, 0, progressRight.toInt(), height)
        canvas.drawRoundRect(sidePadding , lineY, lineRight, lineBottom, lineHeight/2, lineHeight/2, paint)
        canvas.restoreToCount(count)
        //loop的进度
        if (isLoop) {
            paint.color = lineLoopColor
            // Loop bounds use the same mapping as progress and clip a third copy of the bar.
            val loopStart = loopStart / max.toFloat() *  allWidth + sidePadding
            val loopEnd = loopEnd / max.toFloat() * allWidth +  sidePadding
            count = canvas.save()
            canvas.clipRect(loopStart, 0f, loopEnd, height.toFloat())
            canvas.drawRoundRect(sidePadding, lineY, lineRight, lineBottom, lineHeight/2, lineHeight/2, paint)
            canvas.restoreToCount(count)
        }
        //小球
        paint.color = ballColor
        canvas.drawCircle(progressRight, height / 2.0f, sidePadding, paint)
    }

    var progress: Long = 0L
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Always returns true so the view keeps receiving the gesture; when disabled, the touch is
     * consumed with no progress change and no callback.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(!isEnabled){
            return true
        }
        event?.apply {
            val newProgressX = x
            when(action){
                MotionEvent.ACTION_DOWN -> {
                    updateProgress(newProgressX)
                    eventCall?.invoke(SeekBarType.Start , progress)
                }
                MotionEvent.ACTION_MOVE -> {
                    updateProgress(newProgressX)
                    eventCall?.invoke(SeekBarType.Change , progress)
                }
                MotionEvent.ACTION_UP , MotionEvent.ACTION_CANCEL -> {
                    // End reports the last position set by down or move; the coordinate of the up
                    // event itself is not applied.
                    eventCall?.invoke(SeekBarType.End , progress)
                }
            }
        }
        return true
    }

    private fun updateProgress(progressX : Float){
        // Inverse of the onDraw mapping, clamped to 0..max: with the example above, x = 150 gives
        // (150 - 18) / 264 * 100 = 50.
        progress = Math.max(Math.min((((progressX - ballSize/2) / (width - ballSize)) * max).toInt(), max).toLong() , 0L)
    }

    fun setEventCall(call : (eventType : SeekBarType , pos : Long) -> Unit){
        this.eventCall = call
    }

    fun setLoop(isLoop : Boolean , start : Long , end : Long){
        this.isLoop = isLoop
        // Start and end are clamped against max as it is at this call; a later change to max does
        // not clamp them again.
        this.loopStart = Math.max(start, 0L)
        this.loopEnd = Math.min(end, max.toLong())
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Colors are recomputed because the thumb uses a different color when disabled.
        updateColor()
        invalidate()
    }
}

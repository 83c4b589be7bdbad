/*
 * Draws a circular loading indicator: a translucent dark disc, a white arc that sweeps clockwise
 * from the top, and a three-by-two grid of rounded white squares drawn on top. Geometry is
 * computed in onSizeChanged and cached in fields that onDraw reads, so a draw before the first
 * layout uses zero sizes. The progress setter clamps to 0..1 and invalidates, and every layer
 * derives its alpha from that one value, so the disc, arc and squares fade in as progress grows.
 * show and hide toggle visibility, and hide also resets progress.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class CircularProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val circlePaint = Paint().apply {
        color = Color.parseColor("#333333")
        alpha = 178
        isAntiAlias = true
    }

    private val progressPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
        // Replaced with 2dp in onSizeChanged.
        strokeWidth = 0f
    }

    private val squarePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private val bounds = RectF()
    private var squareMatrixBounds = RectF()
    
    // 方块矩阵的参数
    private var squareSize = 0f // 每个小方块大小
    private var horizontalSpacing = 0f // 横向间距
    private var verticalSpacing = 0f // 纵向间距
    private var squareCornerRadius = 0f // 方块圆角半径

    /**
     * 设置加载进度(0.0 到 1.0)
     */
    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        progressPaint.strokeWidth = dpToPx(2f)

        centerX = w / 2f
        centerY = h / 2f
        // The radius uses the shorter side, so the disc fits a non-square view.
        radius = min(w, h) / 2f

        // An inset of 2dp plus half the stroke keeps the whole arc stroke inside the disc; at
        // density 2 the stroke is 4px and the inset is 6px.
        val padding = dpToPx(2f) + progressPaint.strokeWidth / 2

        bounds.set(centerX - (radius - padding), centerY - (radius - padding), centerX + (radius - padding), centerY + (radius - padding))
        
        // 计算方块矩阵的参数
        calculateSquareMatrixParameters(w, h)
    }
    
    /**
     * 计算方块矩阵的参数
     */
    private fun calculateSquareMatrixParameters(width: Int, height: Int) {
        val baseSize = dpToPx(7f)
        val baseSpacing = dpToPx(2f)
        
        squareSize = baseSize
        horizontalSpacing = baseSpacing
        verticalSpacing = baseSpacing
        squareCornerRadius = dpToPx(1.2f)

        // 计算矩阵总体大小
        val totalWidth = 3 * squareSize + 4 * horizontalSpacing
        // Spacing is counted on both outer sides as well as between squares, so at density 2 the
        // grid box is 3*14+4*4 = 58px wide by 2*14+3*4 = 40px high.
        val totalHeight = 2 * squareSize + 3 * verticalSpacing
        
        // 居中放置
        val startX = centerX - totalWidth / 2
        val startY = centerY - totalHeight / 2

        squareMatrixBounds.set(startX, startY, startX + totalWidth, startY + totalHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawBackgroundCircle(canvas)
        drawProgressArc(canvas)
        drawSquareMatrix(canvas)
    }

    private fun drawProgressArc(canvas: Canvas) {
        if (progress <= 0f) return

        // 根据进度调整透明度 (从0.5到1.0)
        progressPaint.alpha = (255 * (0.5f + 0.5f * progress)).toInt()

        val sweepAngle = progress * 360f
        canvas.drawArc(bounds, -90f, sweepAngle, false, progressPaint)

        // 恢复原始透明度
        progressPaint.alpha = 255
    }

    private fun drawBackgroundCircle(canvas: Canvas) {
        // 根据进度调整透明度 - 0.3以下逐渐显示
        val alpha = if (progress < 0.3f) {
            (178 * (progress / 0.3f)).toInt()
        } else {
            178
        }
        circlePaint.alpha = alpha
        canvas.drawCircle(centerX, centerY, radius, circlePaint)
        // 恢复原始透明度，防止影响其他绘制
        circlePaint.alpha = 178
    }
    
    private fun drawSquareMatrix(canvas: Canvas) {
        // Skips the outer spacing that calculateSquareMatrixParameters added on each side of the
        // grid box.
        val startX = squareMatrixBounds.left + horizontalSpacing
        val startY = squareMatrixBounds.top + verticalSpacing

        // 绘制方块（从左到右，从上到下）
        for (i in 0 until 6) {
            // Indexes 0-2 fill the top row and 3-5 the bottom row, left to right.
            val row = i / 3
            val col = i % 3
            
            val left = startX + col * (horizontalSpacing + squareSize)
            val top = startY + row * (verticalSpacing + squareSize)
            val right = left + squareSize
            val bottom = top + squareSize
            
            // 计算当前方块的透明度
            val alpha = calculateSquareAlpha(i)
            // Fully transparent squares are skipped rather than drawn.
            if (alpha != 0) {
                squarePaint.alpha = alpha
                canvas.drawRoundRect(left, top, right, bottom, squareCornerRadius, squareCornerRadius, squarePaint)
            }
        }
        
        // 恢复原始透明度
        squarePaint.alpha = 255
    }
    
    /**
     * 计算每个方块的透明度
     * @param squareIndex 方块索引（0-5）
     * @return 透明度值（0-255）
     */
    private fun calculateSquareAlpha(squareIndex: Int): Int {
        // 如果总体进度已经>=0.8，所有方块都显示最大透明度
        if (progress >= 0.8f) {
            // At 0.8 every square jumps to full alpha; index 5 at progress 0.79 is still only
            // about 90.
            return 255
        }
        
        // 当前方块的开始进度
        val startProgress = squareIndex / 6f
        
        // 过渡区间的大小
        val transitionSize = 0.15f
        
        // Each square fades over a window of 0.15 on either side of index/6, clipped to 0..1; for
        // index 3 that is 0.35..0.65, so progress 0.5 gives ratio 0.5 and alpha 127.
        val fadeStart = (startProgress - transitionSize).coerceIn(0f, 1f)
        val fadeEnd = (startProgress + transitionSize).coerceIn(0f, 1f)
        
        return when {
            // For index 0 the window is 0..0.15, so at progress 0 the ratio is 0 and the square is
            // not drawn.
            progress < fadeStart -> 0 // 完全不显示
            progress >= fadeEnd -> 255 // 完全显示
            else -> {
                // 在过渡区间内，线性插值
                val ratio = (progress - fadeStart) / (fadeEnd - fadeStart)
                (255 * ratio).toInt()
            }
        }
    }

    /**
     * 将dp转换为px
     */
    private fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * 显示加载控件
     */
    fun show() {
        visibility = View.VISIBLE
    }

    /**
     * 隐藏加载控件
     */
    fun hide() {
        visibility = View.GONE
        progress = 0f
        invalidate()
    }

    /**
     * 重置加载进度
     */
    fun reset() {
        progress = 0f
        invalidate()
    }
}

/*
 * Draws a text string as up to four lines over a rounded background box centred in a bitmap, then
 * copies the bitmap's pixels into a direct byte buffer. The bitmap, its canvas and pixelBuffer are
 * created once in init, sized from textureWidth and textureHeight at that moment. Later changes to
 * those two properties move the layout maths but do not resize the bitmap or the buffer. Each
 * updateText call clears the canvas, lays out and draws the text, and copies the pixels into the
 * buffer. Size and colour properties are copied onto the paints at every render, so a new value
 * shows on the next updateText.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.graphics.createBitmap
import java.nio.ByteBuffer
import kotlin.math.ceil

class CoreTextImageManager {
    var textSize: Float = DEFAULT_TEXT_SIZE
    var textColor: Int = DEFAULT_TEXT_COLOR
    var backgroundColor: Int = DEFAULT_BACKGROUND_COLOR

    var textureWidth: Int = DEFAULT_TEXTURE_WIDTH
    var textureHeight: Int = DEFAULT_TEXTURE_HEIGHT

    var padding: Float = DEFAULT_PADDING
    var textAlignment: TextAlignment = TextAlignment.CENTER

    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    /**
     * Filled by uploadTexture at 4 bytes per pixel, matching ARGB_8888; it is left rewound to
     * position 0 for whoever reads it next.
     */
    lateinit var pixelBuffer: ByteBuffer

    var lineSpacing: Float = DEFAULT_LINE_SPACING

    private var textPaint = TextPaint()
    private var backgroundPaint = Paint()

    /**
     * Runs in declaration order, so the paints and the bitmap take the property values current at
     * construction.
     */
    init {
        setupDefaultValues()
        setupPixelBuffer()
    }

    private fun setupDefaultValues() {
        textPaint.apply {
            textSize = this@CoreTextImageManager.textSize
            color = textColor
            isAntiAlias = true
        }

        backgroundPaint.apply {
            color = backgroundColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }

    private fun setupPixelBuffer() {
        bitmap = createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)

        // With the default texture size this is 900 × 198 × 4 = 712,800 bytes.
        val bufferSize = textureWidth * textureHeight * 4
        pixelBuffer = ByteBuffer.allocateDirect(bufferSize)
    }

    fun releaseTexture() {
        clearPixelBufferInternal()
    }

    /**
     * copyPixelsToBuffer writes from the buffer's current position, so the first rewind starts the
     * copy at 0. The second rewind resets the position the copy advanced.
     */
    private fun uploadTexture(): Boolean {
        bitmap ?: return false

        bitmap?.let {
            pixelBuffer.rewind()
            it.copyPixelsToBuffer(pixelBuffer)
            pixelBuffer.rewind()
        }

        return true
    }

    /**
     * The internal steps' Boolean results are ignored; any exception from drawing or copying is
     * rethrown as a RuntimeException that keeps the original as its cause.
     */
    fun updateText(text: String) {
        try {
            renderTextToBufferInternal(text)
            uploadTexture()
        } catch (e: Exception) {
            throw RuntimeException("Failed to render text: ${e.message}", e)
        }
    }

    /**
     * Releases nothing: it only wipes the bitmap to transparent. The buffer keeps its last copied
     * pixels until the next upload.
     */
    private fun clearPixelBufferInternal(): Boolean {
        if (bitmap == null || canvas == null) return false
        bitmap?.eraseColor(Color.TRANSPARENT)
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        return true
    }

    private fun renderTextToBufferInternal(text: String): Boolean {
        if (bitmap == null || canvas == null) return false

        val width = textureWidth.toFloat()
        val height = textureHeight.toFloat()

        // Wipes the previous frame, so old text cannot show through the translucent background
        // box.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        textPaint.textSize = textSize
        textPaint.color = textColor
        backgroundPaint.color = backgroundColor

        // Matches the four-line cap in getActualTextWidth, so measuring never looks past the drawn
        // lines.
        val maxLines = 4

        // Laid out at the widest text the box can hold (the area inside padding less 16 px on each
        // side), this measures the width of each line; lines break at newlines and where a line is
        // too long for the box. At most 4 lines are laid out.
        val measureLayoutBuilder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, (width - 2 * padding - 2 * 16f).toInt())
        measureLayoutBuilder.setAlignment(Layout.Alignment.ALIGN_NORMAL)
        measureLayoutBuilder.setLineSpacing(lineSpacing, 1.0f)
        measureLayoutBuilder.setIncludePad(false)
        measureLayoutBuilder.setMaxLines(maxLines)
        measureLayoutBuilder.setEllipsize(null)
        val measureLayout = measureLayoutBuilder.build()

        val actualTextWidth = getActualTextWidth(measureLayout)
        val actualTextHeight = measureLayout.height.toFloat()

        val maxAvailableWidth = width - 2 * padding
        val maxAvailableHeight = height - 2 * padding

        val backgroundPadding = 16f
        // The box adds 16 px left and right and 10 px top and bottom around the text, capped to
        // the padded area, so long text cannot push the box past the padding.
        val backgroundWidth = (actualTextWidth + 2 * backgroundPadding).coerceAtMost(maxAvailableWidth)
        val backgroundHeight = (actualTextHeight + 2 * 10f).coerceAtMost(maxAvailableHeight)

        // Worked case with the defaults: the available area is 860 × 158. Text measuring 300 × 30
        // gives a 332 × 50 box, with left = 20 + (860 − 332) / 2 = 284 and top = 20 + (158 − 50) /
        // 2 = 74.
        val left = padding + (maxAvailableWidth - backgroundWidth) / 2
        val top = padding + (maxAvailableHeight - backgroundHeight) / 2
        val right = left + backgroundWidth
        val bottom = top + backgroundHeight

        val rect = RectF(left, top, right, bottom)
        canvas?.drawRoundRect(rect, 8f, 8f, backgroundPaint)

        // When the box width is not capped, backgroundWidth − actualTextWidth is 32, so all three
        // cases give left + 16. They differ only when the cap shrank the box.
        val textX = when (textAlignment) {
            TextAlignment.LEFT -> left + backgroundPadding
            TextAlignment.CENTER -> left + (backgroundWidth - actualTextWidth) / 2
            TextAlignment.RIGHT -> right - backgroundPadding - actualTextWidth
        }
        // Offset by the same 10 px added above the text in backgroundHeight.
        val textY = top + 10f

        // Rounding up keeps the whole measured text on its lines. The floor of 1 keeps the width
        // positive for empty text.
        val layoutWidth = ceil(actualTextWidth).toInt().coerceAtLeast(1)
        val layoutBuilder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, layoutWidth)
        // The layout is only as wide as the widest measured line, so this alignment places shorter
        // lines relative to that widest line.
        layoutBuilder.setAlignment(
            when (textAlignment) {
                TextAlignment.LEFT -> Layout.Alignment.ALIGN_NORMAL
                TextAlignment.CENTER -> Layout.Alignment.ALIGN_CENTER
                TextAlignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            }
        )
        layoutBuilder.setLineSpacing(lineSpacing, 1.0f)
        layoutBuilder.setIncludePad(false)
        layoutBuilder.setMaxLines(maxLines)
        layoutBuilder.setEllipsize(null)

        val textLayout = layoutBuilder.build()

        // If the narrower width made lines break differently, so the widest line grew by more than
        // 1 px, the text is laid out again at double width and that layout is drawn instead.
        val finalActualWidth = getActualTextWidth(textLayout)
        if (finalActualWidth > actualTextWidth + 1) {
            val alternativeLayoutBuilder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, layoutWidth * 2)
            alternativeLayoutBuilder.setAlignment(
                when (textAlignment) {
                    TextAlignment.LEFT -> Layout.Alignment.ALIGN_NORMAL
                    TextAlignment.CENTER -> Layout.Alignment.ALIGN_CENTER
                    TextAlignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                }
            )
            alternativeLayoutBuilder.setLineSpacing(lineSpacing, 1.0f)
            alternativeLayoutBuilder.setIncludePad(false)
            alternativeLayoutBuilder.setMaxLines(maxLines)
            alternativeLayoutBuilder.setEllipsize(null)

            val alternativeLayout = alternativeLayoutBuilder.build()

            // Draws the layout with its origin at (textX, textY); restoring removes the
            // translation before the next render.
            canvas?.save()
            canvas?.translate(textX, textY)
            alternativeLayout.draw(canvas!!)
            canvas?.restore()
        } else {
            canvas?.save()
            canvas?.translate(textX, textY)
            textLayout.draw(canvas!!)
            canvas?.restore()
        }

        return true
    }

    /**
     * Takes the larger of each line's layout width and the measured width of its trimmed text,
     * over at most four lines. Trimming drops spaces and newlines at line ends. Empty text yields
     * 0.
     */
    private fun getActualTextWidth(layout: StaticLayout): Float {
        var maxWidth = 0f

        val lineCount = layout.lineCount.coerceAtMost(4)

        for (i in 0 until lineCount) {
            val lineWidth = layout.getLineWidth(i)

            if (lineWidth > maxWidth) {
                maxWidth = lineWidth
            }

            val lineStart = layout.getLineStart(i)
            val lineEnd = layout.getLineEnd(i)
            if (lineStart < lineEnd) {
                val lineText = layout.text.subSequence(lineStart, lineEnd).toString().trim()
                if (lineText.isNotEmpty()) {
                    val measuredWidth = textPaint.measureText(lineText)
                    maxWidth = Math.max(maxWidth, measuredWidth)
                }
            }
        }

        return maxWidth.coerceAtLeast(0f)
    }

    /**
     * Maps to Layout.Alignment in both layout builders: LEFT → ALIGN_NORMAL, CENTER →
     * ALIGN_CENTER, RIGHT → ALIGN_OPPOSITE.
     */
    enum class TextAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    companion object {
        const val DEFAULT_TEXTURE_WIDTH = 900
        const val DEFAULT_TEXTURE_HEIGHT = 198

        private const val DEFAULT_TEXT_SIZE = 24f
        private const val DEFAULT_TEXT_COLOR = Color.WHITE
        private const val DEFAULT_BACKGROUND_COLOR = 0x59000000.toInt()
        private const val DEFAULT_PADDING = 20f
        private const val DEFAULT_LINE_SPACING = 5f
    }
}

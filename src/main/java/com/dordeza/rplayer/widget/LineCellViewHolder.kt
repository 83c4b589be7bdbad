/*
 * Holds one list row: a thumbnail in a CardView, a title, a subtitle, a select icon, a progress
 * view and a rightView that starts hidden, and create inflates common_line_cell. The card is sized
 * to the image's aspect ratio against one frame size read from resources, while setPlaceholder
 * stretches it to fill its parent.
 */
package com.dordeza.rplayer.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.toBitmap
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.resValue

class LineCellViewHolder(itemView: View): CommonListViewHolder(itemView), ICellViewHolder {
    override var tag: String? = null

    override val selectView: ImageView = itemView.findViewById(R.id.selectView)
    val cardView: CardView = itemView.findViewById(R.id.cardView)
    override val imageView: ImageView = itemView.findViewById(R.id.imageView)
    override val titleView: TextView = itemView.findViewById(R.id.titleView)
    override val subtitleView: TextView = itemView.findViewById(R.id.subtitleView)
    val progressView: CellProgressView = itemView.findViewById(R.id.progressView)
    val rightView: ImageView = itemView.findViewById(R.id.rightView)


    init {
        rightView.visibility = View.GONE
    }

    companion object {
        private val frameSize = resValue(R.dimen.common_cell_imageSize)

        fun create(parent: ViewGroup): CommonListViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.common_line_cell, parent, false)
            return LineCellViewHolder(view)
        }
    }

    /**
     * The longer side fills the parent and the other side is frameSize scaled by the ratio.
     * Example: with frameSize 100, a 400x200 image gives height 50 and a 200x400 image gives width
     * 50. Square images take the else branch.
     */
    private fun layoutCardView(w: Int, h: Int) {
        val params = cardView.layoutParams
        if (w > h) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = (frameSize * (h.toFloat() / w.toFloat())).toInt()
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = (frameSize * w / h).toInt()
        }
        // Setting layoutParams back makes the view request a new layout.
        cardView.layoutParams = params
    }

    override fun setImage(bitmap: Bitmap, layoutCardView: Boolean) {
        if (layoutCardView) {
            layoutCardView(bitmap.width, bitmap.height)
        }
        imageView.setImageBitmap(bitmap)
    }

    override fun setDrawable(drawable: Drawable) {
        // The bitmap only supplies the drawable's size, and the drawable itself is what gets
        // shown. Unlike setImage, this always resizes the card.
        val bitmap = drawable.toBitmap()
        layoutCardView(bitmap.width, bitmap.height)
        imageView.setImageDrawable(drawable)
    }

    override fun setPlaceholder() {
        val params = cardView.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        cardView.layoutParams = params
        imageView.setImageDrawable(placeholderDrawable)
    }
}

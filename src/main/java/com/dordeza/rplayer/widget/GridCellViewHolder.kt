/*
 * Grid cell holder that inflates common_grid_cell and exposes its image, selection, title and
 * subtitle views through ICellViewHolder. All three image setters write to the same imageView, so
 * whichever runs last wins. setPlaceholder uses the shared lazily built placeholder.
 */
package com.dordeza.rplayer.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordeza.rplayer.R

class GridCellViewHolder(itemView: View) : CommonListViewHolder(itemView), ICellViewHolder {
    /**
     * The !! makes construction fail at once if the inflated layout lacks one of these ids.
     */
    override val imageView = itemView.findViewById<ImageView>(R.id.imageView)!!
    override val selectView = itemView.findViewById<ImageView>(R.id.selectView)!!
    override val titleView = itemView.findViewById<TextView>(R.id.titleView)!!
    override val subtitleView = itemView.findViewById<TextView>(R.id.subtitleView)!!

    override var tag: String? = null

    /**
     * layoutCardView is ignored here, and the bitmap is shown as is.
     */
    override fun setImage(bitmap: Bitmap, layoutCardView: Boolean) {
        imageView.setImageBitmap(bitmap)
    }

    override fun setDrawable(drawable: Drawable) {
        imageView.setImageDrawable(drawable)
    }

    override fun setPlaceholder() {
        imageView.setImageDrawable(placeholderDrawable)
    }

    companion object {
        fun create(parent: ViewGroup): CommonListViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.common_grid_cell, parent, false)
            return GridCellViewHolder(layout)
        }
    }
}

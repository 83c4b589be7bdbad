/*
 * Contract for cell holders that show an image, a title and a subtitle. Callers set a bitmap, a
 * drawable or a placeholder, and setImage's flag chooses whether the image frame is resized too.
 */
package com.dordeza.rplayer.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

interface ICellViewHolder {
    fun setImage(bitmap: Bitmap, layoutCardView: Boolean = true)

    fun setPlaceholder()

    fun setDrawable(drawable: Drawable)

    var tag: String?

    val selectView: ImageView

    val imageView: ImageView

    val titleView: TextView

    val subtitleView: TextView
}

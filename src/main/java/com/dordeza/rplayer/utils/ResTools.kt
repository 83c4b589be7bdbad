package com.dordeza.rplayer.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.dordeza.rplayer.MainApplication

/** Resource lookups through the application context, so callers need no Context. */
fun resString(id: Int): String = MainApplication.context.getString(id)

@JvmName("resStringExt")
fun Int.resString(): String = resString(this)

fun resColor(id: Int): Int = ContextCompat.getColor(MainApplication.context, id)

@JvmName("resColorExt")
fun Int.resColor(): Int = resColor(this)

/** A dimension in pixels. */
fun resValue(id: Int): Float = MainApplication.context.resources.getDimension(id)

@JvmName("resValueExt")
fun Int.resValue(): Float = resValue(this)

fun resDrawable(id: Int): Drawable = ContextCompat.getDrawable(MainApplication.context, id)!!

@JvmName("resDrawableExt")
fun Int.resDrawable(): Drawable = resDrawable(this)

/** A tinted copy: mutate() keeps the tint off every other use of the drawable. */
fun resTintDrawable(resId: Int, color: Int): Drawable {
    val drawable = DrawableCompat.wrap(resDrawable(resId).mutate())
    DrawableCompat.setTint(drawable, color)
    return drawable
}

@JvmName("resTintDrawableExt")
fun Int.resTintDrawable(color: Int): Drawable = resTintDrawable(this, color)

fun resBitmap(id: Int): Bitmap = BitmapFactory.decodeResource(MainApplication.context.resources, id)

@JvmName("resBitmapExt")
fun Int.resBitmap(): Bitmap = resBitmap(this)

/** The android.resource:// URI of a raw resource, for players that take a URI. */
fun getResourcePath(resId: Int): String = "android.resource://${MainApplication.context.packageName}/$resId"

private val density: Float get() = MainApplication.context.resources.displayMetrics.density

fun dp2px(dp: Int): Int = (dp * density + 0.5f).toInt()

fun dp2px(dp: Float): Float = dp * density

@JvmName("dp2pxIntExt")
fun Int.dp2px(): Int = dp2px(this)

@JvmName("dp2pxFloatExt")
fun Float.dp2px(): Float = dp2px(this)

fun dp2pxf(dp: Number): Float = dp.toFloat() * density

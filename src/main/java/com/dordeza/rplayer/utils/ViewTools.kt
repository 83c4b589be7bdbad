package com.dordeza.rplayer.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

fun getScreenSize(ctx: Context): Size {
    val metrics = ctx.resources.displayMetrics
    return Size(metrics.widthPixels, metrics.heightPixels)
}

@JvmName("getScreenSizeExt")
fun Context.getScreenSize(): Size = getScreenSize(this)

/** The width the text takes in the view's font. */
fun String.getTextWidth(tv: TextView): Float = tv.paint.measureText(this)

/** Detaches the view from its parent, if it has one. */
fun removeSelf(v: View) {
    (v.parent as? ViewGroup)?.removeView(v)
}

@JvmName("removeSelfExt")
fun View.removeSelf() = removeSelf(this)

fun setScale(v: View, s: Float) {
    v.scaleX = s
    v.scaleY = s
}

@JvmName("setScaleExt")
fun View.setScale(s: Float) = setScale(this, s)

private val mainHandler = Handler(Looper.getMainLooper())

/** Runs the call on the main thread after ms; the returned function cancels it. */
fun callDelay(ms: Int, call: () -> Unit): () -> Unit {
    val runnable = Runnable { call() }
    mainHandler.postDelayed(runnable, ms.toLong())
    return { mainHandler.removeCallbacks(runnable) }
}

@JvmName("callDelayExt")
fun Int.callDelay(call: () -> Unit): () -> Unit = callDelay(this, call)

fun toast(ctx: Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}

@JvmName("toastExt")
fun Context.toast(text: String) = toast(this, text)

fun copyToClipboard(ctx: Context, text: String) {
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

@JvmName("copyToClipboardExt")
fun Context.copyToClipboard(text: String) = copyToClipboard(this, text)

fun isEquals(a: Float, b: Float): Boolean = kotlin.math.abs(a - b) < 0.0001f

/** Linear interpolation from a to b. */
fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

/** Where value lies between this and end, 0 at this and 1 at end. */
fun Int.unmix(end: Int, value: Int): Float = (value - this).toFloat() / (end - this)

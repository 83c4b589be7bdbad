/*
 * Shows a short message with an optional icon over parent, as one bubble or, in glasses mode, as
 * two copies centered on the left and right eye areas from GlobalValues. show always calls clean
 * first, so only one toast is attached and any fade, icon tween or pending hide from the previous
 * call is stopped. The toast fades in; with ani the icon alpha tweens and no hide is scheduled,
 * otherwise it fades out after 3000 ms and removes itself. Since clean forgets the cached views,
 * each show inflates its layout again.
 */
package com.dordeza.rplayer.manager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getTextWidth
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resValue

/**
 * 单目与双目（眼镜模式）不同的弹出样式
 */
class ToastManager(val context: Context, val parent: ViewGroup) {

    /**
     * Inflated toast layouts; clean sets both to null, so show builds a new one on every call.
     */
    private var singleView: View? = null
    private var doubleView: View? = null

    /**
     * Icon alpha tweens for the a and b copies, set only when show runs with ani.
     */
    private var imageATween: Tween? = null
    private var imageBTween: Tween? = null

    /**
     * An iconResId of -1 means no icon: the icon is hidden and the text gets a space_medium start
     * margin instead of 0.
     */
    fun show(isGlassesMode: Boolean, text: String, iconResId: Int = -1, ani: Boolean = false) {
        clean()

        // 弹出条目
        val toastItemView: View
        // 指示器
        val imageView: ImageView
        // 双目需要
        var imageViewSecond: ImageView? = null

        // 双目
        if (isGlassesMode) {
            if (doubleView == null) {
                doubleView =
                    LayoutInflater.from(context).inflate(R.layout.toast_double, parent, false)
            }
            // The double layout holds areas a and b whose child views share ids, so each lookup is
            // scoped to its own area.
            toastItemView = doubleView!!
            // a、b 两目的区域
            val aToastItemView = toastItemView.findViewById<View>(R.id.toast_itemView_a)
            val bToastItemView = toastItemView.findViewById<View>(R.id.toast_itemView_b)
            val aToastText = aToastItemView.findViewById<TextView>(R.id.toast_item_textView)
            val bToastText = bToastItemView.findViewById<TextView>(R.id.toast_item_textView)
            imageView = aToastItemView.findViewById(R.id.toast_item_imageView)
            imageViewSecond = bToastItemView.findViewById(R.id.toast_item_imageView)
            val aToastTextParams = aToastText.layoutParams as LinearLayout.LayoutParams
            val bToastTextParams = bToastText.layoutParams as LinearLayout.LayoutParams


            if (iconResId != -1) {
                imageView.visibility = View.VISIBLE
                imageViewSecond!!.visibility = View.VISIBLE
                imageView.setImageResource(iconResId)
                imageViewSecond.setImageResource(iconResId)
                aToastTextParams.marginStart = 0
                bToastTextParams.marginStart = 0
            } else {
                imageView.visibility = View.GONE
                imageViewSecond!!.visibility = View.GONE
                aToastTextParams.marginStart =
                    resValue(R.dimen.space_medium).toInt()
                bToastTextParams.marginStart =
                    resValue(R.dimen.space_medium).toInt()
            }
            aToastText.text = text
            bToastText.text = text

            parent.addView(toastItemView)

            val leftEdge = GlobalValues.glEdge_left
            val rightEdge = GlobalValues.glEdge_right
            // 字末尾外边距
            val endDistance = 40.dp2px()
            // With d = 40.dp2px(), text may span the left edge width minus 2d, or minus 3d when an
            // icon is shown; for width 1000 and d 80 that is 840, or 760 with an icon.
            val maxWidth =
                if(iconResId == -1){
                    leftEdge.width - endDistance * 2
                }else {
                    leftEdge.width - endDistance * 2 - 40.dp2px()
                }

            // 文本超过宽度后
            if (text.getTextWidth(aToastText) > maxWidth) {
                aToastText.width = maxWidth.toInt()
                bToastText.width = maxWidth.toInt()
            }

            // Both copies sit 30% of the left area's height below its top.
            val y = leftEdge.top + leftEdge.height * 0.3f
            // Positioning runs in post so each view has a measured width before being centered on
            // its eye area's centerX.
            aToastItemView.post {
                aToastItemView.y = y
                aToastItemView.x = leftEdge.centerX - aToastItemView.width / 2f
            }
            aToastItemView.post {
                bToastItemView.y = y
                bToastItemView.x = rightEdge.centerX - bToastItemView.width / 2f
            }
        } else {
            // 单目
            if (singleView == null) {
                singleView =
                    LayoutInflater.from(context).inflate(R.layout.toast_single, parent, false)
            }
            toastItemView = singleView!!
            val aToastItemView = toastItemView.findViewById<View>(R.id.toast_itemView)
            val aToastText = aToastItemView.findViewById<TextView>(R.id.toast_item_textView)
            imageView = aToastItemView.findViewById(R.id.toast_item_imageView)
            val aToastTextParams = aToastText.layoutParams as LinearLayout.LayoutParams
            if (iconResId != -1) {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(iconResId)
                aToastTextParams.marginStart = 0
            } else {
                imageView.visibility = View.GONE
                aToastTextParams.marginStart =
                    resValue(R.dimen.space_medium).toInt()
            }
            aToastText.text = text
            parent.addView(toastItemView)
            // 一行最大嵌入的宽
            val maxWidth = 420.dp2px()
            // 文本超过宽度后
            if (text.getTextWidth(aToastText) > maxWidth) {
                aToastText.width = maxWidth
            }
        }
        // 渐显
        startTween = Tween(toastItemView).apply {
            addProperty(Tween.PropertyType.Alpha, 0f, 1f)
            start()
        }


        // 图标闪烁，否则 3s 后自动消失
        if (ani) {
            // The icon's tween uses reverse(), and no hide is scheduled on this path, so the toast
            // stays until clean or the next show removes it.
            imageATween = Tween(imageView).apply {
                addProperty(Tween.PropertyType.Alpha, 0f, 1f)
                reverse()
                start()
            }
            // The second icon exists only in the glasses layout.
            if (isGlassesMode && imageViewSecond != null) {
                imageBTween = Tween(imageViewSecond).apply {
                    addProperty(Tween.PropertyType.Alpha, 0f, 1f)
                    reverse()
                    start()
                }
            }
        } else {
            // The function callDelay returns is kept so clean can invoke it before the next toast.
            delayCancelCall = callDelay(3000) {
                endTween = Tween(toastItemView).apply {
                    addProperty(Tween.PropertyType.Alpha, 1f, 0f)
                    start()
                    // Detaches the view when the fade-out ends; the cached reference is cleared
                    // only by clean.
                    setOnEnd {
                        toastItemView.removeSelf()
                    }
                }
            }
        }

    }


    private var startTween: Tween? = null
    private var endTween: Tween? = null
    /**
     * Function returned by callDelay for the pending auto-hide, null when none is scheduled.
     */
    private var delayCancelCall: (() -> Unit)? = null

    /**
     * Each field is checked for null before use, so calling clean with nothing showing changes
     * nothing; after it, no tween, pending hide or toast view remains referenced.
     */
    fun clean() {
        startTween?.cancel()
        startTween = null
        endTween?.cancel()
        endTween = null

        imageATween?.cancel()
        imageATween = null
        imageBTween?.cancel()
        imageBTween = null

        delayCancelCall?.invoke()
        delayCancelCall = null
        singleView?.removeSelf()
        doubleView?.removeSelf()
        singleView = null
        doubleView = null
    }
}

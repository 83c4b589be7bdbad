/*
 * Shows short-lived overlay alerts by inflating a layout into the caller's ViewGroup, animating
 * part of it with Tween, and later removing the inflated view with removeSelf. The show methods
 * keep no state between calls: each alert's view, tween and close logic live only in local
 * closures. A view is removed by a tween end callback, a callDelay timer or a click, depending on
 * the method.
 */
package com.dordeza.rplayer.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resDrawable
import com.dordeza.rplayer.utils.resTintDrawable

@SuppressLint("InflateParams")
object AlertManager{

    /**
     * Chooses the icon tint in showWithIcon; None shows the drawable untinted, and each other
     * value maps to one color resource.
     */
    enum class ColorType{
        None,
        Blue,
        Green,
        Green_light,
        Gray,
        Yellow,
    }

    /**
     * Slides the waiting-phone view on Y from dp2px(-50) to 0 over duration; the alert is removed
     * and onFinish called only from the tween's end callback.
     */
    fun showKeep(context: Activity, parent: ViewGroup, duration: Int, onFinish: () -> Unit){
        //创建
        val view = LayoutInflater.from(context).inflate(R.layout.alert_player_keep, parent, false)
        parent.addView(view)

        //view
        val closeBtn = view.findViewById<ImageButton>(R.id.close_btn)
        val waitPhone = view.findViewById<View>(R.id.player_wait_phone)

        //动画
        val tweenWaitPhone = Tween(waitPhone, duration, LinearInterpolator()).apply {
            addProperty(Tween.PropertyType.Y, dp2px(-50), 0)
            setOnEnd {
                view.removeSelf()
                onFinish()
            }
            start()
        }

        //点击关闭
        closeBtn.setOnClickListener {
            // The close button only cancels the tween; removal and onFinish are left to the end
            // callback.
            tweenWaitPhone.cancel()
        }
    }

    /**
     * Closes by itself after duration through callDelay (default 3000) unless the close button is
     * pressed first; onFinish, if given, runs after the view is removed.
     */
    fun showWithIcon(parent: ViewGroup, title: String, iconResId: Int, colorType: ColorType, duration: Int = 3000, onFinish: (() -> Unit)? = null){

        //创建
        val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_iap_result, parent, false)
        parent.addView(view)

        //view
        val closeBtn = view.findViewById<ImageButton>(R.id.close_btn)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val textView = view.findViewById<TextView>(R.id.textView)
        textView.text = title

        //换行居中
        textView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first call so gravity is decided once, after the first layout
                // gives the title a real lineCount.
                textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // A one-line title is centered; a title that wraps to 2 lines is start-aligned so
                // its lines share one left edge.
                if (textView.lineCount <= 1) {
                    textView.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                } else {
                    textView.gravity = Gravity.TOP or Gravity.START
                }
            }
        })

        //确定picture颜色
        val picture = when(colorType){
            ColorType.None -> resDrawable(iconResId)
            ColorType.Blue -> resTintDrawable(iconResId, resColor(R.color.blue))
            ColorType.Green -> resTintDrawable(iconResId, resColor(R.color.green))
            ColorType.Green_light -> resTintDrawable(iconResId, resColor(R.color.green_light))
            ColorType.Gray -> resTintDrawable(iconResId, resColor(R.color.gray_1))
            ColorType.Yellow -> resTintDrawable(iconResId, resColor(R.color.yellow))
        }
        imageView.setImageDrawable(picture)

        //动画
        val tween = Tween(imageView, 1000, OvershootInterpolator()).apply {
            addProperty(Tween.PropertyType.ScaleX, 0.7, 1)
            addProperty(Tween.PropertyType.ScaleY, 0.7, 1)
            start()
        }

        //关闭方法
        val close = {
            tween.cancel()
            view.removeSelf()
            onFinish?.invoke()
        }

        //延时计划
        val cancelFun = callDelay(duration) {
            close()
        }

        //点击关闭
        closeBtn.setOnClickListener {
            // Invokes what callDelay returned, then closes right away instead of waiting for the
            // timer.
            cancelFun()
            close()
        }
    }

    /**
     * The row at selectedIndex gets blue text and a visible icon; tapping the background reports
     * selectedIndex, tapping row i reports i. An index outside 0 until titles.size leaves no row
     * marked.
     */
    fun showChoose(parent: ViewGroup, titles: List<String>, selectedIndex : Int, onChoose: (Int) -> Unit){
        val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_choose, parent, false)
        parent.addView(view)

        //view
        val containerView = view.findViewById<LinearLayout>(R.id.container)

        //动画
        val tween = Tween(containerView, 200, OvershootInterpolator()).apply {
            addProperty(Tween.PropertyType.ScaleX, 0.7, 1)
            addProperty(Tween.PropertyType.ScaleY, 0.7, 1)
            start()
        }

        //关闭方法
        val close = {
            tween.cancel()
            view.removeSelf()
        }

        //点击关闭
        view.findViewById<View>(R.id.bg).setOnClickListener {
            onChoose(selectedIndex)
            close()
        }

        //创建每一项
        for(i in 0 until titles.size){
            //创建
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.alert_choose_item, containerView, false)
            containerView.addView(itemView)

            //itemView
            val textView = itemView.findViewById<TextView>(R.id.textView)
            val imageView = itemView.findViewById<ImageView>(R.id.icon)
            textView.text = titles[i]
            textView.setTextColor(resColor(if(i == selectedIndex) R.color.blue else R.color.text_title))
            imageView.visibility = if(i == selectedIndex) View.VISIBLE else View.GONE

            //点击
            itemView.setOnClickListener {
                // Highlights the tapped row, then waits 200 before reporting and closing so the
                // highlight can be seen.
                itemView.setBackgroundColor(resColor(R.color.gray_2))
                callDelay(200){
                    onChoose(i)
                    close()
                }
            }
        }
    }
}

/*
 * Shows an agreement dialog as soon as it is constructed: it inflates the layout, links part of
 * the prompt text, wires both buttons and adds the view to parent. The holder keeps no fields, so
 * the dialog can only be closed through its own buttons. Both buttons run the local hide
 * animation. Only confirm passes the callback on, so call runs after the dialog has been removed,
 * and cancel just removes it.
 */
package com.dordeza.rplayer.viewHolder

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.sub.WebViewActivity
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resString

class BuyDialogViewHolder(parent:ViewGroup, call: () -> Unit) {
    init {
        val mainView = LayoutInflater.from(parent.context).inflate(R.layout.buy_dialog_view, parent, false)

        val mainBox = mainView.findViewById<View>(R.id.mainView)
        val textView = mainView.findViewById<TextView>(R.id.textView)
        val confirmBtn = mainView.findViewById<TextView>(R.id.confirmBtn)
        val cancelBtn = mainView.findViewById<TextView>(R.id.cancelBtn)

        val agreeText = "已阅读并同意《会员服务协议》"
        val linkText = "《会员服务协议》"
        val spString = SpannableString(agreeText)
        // The link is found inside the full sentence. Here the sentence is 14 characters and the
        // link is the last 8, so the index is 6 and the span covers 6 to 14.
        val index = agreeText.indexOf(linkText)
        // If the link text is not found, the plain sentence is shown with no span.
        if (index >= 0) {
            spString.setSpan(object : ClickableSpan(){
                override fun onClick(widget: View) {
                    WebViewActivity.start(parent.context, "file:///android_asset/html/hyfw.html", "rPlayer会员服务协议")
                }
                // Underlining is switched off after the default styling, and the link is drawn in
                // the link color instead.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = resColor(R.color.blue_text_link)
                }
            }, index, index + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spString
        // Without a LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        textView.movementMethod = LinkMovementMethod.getInstance()

        // Shrinks and fades the dialog out, then removes it and runs onEnd
        fun hide(onEnd: (()->Unit)?): Tween {
            return Tween(mainBox).apply {
                addProperty(Tween.PropertyType.ScaleX, 1, 0.9)
                addProperty(Tween.PropertyType.ScaleY, 1, 0.9)
                addProperty(Tween.PropertyType.Alpha, 1, 0)

                setOnEnd {
                    removeSelf(mainView)
                    onEnd?.invoke()
                }
                start()
            }
        }

        confirmBtn.text = resString(R.string.Agree)
        // call is passed as onEnd, so it runs only after the animation has finished and the view
        // has been removed.
        confirmBtn.setOnClickListener {
            hide(call)
        }

        cancelBtn.text = resString(R.string.Disagree)
        cancelBtn.setOnClickListener {
            hide(null)
        }
        // The view is added last, after every listener and text has been set.
        parent.addView(mainView)
    }
}

/*
 * Builds and shows a consent dialog inside the given parent as soon as it is constructed. It
 * inflates the layout and turns two bracketed titles in the agreement text into tappable links
 * that open bundled HTML pages in WebViewActivity. It then adds the layout to the parent. Both
 * buttons run the same exit animation on mainView and then detach the layout. Only the confirm
 * button passes call along, so call runs after the fade-out finishes and never on cancel.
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

class LoginDialogViewHolder(parent: ViewGroup, call: () -> Unit) {

    init {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.login_dialog_view, parent, false)
        val mainView = layout.findViewById<View>(R.id.mainView)
        val textView = layout.findViewById<TextView>(R.id.textView)
        val confirmBtn = layout.findViewById<TextView>(R.id.confirmBtn)
        val cancelBtn = layout.findViewById<TextView>(R.id.cancelBtn)

        val string = "已阅读并同意《用户协议》和《隐私政策》"
        val spannableString = SpannableString(string)
        // Span bounds come from indexOf on the same literal, so each link covers exactly the
        // bracketed title. If the text no longer contains the title, indexOf returns -1 and that
        // link is simply not set.
        val yhxyIndex = string.indexOf("《用户协议》")
        if (yhxyIndex >= 0) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(parent.context, "file:///android_asset/html/yhxy.html", resString(R.string.TermsofUse))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // super runs first so the span's default link paint still applies, and then
                    // the underline is removed and the colour is replaced with blue_text_link.
                    ds.isUnderlineText = false
                    ds.color = resColor(R.color.blue_text_link)
                }
            }, yhxyIndex, yhxyIndex + "《用户协议》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val yszcIndex = string.indexOf("《隐私政策》")
        if (yszcIndex >= 0) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(parent.context, "file:///android_asset/html/yszc.html", resString(R.string._Privacy_Policy))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = resColor(R.color.blue_text_link)
                }
            }, yszcIndex, yszcIndex + "《隐私政策》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannableString
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans, so
        // neither link would open.
        textView.movementMethod = LinkMovementMethod.getInstance()

        // Shared exit path: it shrinks mainView from scale 1 to 0.9 and fades alpha from 1 to 0.
        // Only when the tween ends does it remove the whole layout and run the optional callback,
        // so the caller's action sees the dialog already gone.
        val hide = { callback: (() -> Unit)? ->
            Tween(mainView).apply {
                this.addProperty(Tween.PropertyType.ScaleX, 1, 0.9)
                this.addProperty(Tween.PropertyType.ScaleY, 1, 0.9)
                this.addProperty(Tween.PropertyType.Alpha, 1, 0)
                this.setOnEnd {
                    layout.removeSelf()
                    callback?.invoke()
                }
                this.start()
            }
        }

        confirmBtn.text = resString(R.string.Agree)
        confirmBtn.setOnClickListener {
            hide(call)
        }

        cancelBtn.text = resString(R.string.Disagree)
        cancelBtn.setOnClickListener {
            hide(null)
        }

        // This is the only attach, because inflate used attachToRoot false; it comes after the
        // listeners are set, so the dialog appears fully wired.
        parent.addView(layout)
    }

}

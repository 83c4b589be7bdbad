/*
 * Shows the first-launch agreement overlay. The Agreement string is rendered with two clickable
 * markers that open local HTML pages in WebViewActivity, and two buttons decide what happens next.
 * Agree plays a shrink-and-fade on the main panel; once the animation ends, it removes the overlay
 * and invokes the constructor's callback. Disagree sends the user to the home screen and does not
 * remove the overlay. All work happens in init, and the view is added to parent as the last step.
 */
package com.dordeza.rplayer.viewHolder

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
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

class FirstAlertViewHolder(parent: ViewGroup, call: () -> Unit) {
    init {
        val ctx = parent.context
        val rootView = LayoutInflater.from(ctx).inflate(R.layout.first_alert_view, parent, false)
        val mainView = rootView.findViewById<View>(R.id.mainView)
        val textView = rootView.findViewById<TextView>(R.id.textView)
        val confirmBtn = rootView.findViewById<TextView>(R.id.confirmBtn)
        val cancelBtn = rootView.findViewById<TextView>(R.id.cancelBtn)

        val str = resString(R.string.Agreement)
        val spannableString = SpannableString(str)

        // Each link is located by searching for its bracketed marker. If the string lacks the
        // marker, indexOf returns -1 and that link is not created. The span end adds 6 because the
        // marker is six characters including both brackets, so the whole marker becomes the link.
        val privacyIndex = str.indexOf("《隐私政策》")
        if (privacyIndex >= 0) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(
                        parent.context,
                        "file:///android_asset/html/yszc.html",
                        resString(R.string._Privacy_Policy)
                    )
                }

                // Applies the base link styling first, then drops the underline and sets the
                // colour to blue_text_link.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = resColor(R.color.blue_text_link)
                }
            }, privacyIndex, privacyIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Same pattern as the privacy link, with its own six-character marker and its own asset
        // page.
        val termsIndex = str.indexOf("《用户协议》")
        if (termsIndex >= 0) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(
                        parent.context,
                        "file:///android_asset/html/yhxy.html",
                        resString(R.string.TermsofUse)
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = resColor(R.color.blue_text_link)
                }
            }, termsIndex, termsIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        textView.text = spannableString
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick; without it the spans
        // would only change colour.
        textView.movementMethod = LinkMovementMethod.getInstance()

        confirmBtn.text = resString(R.string.Agree)
        confirmBtn.setOnClickListener {
            val tween = Tween(mainView)
            tween.addProperty(Tween.PropertyType.ScaleX, 1, 0.9)
            tween.addProperty(Tween.PropertyType.ScaleY, 1, 0.9)
            tween.addProperty(Tween.PropertyType.Alpha, 1, 0)
            // Removal and the callback wait for the end of the animation, so call() runs after the
            // overlay has left parent.
            tween.setOnEnd {
                rootView.removeSelf()
                call()
            }
            tween.start()
        }

        cancelBtn.text = resString(R.string.Disagree)
        cancelBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK allows the home intent to start from a context that may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        }

        parent.addView(rootView)

    }
}

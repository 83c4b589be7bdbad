/*
 * Shows a modal text-input overlay inside the given parent. It animates in, focuses the field and
 * asks for the soft keyboard. Confirm first validates the trimmed text. It then closes the overlay
 * and calls onConfirm only if validation passes. Cancel closes it and calls onCancel. Closing
 * hides the keyboard at once, plays a shrink-and-fade animation, and runs the callback just before
 * the overlay is removed.
 */
package com.dordeza.rplayer.manager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString

object InputManager {

    /**
     * onCheck returns a message to show under the title, or null to accept the text.
     */
    interface InputCall {
        fun onCheck(text: String): String?
        fun onCancel()
        fun onConfirm(text: String)
    }

    fun show(parent: ViewGroup, title: String, content: String, call: InputCall) {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.input_view, parent, false)
        val mainView = view.findViewById<View>(R.id.mainView)
        val titleView = mainView.findViewById<TextView>(R.id.titleView)
        val subtitleView = mainView.findViewById<TextView>(R.id.subtitleView)
        val inputView = mainView.findViewById<EditText>(R.id.inputView)
        val cleanBtn = mainView.findViewById<ImageButton>(R.id.cleanBtn)
        val confirmBtn = mainView.findViewById<TextView>(R.id.confirmBtn)
        val cancelBtn = mainView.findViewById<TextView>(R.id.cancelBtn)
        val hideIME = fun() {
            val ime = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            ime.hideSoftInputFromWindow(inputView.windowToken, 0)
            inputView.clearFocus()
        }
        // The given action runs only when the closing tween ends, so onConfirm or onCancel fire
        // after the animation and before removeSelf detaches the view.
        val cancelFun = fun(action: () -> Unit) {
            val tween = Tween(mainView)
            tween.addProperty(Tween.PropertyType.ScaleX, 1, 0.9)
            tween.addProperty(Tween.PropertyType.ScaleY, 1, 0.9)
            tween.addProperty(Tween.PropertyType.Alpha, 1, 0)
            tween.setOnEnd {
                action()
                removeSelf(view)
            }
            tween.start()
            hideIME()
        }
        // Writes the trimmed text back into the field, so "  abc " becomes "abc" and onConfirm
        // later receives "abc". Empty text shows the resource message without calling onCheck. The
        // result is true only when no message was produced.
        val checkInput = fun(): Boolean {
            val text = inputView.text.toString().trim()
            inputView.setText(text)
            var info = ""
            if (info.isEmpty() && text.isEmpty()) {
                info = resString(R.string._Can_not_be_empty)
            }
            if (info.isEmpty()) {
                // A null from onCheck becomes "", and an empty string returned by onCheck is
                // accepted the same way.
                info = call.onCheck(text) ?: ""
            }
            subtitleView.text = info
            return info.isEmpty()
        }
        titleView.text = title
        subtitleView.text = ""
        inputView.setText(content)
        cleanBtn.setOnClickListener {
            inputView.setText("")
        }
        confirmBtn.text = resString(R.string._OK)
        confirmBtn.setOnClickListener {
            if (checkInput()) {
                cancelFun(fun() {
                    call.onConfirm(inputView.text.toString())
                })
            }
        }
        cancelBtn.text = resString(R.string._Cancel)
        cancelBtn.setOnClickListener {
            cancelFun(fun() {
                call.onCancel()
            })
        }
        // The view is attached before the opening tween starts so the animation is visible.
        parent.addView(view)
        val tween = Tween(mainView)
        tween.addProperty(Tween.PropertyType.ScaleX, 0.9, 1)
        tween.addProperty(Tween.PropertyType.ScaleY, 0.9, 1)
        tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
        tween.start()
        // Deferred until after attachment so that focus and the keyboard request reach a view in a
        // window. The cursor is placed after the preset content.
        view.post {
            inputView.requestFocus()
            val ime = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            ime?.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT)
            inputView.setSelection(inputView.text.length)
        }
    }
}

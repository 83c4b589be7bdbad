/*
 * Shows a modal dialog by inflating a layout into the given parent and hiding each optional part
 * (icon, title, subtitle, confirm button, cancel button) whose argument is absent. Once every view
 * is set up it adds the dialog and plays a scale-and-fade-in tween. Every button goes through one
 * shared closing routine. That routine plays the reverse tween, removes the dialog from its
 * parent, and only then calls the matching DialogCall method. The close button is always wired,
 * and the subtitle's alignment is decided after its first layout pass, when the line count is
 * known.
 */
package com.dordeza.rplayer.manager

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resDrawable
import com.dordeza.rplayer.utils.resTintDrawable

object DialogManager {

    /**
     * An icon of -1 (the default) or any negative value hides the image, while 0 and up are used
     * as a drawable resource id; a null colorType is tinted the same as Gray.
     */
    fun show(
        parent: ViewGroup,
        icon: Int = -1,
        title: String? = null,
        subtitle: String? = null,
        confirm: String? = null,
        cancel: String? =null,
        colorType: AlertManager.ColorType?=AlertManager.ColorType.Gray ,
        call: DialogCall? = null
    ) {
        // Inflated with attachToRoot false so the parent's layout params apply, but the view is
        // only added to the parent after all listeners are wired.
        val layoutView =
            LayoutInflater.from(parent.context).inflate(R.layout.dialog_view, parent, false)
        val mainView = layoutView.findViewById<View>(R.id.mainView)
        val imageView = mainView.findViewById<ImageView>(R.id.imageView)
        val titleView = mainView.findViewById<TextView>(R.id.titleView)
        val subtitleView = mainView.findViewById<TextView>(R.id.subtitleView)
        val confirmBtn = mainView.findViewById<TextView>(R.id.confirmBtn)
        val cancelBtn = mainView.findViewById<TextView>(R.id.cancelBtn)
        val closeBtn = mainView.findViewById<ImageButton>(R.id.closeBtn)


        // Single-line subtitles are centered, multi-line ones aligned to the start
        subtitleView.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so gravity is set once, from the
                // line count measured in the first layout.
                subtitleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if(subtitleView.lineCount<=1){
                    subtitleView.gravity= Gravity.TOP or Gravity.CENTER_HORIZONTAL
                }else{
                    subtitleView.gravity=Gravity.START or Gravity.TOP
                }
            }

        })

        // Shared close routine: shrinks mainView from scale 1 to 0.9 and fades alpha from 1 to 0;
        // when the tween ends it removes the whole layoutView and then runs the given action, so
        // callbacks fire after the dialog is gone; the tween is returned.
        val cancelFun = { action: () -> Unit ->
            val tween = Tween(mainView)
            tween.addProperty(Tween.PropertyType.ScaleX, 1, 0.9)
            tween.addProperty(Tween.PropertyType.ScaleY, 1, 0.9)
            tween.addProperty(Tween.PropertyType.Alpha, 1, 0)
            tween.setOnEnd {
                layoutView.removeSelf()
                action()
            }
            tween.start()
            tween
        }


        if (icon >= 0) {
            imageView.setImageDrawable(

                when (colorType) {
                    AlertManager.ColorType.Blue -> icon.resTintDrawable(R.color.blue.resColor())
                    AlertManager.ColorType.Green -> icon.resTintDrawable(R.color.green_light.resColor())
                    AlertManager.ColorType.Green_light -> icon
                        .resTintDrawable(R.color.green_light.resColor())
                    AlertManager.ColorType.Yellow -> icon.resTintDrawable(R.color.yellow.resColor())
                    // None uses the drawable with its own colors, untinted.
                    AlertManager.ColorType.None -> icon.resDrawable()
                    AlertManager.ColorType.Gray,null,
                    -> icon.resTintDrawable(R.color.gray_1.resColor())

                }

            )
        } else {
            imageView.visibility = View.GONE
        }
        if (title != null) {
            titleView.text = title
        } else {
            titleView.visibility = View.GONE
        }
        if (subtitle != null) {
            subtitleView.text = subtitle
        } else {
            subtitleView.visibility = View.GONE
        }
        if (confirm != null) {
            confirmBtn.text = confirm
            // With a null call the button still closes the dialog and simply calls nothing.
            confirmBtn.setOnClickListener {
                cancelFun {
                    call?.onConfirm()
                }
            }
        } else {
            confirmBtn.visibility = View.GONE
        }
        if (cancel != null) {
            cancelBtn.text = cancel
            cancelBtn.setOnClickListener {
                cancelFun {
                    call?.onCancel()
                }
            }
        } else {
            cancelBtn.visibility = View.GONE
        }
        // The close button has no visibility check, so it is shown and wired for every dialog.
        closeBtn.setOnClickListener {
            cancelFun {
                call?.onClose()
            }
        }
        parent.addView(layoutView)

        // The enter animation mirrors the exit one: scale 0.9 to 1 and alpha 0 to 1 on mainView.
        val tween = Tween(mainView)
        tween.addProperty(Tween.PropertyType.ScaleX, 0.9, 1)
        tween.addProperty(Tween.PropertyType.ScaleY, 0.9, 1)
        tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
        tween.start()

    }

    /**
     * Only onConfirm must be implemented; onCancel and onClose default to doing nothing.
     */
    interface DialogCall {
        fun onConfirm()
        fun onCancel() {}
        fun onClose() {}
    }
}

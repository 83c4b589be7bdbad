/*
 * Shows a speed picker over the given parent. show() adds the view and fades and slides the
 * buttons in one after another. Tapping a button stores its SpeedType, reports it through the
 * onSpeedChanged callback and closes the picker. close() plays the reverse animation, then after a
 * delay removes the view and fires onClosed. defaultType marks the selected button and is replaced
 * by each pick, so it carries over between show() calls on the same holder.
 */
package com.dordeza.rplayer.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.removeSelf

class PlayerSpeedViewHolder(private val parent: ViewGroup, defaultType: SpeedType) {
    /**
     * Inflated with attachToRoot false, so the view only joins parent in show().
     */
    private val rootView =  LayoutInflater.from(parent.context).inflate(R.layout.player_speed, parent, false)
    private val bg = rootView.findViewById<View>(R.id.player_speed_select_bg_view)
    private val selectBtn05: ImageButton = rootView.findViewById(R.id.player_speed_select_05)
    private val selectBtn075: ImageButton = rootView.findViewById(R.id.player_speed_select_075)
    private val selectBtn1: ImageButton = rootView.findViewById(R.id.player_speed_select_1)
    private val selectBtn125: ImageButton = rootView.findViewById(R.id.player_speed_select_125)
    private val selectBtn15: ImageButton = rootView.findViewById(R.id.player_speed_select_15)
    private val selectBtn175: ImageButton = rootView.findViewById(R.id.player_speed_select_175)
    private val selectBtn2: ImageButton = rootView.findViewById(R.id.player_speed_select_2)

    /**
     * Maps each button back to its SpeedType; every entry of btnArr is a key, so the lookup on tap
     * never yields null.
     */
    private val TypeMap = hashMapOf(
        selectBtn05 to SpeedType.SpeedType05,
        selectBtn075 to SpeedType.SpeedType075,
        selectBtn1 to SpeedType.SpeedType1,
        selectBtn125 to SpeedType.SpeedType125,
        selectBtn15 to SpeedType.SpeedType15,
        selectBtn175 to SpeedType.SpeedType175,
        selectBtn2 to SpeedType.SpeedType2)
    /**
     * Order matters: updateBtnState selects the button at defaultType.ordinal, so this list must
     * follow the declaration order of SpeedType.
     */
    private val btnArr = listOf(selectBtn05, selectBtn075, selectBtn1, selectBtn125, selectBtn15, selectBtn175, selectBtn2)
    private var onCloseCall: (() -> Unit)? = null
    private var onSpeedChangedCall: ((SpeedType) -> Unit)? = null
    private var defaultType = defaultType

    init {
        // Tapping outside the buttons closes the picker without changing the speed.
        bg.setOnClickListener { close() }
    }

    private fun updateBtnState() {
        btnArr.forEach {
            it.isSelected = false
        }
        btnArr[defaultType.ordinal].isSelected = true
    }

    fun onSpeedChanged(call: (SpeedType) -> Unit) {
        onSpeedChangedCall = call
    }

    fun onClosed(call: () -> Unit) {
        onCloseCall = call
    }

    fun show() {
        parent.addView(rootView)
        updateBtnState()
        btnArr.forEachIndexed { i, imageButton ->
            imageButton.alpha = 0f
            imageButton.setOnClickListener {
                defaultType = TypeMap[imageButton]!!
                updateBtnState()
                onSpeedChangedCall?.invoke(defaultType)
                close()
            }
            val tween = Tween(imageButton)
            // Staggers the entry: button i starts i*30 later, so the seventh button starts at 180.
            tween.anim.startDelay = (i * 30).toLong()
            tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
            tween.addProperty(Tween.PropertyType.Y, dp2px(10), 0)
            tween.start()
        }
    }

    private fun close() {
        btnArr.forEachIndexed { i, imageButton ->
            val tween = Tween(imageButton)
            tween.anim.startDelay = (i * 30).toLong()
            tween.addProperty(Tween.PropertyType.Alpha, 1, 0)
            tween.addProperty(Tween.PropertyType.Y, 0, dp2px(10))
            tween.start()
        }
        (btnArr.size * 30).callDelay {
            rootView.removeSelf()
            (onCloseCall)?.invoke()
        }
    }
}

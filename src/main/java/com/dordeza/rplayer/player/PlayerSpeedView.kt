/*
 * Pops up seven speed buttons that fade and slide in one after another, with the current speed
 * shown as selected. Tapping a button stores its speed, passes it to speedCall and closes; tapping
 * the background just closes. Closing disables all taps, cancels the entry animations and runs the
 * same stagger in reverse. After the last animation ends it removes the view and calls closeCall.
 */
package com.dordeza.rplayer.player

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.removeSelf

class PlayerSpeedView(
    context: Context,
    private var defaultType: SpeedType,
    val speedCall: (SpeedType) -> Unit,
    val closeCall: () -> Unit
) : RelativeLayout(context) {
    /**
     * These lazy lookups are first read in init after inflation; a read before that would find
     * null and keep it.
     */
    private val bg by lazy { findViewById<View>(R.id.player_speed_select_bg_view) }

    private val selectBtn05 by lazy { findViewById<ImageButton>(R.id.player_speed_select_05) }
    private val selectBtn075 by lazy { findViewById<ImageButton>(R.id.player_speed_select_075) }
    private val selectBtn1 by lazy { findViewById<ImageButton>(R.id.player_speed_select_1) }
    private val selectBtn125 by lazy { findViewById<ImageButton>(R.id.player_speed_select_125) }
    private val selectBtn15 by lazy { findViewById<ImageButton>(R.id.player_speed_select_15) }
    private val selectBtn175 by lazy { findViewById<ImageButton>(R.id.player_speed_select_175) }
    private val selectBtn2 by lazy { findViewById<ImageButton>(R.id.player_speed_select_2) }


    private lateinit var btnArr: List<ImageButton>
    private lateinit var TypeMap: Map<ImageButton, SpeedType>
    private val enterAnims = mutableListOf<ObjectAnimator>()

    init {
        LayoutInflater.from(context).inflate(R.layout.player_speed, this)

        // Maps each button to the speed it selects, so a click can find its type.
        TypeMap = hashMapOf(
            selectBtn05 to SpeedType.SpeedType05,
            selectBtn075 to SpeedType.SpeedType075,
            selectBtn1 to SpeedType.SpeedType1,
            selectBtn125 to SpeedType.SpeedType125,
            selectBtn15 to SpeedType.SpeedType15,
            selectBtn175 to SpeedType.SpeedType175,
            selectBtn2 to SpeedType.SpeedType2
        )

        // updateBtnState indexes this list by defaultType.ordinal, so its order must follow
        // SpeedType's declaration order.
        btnArr = listOf(
            selectBtn05,
            selectBtn075,
            selectBtn1,
            selectBtn125,
            selectBtn15,
            selectBtn175,
            selectBtn2
        )


        // Marks the type given by the caller before any tap.
        updateBtnState()
        btnArr.forEachIndexed { index, imageButton ->
            imageButton.alpha = 0.0f

            imageButton.setOnClickListener {
                // Every button in btnArr is a key of TypeMap, so the lookup is not null.
                defaultType = TypeMap[imageButton]!!
                updateBtnState()
                speedCall(defaultType)
                close()
            }


            val anim = ObjectAnimator.ofPropertyValuesHolder(
                imageButton,
                PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f),
                PropertyValuesHolder.ofFloat("translationY", dp2px(10.0f), 0.0f)
            )
            anim.duration = 300
            // Each button starts 30 ms after the one before; the seventh (index 6) waits 180 ms
            // and ends at 480 ms.
            anim.startDelay = (30 * (index)).toLong()
            anim.interpolator = DecelerateInterpolator()
            anim.start()
            enterAnims.add(anim)
        }

        bg.setOnClickListener {
            close()
        }

    }

    private fun updateBtnState() {
        btnArr.forEach { imageButton -> imageButton.isSelected = false }
        // Exactly one button stays selected.
        btnArr[defaultType.ordinal].isSelected = true
    }

    private fun close() {
        // Later taps do nothing, so the speed and close calls run once, and the entry animation
        // stops before the exit one starts.
        bg.setOnClickListener(null)
        btnArr.forEach { it.setOnClickListener(null) }
        enterAnims.forEach { it.cancel() }
        btnArr.forEachIndexed { index, imageButton ->
            imageButton.alpha = 1.0f
            imageButton.translationY = 0.0f
            val anim = ObjectAnimator.ofPropertyValuesHolder(
                imageButton,
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f),
                PropertyValuesHolder.ofFloat("translationY", 0.0f, dp2px(10.0f))
            )

            anim.duration = 300
            anim.startDelay = (30 * (index)).toLong()
            anim.interpolator = DecelerateInterpolator()
            anim.start()
        }

        // Removed once the last exit animation ends, e.g. 30 × 6 + 300 = 480 ms.
        callDelay(30 * (btnArr.count() - 1) + 300) {
            // closeCall runs only after this view is removed.
            removeSelf()
            closeCall()
        }
    }
}

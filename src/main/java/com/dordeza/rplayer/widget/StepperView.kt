/*
 * A compound control that shows an integer with an optional suffix between minus and plus buttons,
 * inflated from stepper_view into this RelativeLayout. setValue sets the range, step, value and
 * suffix, then refreshes the display without calling the change callback. Each button press moves
 * the value by one step, clamps it into the range, refreshes, then reports the new value to the
 * callback registered by addChangeCall.
 */
package com.dordeza.rplayer.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.R
import kotlin.math.max
import kotlin.math.min

class StepperView(context: Context, attributeSet: AttributeSet):
    RelativeLayout(context, attributeSet) {

    private var mMin = 0
    private var mMax = 10
    private var mStep = 1
    private var curValue = 5
    private var suffix = ""
    private val textView: TextView
    private val subBtn: View
    private val addBtn: View
    private var changeCall: ((Int) -> Unit)? = null

    init {
        LayoutInflater
            .from(context)
            .inflate(R.layout.stepper_view, this)
        textView = findViewById(R.id.textView)
        subBtn = findViewById(R.id.subBtn)
        addBtn = findViewById(R.id.addBtn)

        subBtn.setOnClickListener {
            // Example: with min 0, step 3 and value 2, the value becomes -1 and is clamped to 0.
            curValue -= mStep
            curValue = max(mMin, curValue)
            update()
            changeCall?.invoke(curValue)
        }
        addBtn.setOnClickListener {
            curValue += mStep
            curValue = min(curValue, mMax)
            update()
            changeCall?.invoke(curValue)
        }
    }

    fun setValue(min: Int, max: Int, step: Int, curValue: Int, suffix: String = "") {
        mMin = min
        mMax = max
        mStep = step
        this.curValue = curValue
        this.suffix = suffix
        update()
    }

    private fun update() {
        textView.text = curValue.toString() + suffix
        subBtn.isEnabled = curValue > mMin
        findViewById<View>(R.id.subImage).isEnabled = subBtn.isEnabled
        addBtn.isEnabled = curValue < mMax
        findViewById<View>(R.id.addImage).isEnabled = addBtn.isEnabled
    }

    fun addChangeCall(call: (Int) -> Unit) {
        // Only one callback is kept, and a later call replaces the earlier one.
        changeCall = call
    }
}

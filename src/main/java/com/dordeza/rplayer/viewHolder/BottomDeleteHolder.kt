/*
 * Builds a bottom bar for deleting several selected items and keeps its two buttons matched to a
 * selected count and a select-all flag. The owner attaches it with show, detaches it with hide,
 * pushes the count through setCount or reset, and gets button taps through IClickCall. Every state
 * change goes through updateView, so the labels always reflect the fields.
 */
package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString

class BottomDeleteHolder(val parent: ViewGroup, private val onClick: IClickCall) {
    private var count: Int = 0
    private var isSelectedAll: Boolean = false

    /**
     * This is inflated without attaching, so the bar joins parent only when show adds it.
     */
    private val mainView = LayoutInflater.from(parent.context).inflate(R.layout.bottom_delete_view, parent, false) as ViewGroup
    private val selectBtn: TextView
    private val deleteBtn: TextView
    init {
        selectBtn = mainView.findViewById(R.id.selectBtn)
        deleteBtn = mainView.findViewById(R.id.deleteBtn)

        selectBtn.setOnClickListener {
            // The flag flips and the label updates before the owner is told, so the owner reads
            // the new choice.
            isSelectedAll = !isSelectedAll
            updateView()
            onClick.onSelected(isSelectedAll)
        }

        deleteBtn.setOnClickListener {
            onClick.onDelete()
        }
    }
    fun show() {
        // This check keeps a repeated show from adding a view that already has a parent, which
        // addView would reject.
        if (mainView.parent == null) {
            parent.addView(mainView)
        }
    }
    fun hide() {
        removeSelf(mainView)
    }
    fun reset() {
        isSelectedAll = false
        count = 0
        updateView()
    }
    fun setCount(num: Int) {
        count = num
        updateView()
    }

    private fun updateView() {
        selectBtn.text = resString(if (isSelectedAll) R.string._Deselect else R.string._Select_all)
        deleteBtn.text = resString(R.string._Delete) + "(" + count +")"
        // With a count of 0 the button reads with "(0)" and cannot be tapped.
        deleteBtn.isEnabled = count > 0
    }

    interface IClickCall {
        fun onSelected(selectAll: Boolean)
        fun onDelete()
    }
}

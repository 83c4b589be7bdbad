/*
 * Builds a bottom bar for actions on selected files: select all or deselect, move, rename and
 * delete. The owner attaches it with show, removes it with hide, reports how many items are
 * selected through setCount or reset, and handles taps through IClickCall. The holder only tracks
 * the count and the select-all flag, and it enables each action from them in updateView.
 */
package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString

class BottomFileHolder(val parent: ViewGroup, private val onClick: IClickCall) {
    private var count: Int = 0
    private var isSelectedAll: Boolean = false

    private val mainView = LayoutInflater.from(parent.context).inflate(R.layout.bottom_file_view, parent, false) as ViewGroup
    private val selectBtn: TextView
    private val moveBtn: TextView
    private val renameBtn: TextView
    private val deleteBtn: TextView
    init {
        selectBtn = mainView.findViewById(R.id.selectBtn)
        moveBtn = mainView.findViewById(R.id.moveBtn)
        renameBtn = mainView.findViewById(R.id.renameBtn)
        deleteBtn = mainView.findViewById(R.id.deleteBtn)

        selectBtn.setOnClickListener {
            // The flag is toggled locally first, and onSelected gets the new value; the owner
            // still has to call setCount to refresh the count.
            isSelectedAll = !isSelectedAll
            updateView()
            onClick.onSelected(isSelectedAll)
        }

        moveBtn.setOnClickListener {
            onClick.onMove()
        }
        renameBtn.setOnClickListener {
            onClick.onRename()
        }
        deleteBtn.setOnClickListener {
            onClick.onDelete()
        }
    }
    fun show() {
        // This check skips addView when the bar is already attached, so calling show twice is
        // harmless.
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

    /**
     * Delete and move need at least one selected item, while rename needs exactly one. For
     * example, a count of 2 enables delete and move but disables rename.
     */
    private fun updateView() {
        selectBtn.text = resString(if (isSelectedAll) R.string._Deselect else R.string._Select_all)
        deleteBtn.text = resString(R.string._Delete) + "(" + count +")"
        deleteBtn.isEnabled = count > 0
        moveBtn.text = resString(R.string._Move)
        moveBtn.isEnabled = count > 0
        renameBtn.text = resString(R.string._Rename)
        renameBtn.isEnabled = count == 1
    }

    interface IClickCall {
        fun onSelected(selectAll: Boolean)
        fun onMove()
        fun onRename()
        fun onDelete()
    }
}

/*
 * Builds a bottom bar for selected playlists with select all or deselect, rename and delete. The
 * owner attaches it with show, detaches it with hide, sets the selection size through setCount or
 * reset, and receives taps through IClickCall. The holder tracks only the count and the select-all
 * flag, and updateView derives every label and enabled state from them.
 */
package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString

class BottomPlaylistHolder(val parent: ViewGroup, private val onClick: IClickCall) {
    private var count: Int = 0
    private var isSelectedAll: Boolean = false

    private val mainView = LayoutInflater.from(parent.context).inflate(R.layout.bottom_playlist_view, parent, false) as ViewGroup
    private val selectBtn: TextView
    private val renameBtn: TextView
    private val deleteBtn: TextView
    init {
        selectBtn = mainView.findViewById(R.id.selectBtn)
        renameBtn = mainView.findViewById(R.id.renameBtn)
        deleteBtn = mainView.findViewById(R.id.deleteBtn)

        selectBtn.setOnClickListener {
            // The label changes before onSelected runs, and onSelected receives the flag after it
            // has flipped.
            isSelectedAll = !isSelectedAll
            updateView()
            onClick.onSelected(isSelectedAll)
        }
        renameBtn.setOnClickListener {
            onClick.onRename()
        }
        deleteBtn.setOnClickListener {
            onClick.onDelete()
        }
    }
    fun show() {
        // show adds the bar only when it has no parent, so repeated calls do not add it twice.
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
     * A count of 0 disables both actions. A count of 1 enables both, and a count of 3 enables only
     * delete, because rename needs exactly one item.
     */
    private fun updateView() {
        selectBtn.text = resString(if (isSelectedAll) R.string._Deselect else R.string._Select_all)
        deleteBtn.text = resString(R.string._Delete) + "(" + count +")"
        deleteBtn.isEnabled = count > 0
        renameBtn.text = resString(R.string._Rename)
        renameBtn.isEnabled = count == 1
    }

    interface IClickCall {
        fun onSelected(selectAll: Boolean)
        fun onRename()
        fun onDelete()
    }
}

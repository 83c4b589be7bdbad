/*
 * Holder for group separator rows. create inflates common_group_cell without attaching it, because
 * RecyclerView attaches item views itself. textView is left for the binding callback to fill.
 */
package com.dordeza.rplayer.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordeza.rplayer.R

class GroupCellViewHolder(itemView: View) : CommonListViewHolder(itemView) {
    val textView = itemView.findViewById<TextView>(R.id.textView)!!

    companion object {
        fun create(parent: ViewGroup): CommonListViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.common_group_cell, parent, false)
            return GroupCellViewHolder(layout)
        }
    }
}

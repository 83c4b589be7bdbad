/*
 * Base row holder: GroupListAdapter sets itemType when it creates the holder, sets the group and
 * child indices on every bind, and checks enabled before forwarding clicks.
 */
package com.dordeza.rplayer.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class GroupListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var itemType: GroupListViewType = GroupListViewType.Child

    var enabled: Boolean = true

    var groupIndex: Number = 0

    var childIndex: Number = 0
}

/*
 * Base holder for CommonListAdapter rows. The adapter sets itemType at creation, and groupIndex
 * and childIndex on each bind.
 */
package com.dordeza.rplayer.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CommonListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var itemType = CommonListViewType.Child
    var groupIndex = 0
    var childIndex = 0
}

/*
 * Flattens the groups and children reported by an IGroupListAdapterCall into one ordered row list
 * for a RecyclerView, with optional header and footer rows. reload builds the list from the
 * callback's flags and counts. getItemCount and getItemViewType read that list, and
 * onBindViewHolder copies a row's group and child indices onto the holder before the callback
 * fills it. View types are GroupListViewType ordinals, and only Child rows get a click listener.
 */
package com.dordeza.rplayer.widget

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.utils.log

//分组列表适配器，能处理child的点击事件
//支持header和footer

class GroupListAdapter(private val adapterCall: IGroupListAdapterCall):
    RecyclerView.Adapter<GroupListViewHolder>() {
    private data class ItemData(
        val position: Int,
        val type: GroupListViewType,
        val groupIndex: Int,
        val childIndex: Int,
    )

    private var dataList:MutableList<ItemData> = mutableListOf()
    private var total = 0

    init {
        reload()
    }

    /**
     * Example: with a header, group rows on, groups of 1 and 2 children and no footer, the rows
     * are Header, Group0, Child0/0, Group1, Child1/0, Child1/1. Header and footer rows carry
     * indices 0, 0.
     */
    fun reload() {
        dataList = mutableListOf()
        if (adapterCall.hasHeader()) {
            dataList.add(ItemData(total, GroupListViewType.Header, 0, 0))
            total += 1
        }
        for (i in 0 until adapterCall.numOfGroup()) {
            if (adapterCall.hasGroup()) {
                dataList.add(ItemData(total, GroupListViewType.Group, i, 0))
                total += 1
            }
            for (j in 0 until adapterCall.numOfChild(i)) {
                dataList.add(ItemData(total, GroupListViewType.Child, i, j))
                total += 1
            }
        }
        if (adapterCall.hasFooter()) {
            dataList.add(ItemData(total, GroupListViewType.Footer, 0, 0))
            total += 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupListViewHolder {
        val type = GroupListViewType.values().firstOrNull { it.ordinal == viewType }!!
        val holder = adapterCall.onCreateViewHolder(type, parent)
        holder.itemType = type
        if (viewType == GroupListViewType.Child.ordinal) {
            // enabled is read at click time, so binding can switch clicks off for a single row.
            holder.itemView?.setOnClickListener {
                if (holder.enabled) {
                    adapterCall.onChildClick(holder)
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: GroupListViewHolder, position: Int) {
        log("onBindViewHolder")
        holder.groupIndex = dataList[position].groupIndex
        holder.childIndex = dataList[position].childIndex
        adapterCall.onBindViewHolder(holder)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataList[position].type.ordinal
    }
}

/*
 * Flattens a grouped source described by ICommonListAdapterCall into one row list for
 * RecyclerView. The order is: optional header, optional banner, then for each group an optional
 * separator followed by its children, then an optional footer. The list is empty until reload
 * builds it. Each row's enum ordinal is its view type, and holders receive group and child indexes
 * at bind time so the callbacks can map them back to the source.
 */
package com.dordeza.rplayer.widget

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class CommonListAdapter(private val adapterCall: ICommonListAdapterCall): RecyclerView.Adapter<CommonListViewHolder>() {

    private data class ItemData(val position: Int, val type: CommonListViewType, val groupIndex: Int, val childIndex: Int)

    private var total = 0
    private val dataList = mutableListOf<ItemData>()

    private fun reloadData() {
        this.dataList.clear()

        if (adapterCall.hasHeader()) {
            this.dataList.add(ItemData(this.total, CommonListViewType.Header, 0, 0))
            this.total += 1
        }

        if (adapterCall.hasBanner()) {
            this.dataList.add(ItemData(this.total, CommonListViewType.Banner, 0, 0))
            this.total += 1
        }

        // Example: two groups with separators and 2 and 1 children, and no header, banner or
        // footer, give Group(0), Child(0,0), Child(0,1), Group(1), Child(1,0).
        for (groupIndex in 0 until adapterCall.numOfGroup()) {
            if (adapterCall.hasSeparatorOfGroup(groupIndex)) {
                this.dataList.add(ItemData(this.total, CommonListViewType.Group, groupIndex, 0))
                this.total += 1
            }
            for (childIndex in 0 until adapterCall.numOfChild(groupIndex)) {
                this.dataList.add(ItemData(this.total, CommonListViewType.Child, groupIndex, childIndex))
                this.total += 1
            }
        }

        if (adapterCall.hasFooter()) {
            this.dataList.add(ItemData(this.total, CommonListViewType.Footer, 0, 0))
            this.total += 1
        }
    }

    fun reload() {
        reloadData()
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonListViewHolder {
        // viewType is the ordinal returned by getItemViewType, so this lookup matches for every
        // type this adapter produces.
        val type = CommonListViewType.values().firstOrNull { it.ordinal == viewType }!!
        val holder = adapterCall.onCreateViewHolder(type, parent)
        holder.itemType = type
        return holder
    }

    override fun onBindViewHolder(holder: CommonListViewHolder, position: Int) {
        holder.groupIndex = this.dataList[position].groupIndex
        holder.childIndex = this.dataList[position].childIndex

        // The listener is reassigned on every bind, so a recycled holder reports the indexes of
        // the row it currently shows.
        holder.itemView.setOnClickListener {
            adapterCall.onClick(holder)
        }

        adapterCall.onBindViewHolder(holder)
    }

    override fun getItemCount(): Int {
        return this.dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        return this.dataList[position].type.ordinal
    }

    fun getType(position: Int): CommonListViewType {
        return this.dataList[position].type
    }

    fun getGroupId(position: Int): Int {
        return this.dataList[position].groupIndex
    }

    fun getChildId(position: Int): Int {
        return this.dataList[position].childIndex
    }

}

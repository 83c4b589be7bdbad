/*
 * Callbacks that a common-list adapter queries for its structure (banner, header, per-group
 * separators, footer, group and child counts), and that create, bind and handle clicks on
 * CommonListViewHolder rows by CommonListViewType.
 */
package com.dordeza.rplayer.widget

import android.view.ViewGroup

interface ICommonListAdapterCall {
    fun hasBanner(): Boolean
    fun hasHeader(): Boolean
    fun hasSeparatorOfGroup(groupIndex: Int): Boolean
    fun hasFooter(): Boolean

    fun numOfGroup(): Int
    fun numOfChild(groupIndex: Int): Int
    fun onClick(viewHolder: CommonListViewHolder)

    fun onCreateViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder
    fun onBindViewHolder(viewHolder: CommonListViewHolder)
}

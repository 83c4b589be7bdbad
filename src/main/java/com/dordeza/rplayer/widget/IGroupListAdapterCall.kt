/*
 * Supplies GroupListAdapter with its layout (header, footer, whether groups get their own row,
 * group and child counts), creates and binds its holders, and handles child-row clicks.
 */
package com.dordeza.rplayer.widget

import android.view.ViewGroup

interface IGroupListAdapterCall {
    fun hasHeader(): Boolean
    fun hasFooter(): Boolean
    fun hasGroup(): Boolean

    fun numOfGroup(): Int
    fun numOfChild(groupIndex: Int): Int
    fun onChildClick(viewHolder: GroupListViewHolder)

    fun onCreateViewHolder(type: GroupListViewType, parent: ViewGroup): GroupListViewHolder
    fun onBindViewHolder(viewHolder: GroupListViewHolder)
}

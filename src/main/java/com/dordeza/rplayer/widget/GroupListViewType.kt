/*
 * Row kinds; GroupListAdapter uses each constant's ordinal as the RecyclerView view type.
 */
package com.dordeza.rplayer.widget

enum class GroupListViewType  {
    Header,
    Footer,
    Group,
    Child,
}

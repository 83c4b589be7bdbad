/*
 * Row kinds for CommonListAdapter. Each ordinal doubles as the RecyclerView view type, so
 * reordering the entries changes those numbers.
 */
package com.dordeza.rplayer.widget

enum class CommonListViewType {
    Header,
    Footer,
    Group,
    Child,
    Banner
}

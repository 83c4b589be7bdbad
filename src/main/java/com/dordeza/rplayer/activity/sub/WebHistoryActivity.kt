/*
 * Shows web history as a one-column list grouped by calendar day, newest first, and either returns
 * a tapped entry's URL to the caller or, in edit mode, lets several entries be selected and
 * deleted. reloadData rebuilds two views of the same items: groupList, which drives the adapter
 * callbacks, and dataList, a flat list of the same VideoCellItemData objects. Because these
 * objects are shared, toggling selected through either list changes both. Every change of editing
 * state, selection or data is followed by the matching updateRecyclerView, updateNavBtns,
 * updateBottomView or updateEmptyView call, so the nav button, bottom bar and empty view stay in
 * step with the lists.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.WebHistoryData
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.WebHistoryManager
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getDateString
import com.dordeza.rplayer.utils.resBitmap
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.viewHolder.BottomDeleteHolder
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GroupCellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import com.dordeza.rplayer.widget.VideoCellGroupData
import com.dordeza.rplayer.widget.VideoCellItemData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebHistoryActivity : BaseListActivity() {

    private lateinit var bottomViewHolder: BottomDeleteHolder
    private var emptyView: View? = null
    /**
     * Holds the same item objects as the groups in groupList; it is used for whole-list operations
     * such as select all, counts and emptiness checks.
     */
    private val dataList = ArrayList<VideoCellItemData<WebHistoryData>>()
    private var groupList = ArrayList<VideoCellGroupData<WebHistoryData>>()
    private var isEditing = false

    override fun initOther() {
        navBtn1.visibility = View.VISIBLE
        navBtn1.setOnClickListener {
            // Leaving edit mode clears every selection, so entering it again starts with nothing
            // marked; passing true below also resets the bottom bar.
            isEditing = !isEditing
            if (!isEditing) {
                dataList.forEach {
                    it.selected = false
                }
            }
            updateRecyclerView()
            updateNavBtns()
            updateBottomView(true)
        }
        bottomViewHolder = BottomDeleteHolder(mainView, object : BottomDeleteHolder.IClickCall {
            override fun onSelected(selectAll: Boolean) {
                dataList.forEach {
                    it.selected = selectAll
                }
                updateRecyclerView()
                updateBottomView(false)
            }

            override fun onDelete() {
                // The selected entries are captured when Delete is pressed, so the dialog count
                // and the removed entries are the same set.
                val list = dataList.filter { it.selected }.map { it.data }
                DialogManager.show(topLayer,
                        R.drawable.alert_delete,
                        resString(R.string._Delete_history),
                        (resString(R.string._Are_you_sure_you_want_to_delete) + " " + list.size + " " + resString(R.string._items) + "?"),
                        resString(R.string._OK), resString(R.string._Cancel), AlertManager.ColorType.Yellow, object : DialogManager.DialogCall {
                    override fun onConfirm() {
                        // After removal everything is rebuilt from WebHistoryManager, which drops
                        // the deleted items and their selection flags.
                        WebHistoryManager.remove(list)
                        reloadData()
                        updateNavBtns()
                        updateBottomView(false)
                        updateEmptyView()
                    }
                })
            }
        })
        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    fun reloadData() {
        groupList.clear()
        dataList.clear()
        // Sorting by date and then reversing gives newest first. Groups are created in order of
        // first appearance, so days also run newest first, and each group's date is the time of
        // its newest entry. Entries whose "y-M-d" strings match in the default time zone share a
        // group.
        WebHistoryManager.list.sortedBy { it.date }.reversed().forEach {
            val dateCode = SimpleDateFormat("y-M-d", Locale.getDefault()).format(Date(it.date))
            var group = groupList.find { g -> g.dateCode == dateCode }
            if (group == null) {
                group = VideoCellGroupData("", it.date, dateCode, ArrayList())
                groupList.add(group)
            }
            val data = VideoCellItemData(false, it)
            group.items.add(data)
            dataList.add(data)
        }
        // Titles are set only after all items are placed, so the count is final; a day with 3
        // entries reads "<date>  |  3 <items>".
        groupList.forEach {
            it.title = getDateString(it.date) + "  |  " + it.items.size + " " + resString(R.string._items)
        }
        adapter.reload()
    }

    private fun updateRecyclerView() {
        // Rebinds rows from the first visible position onward, so selection markers and checkbox
        // visibility refresh without rebuilding the list.
        val first = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(first, 100000)
    }

    override fun getHeaderText(): String {
        return resString(R.string._History)
    }

    override fun hasHeader(): Boolean {
        return true
    }

    override fun getColumn(): Int {
        return 1
    }

    override fun numOfGroup(): Int {
        return groupList.size
    }

    override fun numOfChild(groupIndex: Int): Int {
        return groupList[groupIndex].items.size
    }

    override fun hasSeparatorOfGroup(groupIndex: Int): Boolean {
        return true
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        // Child rows size themselves to their content, while group headers use the fixed height
        // from common_cell_group_height.
        if (type == CommonListViewType.Child) {
            return ViewGroup.LayoutParams.WRAP_CONTENT
        }
        return resValue(R.dimen.common_cell_group_height).toInt()
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        if (type == CommonListViewType.Child) {
            return LineCellViewHolder.create(parent)
        }
        return GroupCellViewHolder.create(parent)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            val holder = viewHolder as LineCellViewHolder
            val data = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]
            holder.progressView.visibility = View.GONE
            holder.selectView.isSelected = data.selected
            holder.selectView.visibility = if (isEditing) View.VISIBLE else View.GONE
            holder.titleView.text = data.data.title
            holder.subtitleView.text = data.data.url
            holder.cardView.layoutParams.width = dp2px(40)
            holder.cardView.layoutParams.height = dp2px(40)
            (holder.cardView.parent as View).layoutParams.width = dp2px(40)
            // The tag is cleared first so that a recycled holder ignores a late image callback for
            // its previous row, since the callback draws only when its URL equals the current tag.
            holder.tag = ""
            if (data.data.url.isNotEmpty()) {
                val uri = Uri.parse(data.data.url)
                val url = uri.scheme + "://" + uri.host + "/favicon.ico"
                holder.tag = url
                ImageManager.loadUrlImage(this, url, holder) { bitmap, url_, view ->
                    if (url_ == view.tag) {
                        if (bitmap != null) {
                            view.setImage(bitmap, false)
                        } else {
                            view.setImage(resBitmap(R.drawable.default_web), false)
                        }
                    }
                }
            }
        } else if (viewHolder.itemType == CommonListViewType.Group) {
            val holder = viewHolder as GroupCellViewHolder
            val data = groupList[viewHolder.groupIndex]
            holder.textView.text = data.title
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            if (isEditing) {
                // In edit mode a tap only flips this row's selection, redraws that single row and
                // updates the selected count in the bottom bar.
                val data = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]
                data.selected = !data.selected
                adapter.notifyItemChanged(viewHolder.adapterPosition)
                updateBottomView(false)
            } else {
                // Outside edit mode the entry's URL goes back to the caller under "url" with
                // RESULT_OK, and the screen closes.
                val intent = Intent()
                intent.putExtra("url", groupList[viewHolder.groupIndex].items[viewHolder.childIndex].data.url)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    fun updateEmptyView() {
        if (dataList.isEmpty()) {
            // The empty view is created once and then only shown or hidden on later calls.
            if (emptyView == null) {
                emptyView = EmptyViewHolder.showWithType(mainView, EmptyViewHolder.EmptyViewType.Empty, getHeaderText())
            }
            emptyView?.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    fun updateBottomView(reset: Boolean) {
        if (reset) {
            bottomViewHolder.reset()
        }
        // The bar appears only while editing with at least one entry, and shows how many items
        // across all groups are selected.
        if (isEditing && dataList.size > 0) {
            var count = 0
            groupList.forEach {
                it.items.forEach { i ->
                    if (i.selected) {
                        count ++
                    }
                }
            }
            bottomViewHolder.setCount(count)
            bottomViewHolder.show()
        } else {
            bottomViewHolder.hide()
        }
    }

    fun updateNavBtns() {
        // The icon shows the unselect image only while editing a non-empty list, and the button is
        // disabled whenever there are no entries.
        navBtn1.setImageResource(if (isEditing && dataList.size > 0) {
            R.drawable.nav_unselect
        } else {
            R.drawable.nav_select
        })
        navBtn1.isEnabled = dataList.size > 0
    }
}

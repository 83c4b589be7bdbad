/*
 * Shows the viewing history as a one-column list, grouped by calendar day with the newest first,
 * and lets the user play an entry, toggle it into a playlist, or select entries and delete them.
 * reloadData rebuilds groupList and dataList from HistoryManager, and the list adapter reads them
 * through numOfGroup, numOfChild and bindViewHolder. Both lists hold the same item objects, so a
 * selection flag set through one is seen through the other. The mode in type decides whether a tap
 * plays the video or toggles its playlist membership. Edit mode shows the select boxes and the
 * bottom delete bar. After any change to the data, the nav button, empty view and bottom bar are
 * refreshed to match.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity.ActivityModeType
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.HistoryData
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.getDateString
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.getVideoSubtitle
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.timeFormatted
import com.dordeza.rplayer.viewHolder.BottomDeleteHolder
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GridCellViewHolder
import com.dordeza.rplayer.widget.GroupCellViewHolder
import com.dordeza.rplayer.widget.ICellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import com.dordeza.rplayer.widget.VideoCellGroupData
import com.dordeza.rplayer.widget.VideoCellItemData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryActivity : BaseListActivity() {
    private var emptyView: View? = null
    private var isEditing: Boolean = false
    /**
     * Flat list of every shown item in display order, newest first; selection is read and written
     * here for select-all, delete and the nav button state.
     */
    private val dataList = ArrayList<VideoCellItemData<HistoryData>>()
    /**
     * One group per local day, in order of first appearance, which is newest day first because the
     * source list is sorted descending.
     */
    private var groupList = ArrayList<VideoCellGroupData<HistoryData>>()
    private lateinit var bottomViewHolder: BottomDeleteHolder

    override fun getColumn() = 1
    override fun hasHeader() = true

    override fun initOther() {
        navBtn1.visibility = View.VISIBLE
        // Leaving edit mode clears every selection, so entering it again starts with nothing
        // selected; passing true also resets the bottom bar.
        navBtn1.setOnClickListener {
            isEditing = !isEditing
            if (!isEditing) {
                dataList.forEach { it.selected = false }
            }
            updateRecyclerView()
            updateNavBtns()
            updateBottomView(true)
        }
        bottomViewHolder = BottomDeleteHolder(mainView, object : BottomDeleteHolder.IClickCall {
            override fun onSelected(selectAll: Boolean) {
                // Because groupList holds the same item objects, this marks or clears every row in
                // every group.
                dataList.forEach { it.selected = selectAll }
                updateRecyclerView()
                updateBottomView(false)
            }

            override fun onDelete() {
                // The selected entries are gathered before the dialog opens, so the count in the
                // message matches what onConfirm removes.
                var items = mutableListOf<HistoryData>()
                dataList.forEach { if (it.selected) items.add(it.data) }
                DialogManager.show(topLayer, R.drawable.alert_delete,
                        resString(R.string._Delete_history), "${resString(R.string._Are_you_sure_you_want_to_delete)} ${items.size} ${resString(R.string._items)}?",
                        resString(R.string._OK), resString(R.string._Cancel), AlertManager.ColorType.Yellow,
                        object : DialogManager.DialogCall {
                            override fun onConfirm() {
                                HistoryManager.removes(items)
                                // The rebuilt items all start unselected, so the bottom count
                                // drops to zero while edit mode stays on; if the history is now
                                // empty, the bar, the nav button and the content view react to
                                // that below.
                                reloadData()
                                updateNavBtns()
                                updateBottomView(false)
                                updateEmptyView()
                            }
                        }
                )
            }
        })

        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    /**
     * Reloads when the user returns, because another screen opened from here, such as the player,
     * can add or change history entries.
     */
    override fun onRestart() {
        super.onRestart()
        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    private fun reloadData() {
        groupList.clear()
        dataList.clear()

        // Sorted newest first; entries whose video has no info are dropped, which is what the
        // non-null assertions on getInfo in bindViewHolder and onClick count on.
        var list = HistoryManager.list.sortedBy { it.date }.reversed().filter { VideoInfoManager.hasInfo(it.vid) }
        list.forEach {
            // Entries from different hours of the same local day give the same key, so they share
            // a group whose date is the timestamp of that day's newest entry.
            var date: String = SimpleDateFormat("y-M-d", Locale.getDefault()).format(Date(it.date))
            var group = groupList.find { item -> item.dateCode == date }
            if (group == null) {
                // The title stays blank here and is filled in once every item has been counted.
                group = VideoCellGroupData("", it.date, date, mutableListOf())
                groupList.add(group)
            }
            var item = VideoCellItemData<HistoryData>(false, it)
            group.items.add(item)
            dataList.add(item)
        }

        groupList.forEach {
            // Built after grouping so the count is final; a group of 3 entries reads as the day
            // string, a bar, then "3" and the items label.
            it.title = "${getDateString(it.date)}  |  ${it.items.size} ${resString(R.string._items)}"
        }

        adapter.reload()
    }

    // Refreshes every item from the first visible one onwards
    private fun updateRecyclerView() {
        var startIndex = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(startIndex, 100000)
    }

    override fun getHeaderText(): String {
        return resString(R.string._History)
    }

    override fun hasSeparatorOfGroup(groupIndex: Int): Boolean {
        return true
    }

    /**
     * Group headers use a fixed height from resources; rows size to their content.
     */
    override fun getItemHeight(type: CommonListViewType): Int {
        if (type == CommonListViewType.Group) {
            return resValue(R.dimen.common_cell_group_height).toInt()
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun numOfChild(groupIndex: Int): Int {
        return groupList[groupIndex].items.size
    }

    override fun numOfGroup(): Int {
        return groupList.size
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        if (type == CommonListViewType.Child) {
            return LineCellViewHolder.create(parent)
        }
        return GroupCellViewHolder.create(parent)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            var cellHolder = viewHolder as ICellViewHolder
            var item = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]
            // Safe to assert only while the info still exists; reloadData filtered out entries
            // without it.
            var info = VideoInfoManager.getInfo(item.data.vid)!!

            // The select box appears only in edit mode and mirrors the item's shared selected
            // flag.
            cellHolder.selectView.visibility = if (isEditing) View.VISIBLE else View.GONE
            cellHolder.selectView.isSelected = item.selected

            if (cellHolder is GridCellViewHolder) {
                cellHolder.titleView.visibility = View.GONE
                cellHolder.subtitleView.text = timeFormatted(info.duration)
            } else if (cellHolder is LineCellViewHolder) {
                // In Playlist mode the row's selected state and the right view show whether the
                // video is already in PlaylistContext, and the progress bar is hidden.
                if (type == ActivityModeType.Playlist) {
                    cellHolder.progressView.visibility = View.GONE
                    cellHolder.itemView.isSelected = PlaylistContext.has(info.vid)
                    cellHolder.rightView.visibility = if (cellHolder.itemView.isSelected) View.VISIBLE else View.GONE
                } else {
                    // Shows how far the video was watched as a fraction; firstTime 30 of duration
                    // 120 gives 0.25. Both must be positive, so a zero duration never divides.
                    if (info.firstTime > 0 && info.duration > 0) {
                        cellHolder.progressView.progress = info.firstTime.toFloat() / info.duration.toFloat()
                        cellHolder.progressView.visibility = View.VISIBLE
                    } else {
                        cellHolder.progressView.visibility = View.GONE
                    }
                }
                cellHolder.titleView.text = getFileName(info.name)
                cellHolder.subtitleView.text = getVideoSubtitle(info)
            }
            // A placeholder is shown and the path is stored in the tag before loading. The
            // callback sets the image only if the tag still matches, because a recycled holder may
            // have been bound to another video before the load finished.
            cellHolder.setPlaceholder()
            cellHolder.imageView.tag = info.imagePath
            ImageManager.loadDiskImage(this, info.imagePath, cellHolder, fun(image: Bitmap?, path: String, holder: ICellViewHolder) {
                if (image != null && holder.imageView.tag == path) {
                    holder.setImage(image)
                }
            })
        } else if (viewHolder.itemType == CommonListViewType.Group) {
            var groupHolder = viewHolder as GroupCellViewHolder
            var group = groupList[viewHolder.groupIndex]
            groupHolder.textView.text = group.title
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            var item = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]
            if (isEditing) {
                // In edit mode a tap toggles only this row's selection, redraws that row and
                // updates the count.
                item.selected = !item.selected
                adapter.notifyItemChanged(viewHolder.adapterPosition)
                updateBottomView(false)
            } else {
                var info = VideoInfoManager.getInfo(item.data.vid)!!

                if (type == ActivityModeType.Normal) {
                    // The play queue is every shown history video in display order, minus those
                    // without info or with zero videoWidth. If the tapped video was dropped,
                    // indexOf returns -1, the range check fails and nothing plays.
                    var list = dataList.map { VideoInfoManager.getInfo(it.data.vid) }.filter { it != null && it.videoWidth > 0 } as MutableList<VideoInfo>
                    if (list.indexOf(info) in 0..(list.size - 1) && list.isNotEmpty()) {
                        PlayerContext.playList = list
                        PlayerContext.playIndex = list.indexOf(info)
                        PlayerContext.playFromType = PlayFromType.History
                        PlayerActivity.start(this)
                    }
                } else if (type == ActivityModeType.Playlist) {
                    // Membership is toggled and the row is updated in place, with no rebind.
                    var cellHolder = viewHolder as LineCellViewHolder
                    if (PlaylistContext.has(info.vid)) {
                        PlaylistContext.remove(info.vid)
                        cellHolder.itemView.isSelected = false
                    } else {
                        PlaylistContext.add(info.vid)
                        cellHolder.itemView.isSelected = true
                    }
                    cellHolder.rightView.visibility = if (cellHolder.itemView.isSelected) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * The empty view is created once, on the first empty state, and from then on only its
     * visibility changes.
     */
    private fun updateEmptyView() {
        if (dataList.isEmpty()) {
            if (emptyView == null) {
                emptyView = EmptyViewHolder.showWithType(mainView, EmptyViewHolder.EmptyViewType.Empty, getHeaderText())
            }
            emptyView?.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            contentView.visibility = View.VISIBLE
        }
    }


    /**
     * Only the nav button passes true, so the bar resets only when edit mode is switched.
     */
    private fun updateBottomView(reset: Boolean) {
        if (reset) {
            bottomViewHolder.reset()
        }

        if (isEditing && dataList.size > 0) {
            // Counts the selected items across all groups, which is the same set as the selected
            // items in dataList.
            var selectCount = groupList.sumOf { group -> group.items.map { if (it.selected) 1 else 0 }.sum() }
            bottomViewHolder.setCount(selectCount)
            bottomViewHolder.show()
        } else {
            bottomViewHolder.hide()
        }
    }

    private fun updateNavBtns() {
        // In Playlist mode the edit button is hidden, so edit mode cannot be entered there.
        if (type == ActivityModeType.Playlist) {
            navBtn1.visibility = View.GONE
            return
        }

        // While editing a non-empty list the button shows the unselect icon; with no entries it is
        // disabled.
        navBtn1.setImageResource(if (isEditing && dataList.isNotEmpty()) R.drawable.nav_unselect else R.drawable.nav_select)
        navBtn1.isEnabled = dataList.isNotEmpty()
    }

    companion object {
        /**
         * The mode travels as its ordinal under the key "type", so the reading side must map it
         * back by ordinal, and reordering the enum values would change which mode opens.
         */
        fun start(context: Context, type: ActivityModeType = ActivityModeType.Normal) {
            context.startActivity(Intent(context, HistoryActivity::class.java).apply {
                putExtra("type", type.ordinal)
            })
        }
    }
}

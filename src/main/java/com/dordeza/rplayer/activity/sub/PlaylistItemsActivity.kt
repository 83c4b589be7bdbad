/*
 * Shows the videos of one named playlist and lets the user play them, select and delete them in
 * edit mode, reorder them by dragging, and add more. reloadData looks up the playlist by name in
 * PlaylistManager, drops keys that VideoInfoManager has no info for, and mirrors the rest into
 * dataList, where each key is paired with a selected flag. The list callbacks read dataList, while
 * deletes and drags change data.items and then save through PlaylistManager.update. Both lists
 * must keep the same order and size, since row positions index into both. The name extra must be
 * read before the first reloadData.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.PlaylistData
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistContext
import com.dordeza.rplayer.manager.PlaylistManager
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.getVideoSubtitle
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.viewHolder.BottomDeleteHolder
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.LineCellViewHolder
import com.dordeza.rplayer.widget.VideoCellItemData
import java.util.Collections

class PlaylistItemsActivity: BaseListActivity() {
    /**
     * Placeholder until reloadData swaps in the stored playlist object; its items are the keys
     * passed to VideoInfoManager.
     */
    var data = PlaylistData("", 0, arrayListOf())
    private lateinit var bottomViewHolder: BottomDeleteHolder
    private var isEditing = false
    private var emptyView: View? = null
    /**
     * Mirrors data.items one to one and in the same order, so a child index works in both lists.
     */
    private val dataList = arrayListOf<VideoCellItemData<String>>()

    private var name = ""

    companion object {
        /**
         * The name is the only extra, and reloadData uses it to find the playlist.
         */
        fun start(context: Context, name: String) {
            val intent = Intent(context, PlaylistItemsActivity::class.java)
            intent.putExtra("name", name)
            context.startActivity(intent)
        }
    }

    override fun initOther() {
        // The extra is required, so the activity has to be opened through start.
        name = intent.getStringExtra("name")!!
        navBtn1.visibility = View.VISIBLE
        navBtn1.setOnClickListener {
            // Leaving edit mode clears every selection, so the next edit session starts with none
            // selected.
            isEditing = !isEditing
            if (!isEditing) {
                dataList.forEach { it.selected = false }
            }
            updateRecyclerView()
            updateNavBtns()
            updateBottomView(true)
        }
        navBtn2.visibility = View.VISIBLE
        navBtn2.setImageResource(R.drawable.nav_add)
        navBtn2.setOnClickListener {
            addItem()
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
                // The keys are collected before the dialog opens, so rows selected at that moment
                // are the ones deleted.
                val items = dataList.filter { it.selected }.map { it.data }
                DialogManager.show(topLayer, R.drawable.alert_delete, resString(R.string._Delete),
                    resString(R.string._Are_you_sure_you_want_to_delete) + " " + items.size + " " + resString(R.string._items) + "?",
                    resString(R.string._OK), resString(R.string._Cancel), AlertManager.ColorType.Yellow, object : DialogManager.DialogCall {
                        override fun onConfirm() {
                            // removeAll drops every entry equal to a selected key, so a video
                            // listed twice loses both entries even if only one row was selected.
                            data.items.removeAll(items)
                            PlaylistManager.update(data)
                            // The store is saved first, then dataList is rebuilt from it, so the
                            // rows match what was saved.
                            reloadData()
                            updateNavBtns()
                            updateBottomView(false)
                            updateEmptyView()
                        }
                    })
            }
        })
        val callback: ItemTouchHelper.Callback = ItemTouchHelperCallback() //创建Callback
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView) //此处是给上面创建的Recyclerview增加拖拽

        // The empty view and nav buttons depend on dataList, so the data must be loaded first.
        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    /**
     * Reloads so that changes made while another activity was on top, such as one opened by
     * addItem, show up on return.
     */
    override fun onRestart() {
        super.onRestart()
        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    fun reloadData() {
        // firstOrNull returns the stored object itself, so the filtering below changes the
        // in-memory playlist too. It is only saved at the next update. The !! throws if no
        // playlist has this name.
        data = PlaylistManager.list.firstOrNull { it.name == name }!!
        // For example, items [a, b, c] where b has no info become [a, c].
        val items = data.items.filter { VideoInfoManager.hasInfo(it) }
        data.items.clear()
        data.items.addAll(items)
        dataList.clear()
        data.items.forEach {
            val item = VideoCellItemData(false, it)
            dataList.add(item)
        }
        adapter.reload()
    }

    private fun updateRecyclerView() {
        // Rebinds from the first visible row onward with an oversized count, so checkboxes update
        // without a full reload.
        val pos = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(pos, 100000)
    }

    override fun getHeaderText(): String {
        return name
    }

    override fun hasHeader(): Boolean {
        return true
    }

    /**
     * There is one group; rows follow the header row.
     */
    override fun numOfChild(groupIndex: Int): Int {
        return dataList.size
    }

    override fun getColumn(): Int {
        return 1
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getViewHolder(
        type: CommonListViewType,
        parent: ViewGroup
    ): CommonListViewHolder {
        return LineCellViewHolder.create(parent)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        val holder = viewHolder as LineCellViewHolder
        // This local hides the field data inside the method.
        val data = dataList[viewHolder.childIndex]
        // The !! relies on reloadData having removed every key that has no info.
        val info = VideoInfoManager.getInfo(data.data)!!
        holder.selectView.isVisible = isEditing
        holder.selectView.isSelected = data.selected
        holder.progressView.isGone = true
        holder.titleView.text = getFileName(info.name)
        holder.subtitleView.text = getVideoSubtitle(info)
        holder.setPlaceholder()
        // The image loads asynchronously. The tag lets the callback skip a bitmap whose path no
        // longer matches, because the row may have been recycled for another video.
        holder.imageView.tag = info.imagePath
        ImageManager.loadDiskImage(this@PlaylistItemsActivity, info.imagePath, holder) { bitmap, tag, holder ->
            if (bitmap != null && holder.imageView.tag == tag) {
                holder.setImage(bitmap)
            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        val data = dataList[viewHolder.childIndex]
        if (isEditing) {
            data.selected = !data.selected
            // Only the tapped row is rebound, and the bottom bar's selected count is refreshed.
            adapter.notifyItemChanged(viewHolder.getAdapterPosition())
            updateBottomView(false)
        } else {
            // The whole playlist is handed over, starting at the tapped row. Tapping the third row
            // gives playIndex 2.
            PlayerContext.playList = this.data.items.map { VideoInfoManager.getInfo(it)!! }
            PlayerContext.playIndex = viewHolder.childIndex
            PlayerContext.playFromType = PlayFromType.Playlist
            if (PlayerContext.playIndex in 0 until PlayerContext.playList.size && PlayerContext.playList.isNotEmpty()) {
                PlayerActivity.start(this@PlaylistItemsActivity)
            }
        }
    }

    private fun addItem() {
        // The current playlist is passed on through PlaylistContext for the next screen.
        PlaylistContext.data = data
        PlaylistCategoryActivity.start(this@PlaylistItemsActivity)
    }

    fun updateEmptyView() {
        if (dataList.isEmpty()) {
            // The empty view is created once, the first time the list is empty, and is only shown
            // or hidden after that.
            if (emptyView == null) {
                emptyView = EmptyViewHolder.showWithType(mainView, EmptyViewHolder.EmptyViewType.PlaylistItem, getHeaderText()) {
                    addItem()
                }
            }
            emptyView?.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            contentView.visibility = View.VISIBLE
        }
    }

    fun updateBottomView(reset: Boolean) {
        if (reset) {
            bottomViewHolder.reset()
        }
        // The bottom bar shows only while editing a non-empty list, and it shows how many rows are
        // selected.
        if (isEditing && dataList.size > 0) {
            bottomViewHolder.setCount(dataList.count { it.selected })
            bottomViewHolder.show()
        } else {
            bottomViewHolder.hide()
        }
    }

    fun updateNavBtns() {
        navBtn1.setImageResource(if (isEditing && dataList.size > 0) R.drawable.nav_unselect else R.drawable.nav_select)
        // Edit mode cannot be entered when there is nothing to select.
        navBtn1.isEnabled = dataList.size > 0
    }

    private inner class ItemTouchHelperCallback : ItemTouchHelper.Callback() {

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Rows can be dragged up and down. Swipe flags are 0, so swiping is off.
            return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                0
            )
        }

        override fun onMove(
            recyclerView: RecyclerView,
            source: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Dragging the row at adapter position 3 onto position 2 swaps indices 2 and 1 in both
            // lists.
            val fromPosition = source.adapterPosition
            val toPosition = target.adapterPosition
            // Row 0 is the header, which holds no item.
            if (fromPosition < 1 || toPosition < 1) return false
            // 更新数据源
            Collections.swap(data.items, fromPosition - 1, toPosition - 1)
            Collections.swap(dataList, fromPosition - 1, toPosition - 1)
            // 更新UI
            recyclerView.adapter!!.notifyItemMoved(fromPosition, toPosition)
            log("fromPosition = $fromPosition toPosition = $toPosition")
            return true
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Saving happens once, when the drag ends, rather than on every swap.
            PlaylistManager.update(data) // 保存排序
        }

        /**
         * Left empty because swiping is not enabled.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}
    }
}

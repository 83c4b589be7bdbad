/*
 * Shows the user's favorite videos in a one-column list with a header, grouped by source type, and
 * lets them play an item, toggle it in a playlist, or select several and delete them. reloadData
 * rebuilds both groupList and the flat dataList from FavoriteManager, and both lists hold the same
 * VideoCellItemData objects, so a selected flag set through one is seen through the other. The
 * base list class draws rows by calling numOfGroup, numOfChild, getViewHolder, bindViewHolder and
 * onClick with group and child indexes. After any change to the data or the edit state,
 * updateNavBtns, updateBottomView and updateEmptyView bring the nav button, the delete bar and the
 * empty view back in step.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.FavoriteData
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.getVideoSubtitle
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.timeFormatted
import com.dordeza.rplayer.viewHolder.BottomDeleteHolder
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GridCellViewHolder
import com.dordeza.rplayer.widget.ICellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import com.dordeza.rplayer.widget.VideoCellItemData

class FavoriteActivity: BaseListActivity() {

    companion object {
        /**
         * The mode is stored under the "type" extra as its enum ordinal, so whatever reads it must
         * map it back by position, and reordering ActivityModeType changes what existing values
         * mean.
         */
        fun start(context: Context, type: BaseActivity.ActivityModeType = BaseActivity.ActivityModeType.Normal) {
            val intent = Intent(context, FavoriteActivity::class.java)
            intent.putExtra("type", type.ordinal)
            context.startActivity(intent)
        }
    }

    /**
     * Flat list in display order that holds the same item objects as the groups, used for counting
     * and for bulk selection.
     */
    private val dataList = ArrayList<VideoCellItemData<FavoriteData>>()
    private var groupList = mutableListOf<GroupData>()
    /**
     * While true, tapping a child row toggles its selection instead of playing it or changing the
     * playlist.
     */
    private var isEditing = false
    private lateinit var bottomViewHolder: BottomDeleteHolder
    /**
     * Created on the first empty state and reused after that.
     */
    private var emptyView: View? = null

    override fun initOther() {
        navBtn1.visibility = View.VISIBLE
        // Leaving edit mode clears every selection, so the next edit session starts with nothing
        // selected, and passing true resets the bottom bar.
        navBtn1.setOnClickListener {
            isEditing = !isEditing
            if (!isEditing) {
                for (data in dataList) {
                    data.selected = false
                }
            }
            updateRecyclerView()
            updateNavBtns()
            updateBottomView(true)
        }

        // bottomViewHolder is lateinit, so it must be assigned here before any call to
        // updateBottomView.
        bottomViewHolder = BottomDeleteHolder(mainView, object: BottomDeleteHolder.IClickCall {
            override fun onSelected(selectAll: Boolean) {
                for (data in dataList) {
                    data.selected = selectAll
                }
                updateRecyclerView()
                updateBottomView(false)
            }

            override fun onDelete() {
                // The selected items are gathered before the dialog opens, and the confirm
                // callback removes exactly this captured list.
                val list = ArrayList<FavoriteData>()
                for (data in dataList) {
                    if (data.selected) {
                        list.add(data.data)
                    }
                }

                DialogManager.show(topLayer, R.drawable.alert_delete,
                    resString(R.string._Delete_favorite),
                    resString(R.string._Are_you_sure_you_want_to_delete) + " " + list.size + " " + resString(R.string._items) + "?",
                    resString(R.string._OK), resString(R.string._Cancel),
                    AlertManager.ColorType.Yellow, object: DialogManager.DialogCall {
                        override fun onConfirm() {
                            FavoriteManager.removes(list)

                            // Reloading creates new, unselected item objects, so the selection is
                            // dropped, but edit mode stays on.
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

    /**
     * Reloads on return, so favorites removed or added while this screen was stopped are shown.
     */
    override fun onRestart() {
        super.onRestart()

        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    fun reloadData() {
        groupList.clear()
        dataList.clear()

        // Sorting ascending by date and then reversing puts the newest first. Favorites whose vid
        // has no VideoInfo are dropped, which is what the !! on the next lines relies on.
        val list = FavoriteManager.list.sortedBy { it.date }.reversed().filter {
            VideoInfoManager.hasInfo(it.vid)
        }
        for (data in list) {
            val info = VideoInfoManager.getInfo(data.vid)!!
            val type = info.type
            // Groups appear in the order their first item appears. For example, if the newest
            // favorite is Web and the next is Local, the Web group comes first, and items inside
            // each group keep newest-first order.
            var gData = groupList.firstOrNull { it.type == info.type }
            if (gData == null) {
                // Used as an expression, this when must cover every PlayVideoType, so a new type
                // needs its own icon, tint and title branch here.
                gData = when (type) {
                    PlayVideoType.Local -> GroupData(resTintDrawable(R.drawable.icon_local, 0xfff0e995.toInt()), resString(R.string._Local), PlayVideoType.Local)
                    PlayVideoType.Album -> GroupData(resTintDrawable(R.drawable.icon_album, 0xff5fcffa.toInt()), resString(R.string._Album), PlayVideoType.Album)
                    PlayVideoType.Web -> GroupData(resTintDrawable(R.drawable.icon_safari, 0xffaaacf9.toInt()), resString(R.string._Website), PlayVideoType.Web)
                    PlayVideoType.File -> GroupData(resTintDrawable(R.drawable.icon_folder, 0xffef879e.toInt()), resString(R.string._Storage), PlayVideoType.File)
                    PlayVideoType.Document -> GroupData(resTintDrawable(R.drawable.icon_doc, 0xffa2c300.toInt()), resString(R.string._Files_App), PlayVideoType.Document)
                    PlayVideoType.URL -> GroupData(resTintDrawable(R.drawable.icon_link, 0xffbaa07a.toInt()), resString(R.string._URL), PlayVideoType.URL)
                }
                groupList.add(gData)
            }
            val d = VideoCellItemData(selected = false, data = data)
            gData.items.add(d)
            dataList.add(d)
        }
        // Called only after both lists are fully rebuilt, so the adapter never sees a half-built
        // state.
        adapter.reload()
    }

    private fun updateRecyclerView() {
        // Rows are notified from the first visible position onward so their selection markers
        // rebind without a full reload.
        val first = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(first, 100000)
    }

    override fun getColumn(): Int {
        return 1
    }

    override fun hasHeader(): Boolean {
        return true
    }

    override fun getHeaderText(): String? {
        return resString(R.string._Favorite)
    }

    /**
     * groupIndex comes from the base list and must be within groupList for the current reload.
     */
    override fun numOfChild(groupIndex: Int): Int {
        return groupList[groupIndex].items.count()
    }

    override fun numOfGroup(): Int {
        return groupList.count()
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        // Child rows are line cells whose select view's parent gets page-edge left padding, and
        // every other type gets the group header holder.
        if (type == CommonListViewType.Child) {
            val holder = LineCellViewHolder.create(parent)
            ((holder as ICellViewHolder).selectView.parent as View).setPadding(resValue(R.dimen.page_padding).toInt(), 0, 0, 0)
            return holder
        }
        return FavoriteGroupCellViewHolder.create(parent)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {

        if (viewHolder.itemType == CommonListViewType.Child) {
            val holder = viewHolder as ICellViewHolder
            val data = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]
            val info = VideoInfoManager.getInfo(data.data.vid)!!
            // The select marker is shown only in edit mode, and its state mirrors the shared
            // selected flag.
            holder.selectView.visibility = if (isEditing) View.VISIBLE else View.GONE
            holder.selectView.isSelected = data.selected
            if (holder is GridCellViewHolder) {
                holder.titleView.visibility = View.GONE
                holder.subtitleView.text = timeFormatted(info.duration)
            } else if (holder is LineCellViewHolder) {
                // In Playlist mode the row's selected state and right-hand marker reflect
                // membership in PlaylistContext instead of watch progress.
                if (this.type == BaseActivity.ActivityModeType.Playlist) {
                    holder.progressView.visibility = View.GONE
                    holder.itemView.isSelected = PlaylistContext.has(info.vid)
                    holder.rightView.visibility = if (!holder.itemView.isSelected) View.GONE else View.VISIBLE
                } else {
                    // Progress is the fraction watched. For example, firstTime 30 and duration 120
                    // give 0.25, and the guard skips the division when duration is 0.
                    if (info.firstTime > 0 && info.duration > 0) {
                        holder.progressView.progress = info.firstTime.toFloat() / info.duration
                        holder.progressView.visibility = View.VISIBLE
                    } else {
                        holder.progressView.visibility = View.GONE
                    }
                }
                holder.titleView.text = getFileName(info.name)
                holder.subtitleView.text = getVideoSubtitle(info)
            }
            // The placeholder is set and the image view is tagged with the requested path. The
            // callback applies the bitmap only if the tag still matches, so a recycled holder does
            // not show another row's image.
            holder.setPlaceholder()
            holder.imageView.tag = info.imagePath
            ImageManager.loadDiskImage(this, info.imagePath, holder) { bitmap, tag, cHolder ->
                if (bitmap != null && cHolder.imageView.tag == tag) {
                    cHolder.setImage(bitmap)
                }
            }
        } else if (viewHolder.itemType == CommonListViewType.Group) {
            val holder = viewHolder as FavoriteGroupCellViewHolder
            val data = groupList[viewHolder.groupIndex]
            holder.titleView.text = data.title
            holder.imageView.setImageDrawable(data.icon)
        }
    }

    override fun hasSeparatorOfGroup(groupIndex: Int): Boolean {
        return true
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            val data = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]

            // In edit mode only this row is rebound and the bottom bar count is refreshed.
            if (isEditing) {
                data.selected = !data.selected
                adapter.notifyItemChanged(viewHolder.adapterPosition)
                updateBottomView(false)
            } else {
                val info = VideoInfoManager.getInfo(data.data.vid)!!
                if (type == BaseActivity.ActivityModeType.Normal) {
                    // The play queue is built from all groups in display order, so playback
                    // continues in the same order the list shows.
                    val videoList = ArrayList<VideoInfo>()
                    for (group in groupList) {
                        for (data in group.items) {
                            if (VideoInfoManager.hasInfo(data.data.vid)) {
                                val info = VideoInfoManager.getInfo(data.data.vid)!!
                                videoList.add(info)
                            }
                        }
                    }
                    // indexOf finds the tapped video by equality in the queue, and playback starts
                    // only when it is found.
                    val index = videoList.indexOf(info)
                    if (index >= 0 && index < videoList.size && videoList.isNotEmpty()) {
                        // PlayerContext must be filled before PlayerActivity starts, because it is
                        // how the queue, the position and the source are handed over.
                        PlayerContext.playList = videoList
                        PlayerContext.playIndex = index
                        PlayerContext.playFromType = PlayFromType.Favorite
                        PlayerActivity.start(this)
                    }
                } else if (type == BaseActivity.ActivityModeType.Playlist) {
                    // The holder is updated directly instead of being rebound, and bindViewHolder
                    // later derives the same state from PlaylistContext.
                    val holder = viewHolder as LineCellViewHolder
                    if (PlaylistContext.has(info.vid)) {
                        PlaylistContext.remove(info.vid)
                        holder.itemView.isSelected = false
                    } else {
                        PlaylistContext.add(info.vid)
                        holder.itemView.isSelected = true
                    }
                    holder.rightView.visibility = if (holder.itemView.isSelected) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Its items list holds the same objects as dataList, so selection changes through either list
     * stay in step.
     */
    private data class GroupData(val icon: Drawable, val title: String, val type: PlayVideoType, val items: MutableList<VideoCellItemData<FavoriteData>> = ArrayList())

    private class FavoriteGroupCellViewHolder(itemView: View): CommonListViewHolder(itemView) {
        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.favorite_group_cell, parent, false)
                return FavoriteGroupCellViewHolder(view)
            }
        }

        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
    }

    fun updateEmptyView() {
        // When there are no favorites, the lazily created empty view replaces the content view,
        // and the two are switched back once items exist.
        if (dataList.isEmpty()) {
            if (emptyView == null) {
                emptyView = EmptyViewHolder.showWithType(mainView, EmptyViewHolder.EmptyViewType.Favorite, getHeaderText())
            }
            emptyView?.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            contentView.visibility = View.VISIBLE
        }
    }

    /**
     * reset is true only when edit mode is toggled. The count walks the groups, and because they
     * share objects with dataList it equals the number of selected items.
     */
    fun updateBottomView(reset: Boolean) {
        if (reset) {
            bottomViewHolder.reset()
        }
        if (isEditing && dataList.size > 0) {
            var count = 0
            for (group in groupList) {
                for (data in group.items) {
                    if (data.selected) count ++
                }
            }
            bottomViewHolder.setCount(count)
            bottomViewHolder.show()
        } else {
            bottomViewHolder.hide()
        }
    }

    fun updateNavBtns() {
        // In Playlist mode the edit button is hidden, so edit mode can never be entered there.
        if (type == BaseActivity.ActivityModeType.Playlist) {
            navBtn1.visibility = View.GONE
            return
        }
        // The icon shows the unselect state only while editing with items, and the button is
        // disabled when the list is empty.
        navBtn1.setImageResource(if (isEditing && dataList.size > 0) R.drawable.nav_unselect else R.drawable.nav_select)
        navBtn1.isEnabled = dataList.size > 0
    }

}

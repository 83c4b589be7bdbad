/*
 * Shows the saved playlists as a one-column list, with an edit mode for selecting, deleting and
 * renaming them and a button that creates a new one. dataList is a copy of PlaylistManager.list,
 * with a selection flag added to each playlist. After any change, reloadData rebuilds dataList and
 * the adapter from the manager, then updateNavBtns, updateBottomView and updateEmptyView refresh
 * the buttons, bottom bar and empty state from the new list and isEditing. Rows are bound from
 * dataList by child index, and thumbnails load asynchronously and are matched back to their slots
 * by tag. bottomViewHolder is assigned in initOther, so updateBottomView must not run before it.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.activity.sub.PlaylistItemsActivity
import com.dordeza.rplayer.data.PlaylistData
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.InputManager
import com.dordeza.rplayer.manager.PlaylistManager
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.viewHolder.BottomPlaylistHolder
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.RoundImageViewForCode
import com.dordeza.rplayer.widget.VideoCellItemData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class PlaylistActivity : BaseListActivity() {
    /**
     * Each entry pairs a playlist with its selection flag; positions match the adapter's child
     * indices because numOfChild returns this list's size.
     */
    val dataList: MutableList<VideoCellItemData<PlaylistData>> = mutableListOf()

    /**
     * Toggled by navBtn1; decides whether check marks show, whether a row tap selects or opens,
     * and whether the bottom bar appears.
     */
    private var isEditing: Boolean = false
    /**
     * Created the first time the list is found empty, then only shown or hidden.
     */
    private var emptyView: View? = null
    /**
     * Assigned in initOther; any updateBottomView call before that throws.
     */
    private lateinit var bottomViewHolder: BottomPlaylistHolder

    override fun getHeaderText(): String {
        return resString(R.string._PlayList)
    }

    override fun hasHeader(): Boolean {
        return true
    }

    override fun getColumn(): Int {
        return 1
    }

    override fun initOther() {
        navBtn1.visibility = View.VISIBLE
        navBtn1.setOnClickListener {
            // Leaving edit mode clears every selection, so the next edit session starts with
            // nothing selected.
            isEditing = !isEditing
            if (!isEditing) {
                dataList.forEach {
                    it.selected = false
                }
            }

            updateRecyclerView()
            updateNavBtns()
            // Passes true so the bottom bar is reset on each switch between modes.
            updateBottomView(true)
        }

        navBtn2.visibility = View.VISIBLE
        navBtn2.setOnClickListener {
            createGroup()
        }

        bottomViewHolder = BottomPlaylistHolder(mainView, object : BottomPlaylistHolder.IClickCall {
            override fun onSelected(selectAll: Boolean) {
                // Applies the bottom bar's select-all or select-none state to every row; passing
                // false keeps the bar's current state while its count is updated.
                dataList.forEach {
                    it.selected = selectAll
                }
                updateRecyclerView()
                updateBottomView(false)
            }
            override fun onDelete() {
                // The selection is copied before the dialog opens, so the count in the message
                // matches what onConfirm removes.
                val list = mutableListOf<PlaylistData>()
                dataList.forEach {
                   if (it.selected) {
                       list.add(it.data)
                   }
                }

                DialogManager.show(
                    topLayer, R.drawable.alert_delete,
                    "${resString(R.string._Delete)}",
                    "${resString(R.string._Are_you_sure_you_want_to_delete)} ${list.size} ${resString(R.string._items)}?",
                    "${resString(R.string._OK)}",
                    "${resString(R.string._Cancel)}",
                    AlertManager.ColorType.Yellow, object : DialogManager.DialogCall {
                    override fun onConfirm() {
                        // After removal the list is rebuilt from PlaylistManager, which drops all
                        // selections, and the bar count is recomputed from that.
                        PlaylistManager.removes(list)
                        reloadData()
                        updateNavBtns()
                        updateBottomView(false)
                        updateEmptyView()
                    }
                })

            }

            override fun onRename() {
                // Only the first selected playlist is renamed, even when several are selected;
                // with none selected nothing happens.
                val selectData = dataList.firstOrNull { it.selected }

                if (selectData != null) {
                    val data = selectData.data

                    InputManager.show(topLayer, "${resString(R.string._Enter_Name)}", data.name, object : InputManager.InputCall {
                        override fun onConfirm(text: String) {
                            // The name is changed on the shared PlaylistData object and then
                            // persisted through PlaylistManager; rows are keyed by name, so the
                            // row under the old name goes first.
                            PlaylistManager.db.remove(listOf(data.name))
                            data.name = text
                            PlaylistManager.update(data)

                            reloadData()
                            updateNavBtns()
                            updateBottomView(true)
                        }
                        // A non-null return is the error text shown for a name already in the
                        // list; this includes the playlist's current name, so an unchanged name is
                        // refused.
                        override fun onCheck(text: String): String? {
                            val names = dataList.map {  it.data.name }
                            if (names.contains(text)) {
                                return "${resString(R.string._The_name_already_exists)}"
                            }
                            return null
                        }
                        override fun onCancel() {
                        }
                    })
                }

            }
        })

        // Fills the list first so the button, bar and empty-view checks below see the loaded
        // playlists.
        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    override fun onRestart() {
        super.onRestart()

        // Reloads on return from another activity, such as PlaylistItemsActivity, so edits made
        // there show here.
        reloadData()
        updateNavBtns()
        updateEmptyView()
    }

    fun reloadData() {
        // Every wrapper is rebuilt with selected = false, so any reload clears the selection.
        dataList.clear()

        PlaylistManager.list.forEach {
            val data = VideoCellItemData(false, it)
            dataList.add(data)
        }

        adapter.reload()
    }

    private fun updateRecyclerView() {
        // Rebinds every row from the first visible one onward, so check marks and selection states
        // repaint without a full reload.
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(firstVisible, 100000)
    }

    /**
     * groupIndex is ignored; the whole list is returned as the child count.
     */
    override fun numOfChild(groupIndex: Int): Int {
        return dataList.size
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        return FrameLayout.LayoutParams.WRAP_CONTENT
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        return GroupViewHolder.create(parent)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        val holder = viewHolder as GroupViewHolder
        val index = viewHolder.childIndex

        val data = dataList[index]
        val playlist = data.data

        holder.selectView.visibility = if (isEditing)  View.VISIBLE else View.GONE
        holder.selectView.isSelected = data.selected
        holder.titleView.text = playlist.name
        // The subtitle is the item count and the date in the default locale's "MMM d" form, e.g.
        // "5 items · Mar 3"; Date(long) reads playlist.date as epoch milliseconds.
        holder.subtitleView.text = "${playlist.items.size} ${resString(R.string._items)} · " + SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(playlist.date))

        // Holders are recycled, so old thumbnails and the tags their loads match are cleared
        // before the new ones load.
        holder.imageView0.setImageDrawable(null)
        holder.imageView1.setImageDrawable(null)
        holder.imageView2.setImageDrawable(null)
        holder.imageView0.tag = null
        holder.imageView1.tag = null
        holder.imageView2.tag = null

        // An empty playlist hides all three thumbnail slots and shows the default image instead.
        var imageViewVisible = if (playlist.items.size > 0) View.VISIBLE else View.GONE
        holder.imageView0.visibility = imageViewVisible
        holder.imageView1.visibility = imageViewVisible
        holder.imageView2.visibility = imageViewVisible
        holder.defaultImageView.visibility = if (playlist.items.size > 0) View.GONE else View.VISIBLE

        // Only the first three items are used; an item without VideoInfoManager info leaves its
        // slot blank because it was cleared above.
        for (i in 0 until min(playlist.items.size, 3)) {
            val path = playlist.items[i]
            val info = VideoInfoManager.getInfo(path)
            if (info != null) {
                val imageView = when (i) {
                    0 -> holder.imageView0
                    1 -> holder.imageView1
                    2 -> holder.imageView2
                    else -> ImageView(this)
                }
                // The tag records which image this slot currently expects.
                imageView.tag = info.imagePath

                // The callback can arrive after the holder has been rebound to another playlist,
                // so the bitmap goes to whichever slot's tag still equals imagePath; if none
                // matches it is dropped, and if several share that path, the last one checked gets
                // it.
                ImageManager.loadDiskImage(this, info.imagePath, holder) { bitmap, imagePath, parentHolder ->
                    if (bitmap != null) {
                        var targetImageView: ImageView? = null
                        if (holder.imageView0.tag == imagePath) {
                            targetImageView = holder.imageView0
                        }
                        if (holder.imageView1.tag == imagePath) {
                            targetImageView = holder.imageView1
                        }
                        if (holder.imageView2.tag == imagePath) {
                            targetImageView = holder.imageView2
                        }
                        targetImageView?.setImageBitmap(bitmap)
                    }
                }

            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        val index = viewHolder.childIndex
        val data = dataList[index]

        // In edit mode a tap toggles this row's selection and refreshes only that row and the bar
        // count; otherwise it opens the playlist by name.
        if (isEditing) {
            data.selected = !data.selected

            adapter.notifyItemChanged(viewHolder.adapterPosition)
            updateBottomView(false)
        } else {
            PlaylistItemsActivity.start(this, data.data.name)
        }
    }

    private fun createGroup() {
        // Starts with an empty field; onCheck below rejects names already in dataList.
        InputManager.show(topLayer, "${resString(R.string._Enter_Name)}", "", object : InputManager.InputCall {
            override fun onConfirm(text: String) {
                PlaylistManager.add(text)

                reloadData()
                updateNavBtns()
                updateEmptyView()
            }
            override fun onCheck(text: String): String? {
                val names = dataList.map {  it.data.name }
                if (names.contains(text)) {
                    return "${resString(R.string._The_name_already_exists)}"
                }
                return null
            }
            override fun onCancel() {
            }
        })
    }

    fun updateEmptyView() {
        // The empty view and the list content are never visible together.
        if (dataList.count() == 0) {
            if (emptyView == null) {
                // The empty view's action also starts playlist creation.
                emptyView = EmptyViewHolder.showWithType(mainView, EmptyViewHolder.EmptyViewType.Playlist, getHeaderText()) {
                    createGroup()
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
        // The bar shows only in edit mode with at least one playlist, and displays how many rows
        // are selected.
        if (isEditing && dataList.size > 0) {
            var num = 0

            dataList.forEach {
                if (it.selected) {
                    num += 1
                }

            }
            bottomViewHolder.setCount(num)

            bottomViewHolder.show()
        } else {
            bottomViewHolder.hide()
        }
    }

    fun updateNavBtns() {
        // The icon shows the unselect state only while editing a non-empty list; the button is
        // disabled when there are no playlists.
        navBtn1.setImageResource(if (isEditing && dataList.size > 0) R.drawable.nav_unselect
        else R.drawable.nav_select)
        navBtn1.isEnabled = dataList.size > 0

        navBtn2.setImageResource(R.drawable.nav_add)
    }

    companion object {
        /**
         * Opens this screen from any Context, with no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, PlaylistActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the views of one play_list_group_cell row, looked up once when the holder is created.
     */
    internal class GroupViewHolder(view: View): CommonListViewHolder(view) {
        val selectView: ImageView = view.findViewById(R.id.selectView)
        val imageView0: RoundImageViewForCode = view.findViewById(R.id.imageView0)
        val imageView1: RoundImageViewForCode = view.findViewById(R.id.imageView1)
        val imageView2: RoundImageViewForCode = view.findViewById(R.id.imageView2)
        val defaultImageView: ImageView = view.findViewById(R.id.defaultImageView)
        val titleView: TextView = view.findViewById(R.id.titleView)
        val subtitleView: TextView = view.findViewById(R.id.subtitleView)

        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.play_list_group_cell, parent, false)
                return GroupViewHolder(view)
            }
        }
    }
}

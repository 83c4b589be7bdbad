/*
 * Lists five sources from which a playlist can be built, each row showing an icon, a title and an
 * item count, and opens the matching activity in Playlist mode when a row is tapped. The rows live
 * in dataList: loadData fills it, and the BaseListActivity hooks read it through numOfChild and
 * bindViewHolder. Without storage permission the list is hidden behind an empty view. Tapping that
 * view requests the permission, and once it is granted the empty view is removed and the rows are
 * loaded.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.AlbumActivity
import com.dordeza.rplayer.activity.FavoriteActivity
import com.dordeza.rplayer.activity.HistoryActivity
import com.dordeza.rplayer.activity.LocalActivity
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PermissionsHelper
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType

class PlaylistCategoryActivity: BaseListActivity() {

    // 实现伴生对象
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PlaylistCategoryActivity::class.java)
            context.startActivity(intent)
        }
    }

    // MARK: - Properties
    private val permissionHelper = PermissionsHelper(this)
    /**
     * Set from permissionHelper in initOther, and again by the request callback in showEmptyView.
     */
    var hasPermission = false
    /**
     * Held so the permission callback can remove the empty view. It stays null when permission was
     * already granted at start.
     */
    var emptyView: View? = null
    /**
     * Row order matters: onClick maps child indices 0 to 4 to album, storage, local, favorite and
     * history, the same order in which loadData adds them.
     */
    private val dataList = mutableListOf<ItemData>()

    /// 子 Class 实现
    override fun initOther() {
        // Rows are loaded only with storage permission; otherwise only the empty view is built
        // here.
        hasPermission = permissionHelper.hasStoragePermissions()
        if (hasPermission) {
            loadData()
        } else {
            showEmptyView()
        }
    }

    fun loadData() {
        // Cleared first so that repeated calls, such as the one after permission is granted,
        // rebuild the five rows instead of appending duplicates.
        dataList.clear()

        // A single VideoInfoManager.getAll() result is split by type, and entries of any type
        // other than Album, File or Local are counted in no row.
        val allList = VideoInfoManager.getAll()

        val albumList = allList.filter { it.type == PlayVideoType.Album }
        val albumCount = albumList.size
        val storageList = allList.filter { it.type == PlayVideoType.File }
        val storageCount = storageList.size
        val localList = allList.filter { it.type == PlayVideoType.Local }
        val localCount = localList.size
        val favoriteCount = FavoriteManager.list.size
        val historyCount = HistoryManager.list.size

        // Each subtitle joins the count, a space and the items string, so three album entries give
        // "3 " followed by that string. Each icon is tinted with its own fixed color value.
        dataList.add(ItemData(resString(R.string._Add_From_Album), albumCount.toString() + " " + resString(R.string._items), resTintDrawable(R.drawable.icon_album, -10498054)))
        dataList.add(ItemData(resString(R.string._Add_From_Storage), storageCount.toString() + " " + resString(R.string._items), resTintDrawable(R.drawable.icon_folder, -1079394)))
        dataList.add(ItemData(resString(R.string._Add_From_Local), localCount.toString() + " " + resString(R.string._items), resTintDrawable(R.drawable.icon_local, -988779)))
        dataList.add(ItemData(resString(R.string._Add_From_Favorite), favoriteCount.toString() + " " + resString(R.string._items), resTintDrawable(R.drawable.icon_favorite, -10768781)))
        dataList.add(ItemData(resString(R.string._Add_From_History), historyCount.toString() + " " + resString(R.string._items), resTintDrawable(R.drawable.icon_history, -1146831)))

        // Tells the adapter to refresh once dataList has been rebuilt.
        adapter.reload()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded to permissionHelper after the base class has handled them.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 子Class实现
     */
    override fun getHeaderText(): String? {
        return resString(R.string._Category)
    }

    /**
     * One column, one group and wrap-content rows give a single plain list whose rows take the
     * height of their cell layout.
     */
    override fun getColumn(): Int {
        return 1;
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    override fun numOfGroup(): Int {
        return 1;
    }

    override fun numOfChild(groupIndex: Int): Int {
        return dataList.size;
    }

    override fun getViewHolder(
        type: CommonListViewType,
        parent: ViewGroup
    ): CommonListViewHolder {
        return CellViewHolder.create(parent)
    }

    /**
     * The cast holds because getViewHolder only ever creates CellViewHolder. childIndex indexes
     * dataList directly since there is a single group.
     */
    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        val data = dataList[viewHolder.childIndex]

        (viewHolder as CellViewHolder).imageView.setImageDrawable(data.icon)
        viewHolder.titleView.text = data.title
        viewHolder.subtitleView.text = data.subtitle
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        // Only child items react to a tap. Any other item type is ignored, as is an index outside
        // 0 to 4.
        if (viewHolder.itemType == CommonListViewType.Child) {
            val index = viewHolder.childIndex
            when(index) {
                0 -> {
                    AlbumActivity.start(this, ActivityModeType.Playlist)
                }
                1 -> {
                    // Storage browsing starts at the external storage root, with an empty second
                    // argument and the fixed title Storage.
                    val rootPath = Environment.getExternalStorageDirectory().absolutePath
                    FileListActivity.start(this, rootPath, "", "Storage", ActivityModeType.Playlist)
                }
                2 -> {
                    LocalActivity.start(this, ActivityModeType.Playlist)
                }
                3 -> {
                    FavoriteActivity.start(this, ActivityModeType.Playlist)
                }
                4 -> {
                    HistoryActivity.start(this, ActivityModeType.Playlist)
                }
            }
        }
    }

    /**
     * 显示空数据
     */
    private fun showEmptyView() {
        // The recycler view stays hidden while the empty view is shown, and becomes visible again
        // only after permission is granted.
        recyclerView.visibility = View.GONE
        emptyView = EmptyViewHolder.showWithType(contentView, EmptyViewHolder.EmptyViewType.Album, getHeaderText()) {
            // 显示授权
            permissionHelper.requestStoragePermissions { success ->
                hasPermission = success
                // On refusal nothing changes, and the empty view stays in place.
                if (hasPermission) {
                    // 删除空
                    emptyView?.removeSelf()

                    // 显示数据
                    recyclerView.visibility = View.VISIBLE

                    // 更新UI
                    loadData()
                }
            }
        }
    }

    /**
     * CellViewHolder
     */
    private class CellViewHolder(itemView: View): CommonListViewHolder(itemView) {
        companion object {
            /**
             * Inflates play_list_category_cell without attaching it to the parent; the list adds
             * the view itself.
             */
            fun create(parent: ViewGroup): CommonListViewHolder {
                val inflater: LayoutInflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.play_list_category_cell, parent, false)
                return CellViewHolder(itemView)
            }
        }

        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val titleView: TextView = itemView.findViewById(R.id.titleView)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitleView)
    }

    // Data Class
    private data class ItemData(
        val title: String,
        val subtitle: String,
        val icon: Drawable
    )
}

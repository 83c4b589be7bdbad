/*
 * Shows a storage browsing screen as a grouped list: one fixed group of three entry points (whole
 * storage, Movies, Downloads) and, when saved paths exist, a browsing-history group built from
 * UserDefault.lastStoragePaths. Each onResume checks storage permission; with it the list is
 * filled through loadData, without it an empty view is shown whose action asks for permission and
 * loads the data once it is granted. The list callbacks read dataList and historyDatas by group
 * and child index, and taps open FileListActivity with a root path, a sub path and a root name.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.activity.sub.FileListActivity
import com.dordeza.rplayer.manager.PermissionsHelper
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.channel
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resDrawable
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.viewHolder.HuaweiTipsViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GroupCellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import java.io.File

class FileMainActivity : BaseListActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, FileMainActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the placeholder shown while permission is missing; onResume removes it before checking
     * again, so an old one is not left on screen.
     */
    internal var emptyView: View? = null
    internal var hasPermission = false
    private val permissionHelper = PermissionsHelper(this)

    private var dataList = mutableListOf<ItemData>()
    private var historyDatas = mutableListOf<HistoryItemData>()
    /**
     * Resolved once when the activity is built; used both as FileListActivity roots and as the
     * prefixes that sort history paths.
     */
    val storagePath: String = Environment.getExternalStorageDirectory().absolutePath
    val moviesPath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath
    val downloadsPath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath

    private data class ItemData(val title: String, val subtitle: String, val imageResId: Int)
    private data class HistoryItemData(val title: String, val count: Int, val rootPath: String, val subPath: String, val rootName: String)

    override fun getHeaderText(): String = resString(R.string._Storage)

    override fun initOther() {
        /**
         * The order of these three entries must match the child indices 0, 1 and 2 in onClick.
         */
        dataList.add(ItemData(resString(R.string._All_Videos), resString(R.string._Browse_all_videos), R.drawable.smb_server))
        dataList.add(ItemData(resString(R.string._Movies), resString(R.string._Browse_videos_in_the_movies_folder), R.drawable.icon_movies))
        dataList.add(ItemData(resString(R.string._Downloads), resString(R.string._Browse_videos_in_the_downloads_folder), R.drawable.icon_downloads))
    }

    override fun onResume() {
        super.onResume()
        hasPermission = permissionHelper.hasStoragePermissions()
        emptyView?.removeSelf()
        if (hasPermission) {
            recyclerView.visibility = View.VISIBLE
            loadData()
        } else {
            showEmptyView()
        }
    }

    /**
     * Rebuilds the history from scratch, skipping saved paths that no longer exist, are not
     * directories, or lie outside all three roots. For example, with downloadsPath /s/Download and
     * the path /s/Download/Shows, rootName is Downloads, subPath is Shows and the title is
     * Downloads/Shows.
     */
    internal fun loadData() {
        historyDatas.clear()
        for (path in UserDefault.lastStoragePaths) {
            val file = File(path)
            if (file.exists() && file.isDirectory) {
                val rootName: String
                val rootPath: String
                // Downloads and Movies lie inside the storage root, so they are matched first.
                if (path.startsWith(downloadsPath)) {
                    rootName = "Downloads"
                    rootPath = downloadsPath
                } else if (path.startsWith(moviesPath)) {
                    rootName = "Movies"
                    rootPath = moviesPath
                } else if (path.startsWith(storagePath)) {
                    rootName = "Storage"
                    rootPath = storagePath
                } else continue
                // Takes the text after the root and its slash; if the path equals the root
                // exactly, the separator is not found and the whole path is kept.
                val subPath = path.split("${rootPath}/").last()
                // Counts direct entries, files and folders alike, and uses 0 when listFiles
                // returns null, such as on a read failure.
                val count = file.listFiles()?.size ?: 0
                historyDatas.add(HistoryItemData("$rootName/$subPath", count, rootPath, subPath, rootName))
            }
        }
        // Called only after historyDatas is complete, so the group and child counts read by the
        // list match the data.
        adapter.reload()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        return when (type) {
            // Child rows use LineCellViewHolder and group headers use GroupCellViewHolder, which
            // bindViewHolder and onClick cast to by item type.
            CommonListViewType.Child -> LineCellViewHolder.create(parent)
            CommonListViewType.Group -> GroupCellViewHolder.create(parent)
            else -> null!!
        }
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        // Group headers get a fixed height from resources, while rows size themselves to their
        // text.
        return if (type == CommonListViewType.Group) resValue(R.dimen.common_cell_group_height).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Group 0 always exists; the history group is added only when it has entries, so index 1
     * always means history.
     */
    override fun numOfGroup(): Int = if (historyDatas.isEmpty()) 1 else 2

    override fun numOfChild(groupIndex: Int) = when (groupIndex) {
        0 -> dataList.size
        1 -> historyDatas.size
        else -> 1
    }

    override fun hasSeparatorOfGroup(groupIndex: Int) = when (groupIndex) {
        // Only the history group asks for a separator.
        1 -> true
        else -> false
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            if (viewHolder.groupIndex == 0) {
                val data = dataList[viewHolder.childIndex]
                (viewHolder as LineCellViewHolder).apply {
                    selectView.visibility = View.GONE
                    progressView.visibility = View.GONE
                    titleView.text = data.title
                    subtitleView.text = data.subtitle
                    setDrawable(resTintDrawable(data.imageResId, resColor(R.color.blue)))
                }
            } else if (viewHolder.groupIndex == 1) {
                (viewHolder as LineCellViewHolder).apply {
                    selectView.visibility = View.GONE
                    progressView.visibility = View.GONE
                    titleView.text = historyDatas[viewHolder.childIndex].title
                    // The subtitle is the entry count followed by the items string, e.g. 5 items.
                    subtitleView.text = "${historyDatas[viewHolder.childIndex].count} ${resString(R.string._items)}"
                    setDrawable(resDrawable(R.drawable.bookmark_folder))
                }
            }
        } else if (viewHolder.itemType == CommonListViewType.Group) {
            (viewHolder as GroupCellViewHolder).textView.text = resString(R.string.Browsing_history)
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            if (viewHolder.groupIndex == 0) {
                when (viewHolder.childIndex) {
                    // The fixed entries open their root with an empty sub path.
                    0 -> FileListActivity.start(this, storagePath, "", "Storage")
                    1 -> FileListActivity.start(this, moviesPath, "", "Movies")
                    2 -> FileListActivity.start(this, downloadsPath, "", "Downloads")
                }
            } else if (viewHolder.groupIndex == 1) {
                historyDatas[viewHolder.childIndex].apply {
                    // History entries reopen the stored root, with its sub path and root name.
                    FileListActivity.start(this@FileMainActivity, rootPath, subPath, rootName)
                }
            }
        }
    }

    private fun showEmptyView() {
        recyclerView.visibility = View.GONE

        // The empty view's action runs the permission request; on the huawei channel a tips
        // overlay is shown first and hidden after the result arrives, whether or not permission
        // was granted.
        emptyView = EmptyViewHolder.showWithType(
            contentView,
            EmptyViewHolder.EmptyViewType.Album,
            getHeaderText()
        ) {
            var hideTopViewHandler: (() -> Unit)? = null
            if (channel == "huawei") {
                hideTopViewHandler = HuaweiTipsViewHolder.show(topLayer)
            }

            permissionHelper.requestStoragePermissions { isGranted ->
                hasPermission = isGranted
                if (hasPermission) {
                    // On a grant, this does the same work as onResume's permitted branch, so the
                    // list appears without waiting for the next resume.
                    emptyView?.removeSelf()
                    recyclerView.visibility = View.VISIBLE
                    loadData()
                }
                hideTopViewHandler?.invoke()
            }
        }
    }

    override fun getColumn(): Int = 1
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the system result on to permissionHelper, which made the request in
        // showEmptyView.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

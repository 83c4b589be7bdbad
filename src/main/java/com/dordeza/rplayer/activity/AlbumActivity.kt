/*
 * Shows the videos that FileManager.getList returns for the public DCIM directory as a grouped
 * list, with one group per local calendar day and the newest first, in either a grid or a line
 * style. On start the activity checks storage permission and either loads the data or shows an
 * empty view whose action asks for permission and loads once it is granted. Loading fills
 * videoInfoList and groupDataList and then reloads the adapter. The BaseListActivity callbacks
 * then read groupDataList by group and child index, bindViewHolder fills cells through updateCell,
 * and onClick either starts playback or toggles playlist membership, depending on the activity
 * mode.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity.ActivityModeType
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.FileManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.PermissionsHelper
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.fileToVideoInfo
import com.dordeza.rplayer.utils.getChannel
import com.dordeza.rplayer.utils.getDateString
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.getVideoSubtitle
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.timeFormatted
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.viewHolder.HuaweiTipsViewHolder
import com.dordeza.rplayer.viewHolder.LoadingViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GridCellViewHolder
import com.dordeza.rplayer.widget.GroupCellViewHolder
import com.dordeza.rplayer.widget.ICellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import com.dordeza.rplayer.widget.VideoCellGroupData
import com.dordeza.rplayer.widget.VideoCellItemData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlbumActivity : BaseListActivity() {

    companion object {
        /**
         * The mode travels as its ordinal under the "type" extra, so the receiving side must map
         * it back by position, and reordering ActivityModeType entries changes which mode is
         * received.
         */
        fun start(context: Context, type: ActivityModeType = ActivityModeType.Normal) {
            val intent = Intent(context, AlbumActivity::class.java)
            intent.putExtra("type", type.ordinal)
            context.startActivity(intent)
        }
    }

    private val permissionHelper = PermissionsHelper(this)
    private var emptyView: View? = null

    override fun initOther() {
        navBtn1.visibility = View.VISIBLE
        navBtn1.setOnClickListener {
            // Flips the stored style between 0 and 1. Column count, item height and view holder
            // class all depend on cellStyle, so the list is fully reloaded rather than just
            // rebound.
            UserDefault.listCellStyle = if (UserDefault.listCellStyle == 0) 1 else 0
            updateNavBtn()
            forceReloadRecyclerView()
        }
        updateNavBtn()

        hasPermission = permissionHelper.hasStoragePermissions()
        if (hasPermission) {
            loadAlbumData()
        } else {
            showEmptyView()
        }
    }
    
    /**
     * Every scanned video, newest first. onClick builds the play queue from this list in the same
     * order.
     */
    private var videoInfoList = listOf<VideoInfo>()
    /**
     * One group per day key, in newest-first order. The group and child indexes used by the
     * adapter callbacks point into this list.
     */
    private val groupDataList = mutableListOf<VideoCellGroupData<VideoInfo>>()
    /**
     * Holds the function returned by callDelay. It is invoked once results arrive and again in
     * onStop, and it is cleared after loading so a later onStop does not call it a second time.
     */
    private var rmDelay: (()->Unit)? = null
    var hasPermission = false
    private fun loadAlbumData() {
        val dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
        val dir = File(dcimPath)
        var rmLoading: (()->Unit)? = null

        // The loading view is created only inside the delayed callback, so rmLoading stays null if
        // that callback has not run by the time results arrive, and rmLoading?.invoke() then does
        // nothing.
        rmDelay = callDelay(500) {
            rmLoading = LoadingViewHolder.show(topLayer)
        }
        FileManager.getList(this, dir, true) { it ->
            videoInfoList = it.map { fileToVideoInfo(it, PlayVideoType.Album) }.sortedBy { it.date }.reversed()
            // Group the videos by the day they were taken
            for (info in videoInfoList) {
                // The pattern has no zero padding and includes year, month and day, so two videos
                // share a key exactly when they fall on the same local day. A new formatter is
                // built for each item.
                val dateCode = SimpleDateFormat("y-M-d", Locale.getDefault()).format(Date(info.date))
                // Because videoInfoList is already newest first, groups are appended newest first
                // and the items inside each group also stay newest first. The lookup is a linear
                // scan over the existing groups.
                var groupData = groupDataList.firstOrNull { it.dateCode == dateCode }
                if (groupData == null) {
                    groupData = VideoCellGroupData("", info.date, dateCode, mutableListOf())
                    groupDataList.add(groupData)
                }
                groupData.items.add(VideoCellItemData(false, info))
            }
            for (groupData in groupDataList) {
                // Titles are built after grouping so that the count is final. A day with three
                // videos gets its date string followed by "  |  3 " and the items string.
                groupData.title = getDateString(groupData.date) + "  |  " + groupData.items.size + " " + resString(R.string._items)
            }

            rmDelay?.invoke()
            rmDelay = null
            rmLoading?.invoke()
            adapter.reload()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds only the rows currently on screen, so progress and playlist marks changed in
        // another activity show up on return. For example, first 4 and last 9 notify 6 items
        // starting at 4. Both values are -1 when nothing is visible, which skips the call.
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first >= 0 && last >= 0) {
            adapter.notifyItemRangeChanged(first, last - first + 1)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cached bitmaps are released while paused. Cells get their images again because rebinding
        // runs updateCell, which reloads from disk.
        ImageManager.releaseBitmapCache()
    }
    
    override fun onStop() {
        super.onStop()
        rmDelay?.invoke()
    }

    override fun getHeaderText(): String {
        return resString(R.string._Album)
    }

    override fun hasSeparatorOfGroup(groupIndex: Int): Boolean {
        return true
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        if (type == CommonListViewType.Group) {
            return resValue(R.dimen.common_cell_group_height).toInt()
        }
        else {
            // In grid style a cell is square, taking its height from its width. In line style a
            // cell sizes to its content.
            return if (cellStyle == 0) getItemWidth(type) else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun getColumn(): Int {
        return if (cellStyle == 0) 3 else 1
    }

    override fun numOfChild(groupIndex: Int): Int {
        return groupDataList[groupIndex].items.size
    }

    override fun numOfGroup(): Int {
        return groupDataList.size
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        if (type == CommonListViewType.Child) {
            if (cellStyle == 0) {
                return GridCellViewHolder.create(parent)
            }
            else {
                return LineCellViewHolder.create(parent)
            }
        }
        else if (type == CommonListViewType.Group) {
            return GroupCellViewHolder.create(parent)
        }
        else {
            return null!!
        }
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            val holder = viewHolder as ICellViewHolder
            val data = groupDataList[viewHolder.groupIndex].items[viewHolder.childIndex]
            // Prefers the manager's stored copy, which may hold metadata loaded after the scan,
            // and falls back to the scanned object. The tag records which video this recycled
            // holder now shows.
            var info = VideoInfoManager.getInfo(data.data.vid) ?: data.data
            holder.tag = info.vid

            updateCell(holder, info)

            // Metadata is requested only while the size is unknown and no earlier load has failed,
            // so failed videos are not retried on every bind.
            if ((info.videoWidth == 0 || info.videoHeight == 0) && !info.isFail) {
                VideoInfoManager.loadMetaData(this, info, holder, true) { info, viewHolder ->
                    updateCell(viewHolder, info)
                    // The same video can appear in any visible cell. Every visible holder is
                    // offered the result, and updateCell ignores those whose tag is a different
                    // vid. The loop covers first through last inclusive.
                    val first = layoutManager.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()
                    var p = first
                    while (p <= last) {
                        val viewHolder2 = recyclerView.findViewHolderForAdapterPosition(p)
                        if (viewHolder2 is ICellViewHolder) {
                            updateCell(viewHolder2, info)
                        }
                        if (p == last) {
                            break
                        }
                        p++
                    }
                }
            }
        }
        else if (viewHolder.itemType == CommonListViewType.Group) {
            val data = groupDataList[viewHolder.groupIndex]
            (viewHolder as GroupCellViewHolder).textView.text = data.title
        }
    }
    
    private fun updateCell(viewHolder: ICellViewHolder, info: VideoInfo) {
        // A holder recycled for another video before an asynchronous result arrived drops that
        // stale result.
        if (viewHolder.tag != info.vid) {
            return
        }

        viewHolder.selectView.visibility = View.GONE

        if (viewHolder is LineCellViewHolder) {
            // In playlist mode the selection state and the right view mirror PlaylistContext
            // membership, and progress is hidden.
            if (type == ActivityModeType.Playlist) {
                viewHolder.progressView.visibility = View.GONE
                viewHolder.itemView.isSelected = PlaylistContext.has(info.vid)
                viewHolder.rightView.visibility = if (viewHolder.itemView.isSelected) View.VISIBLE else View.GONE
            }
            else {
                if (info.firstTime > 0 && info.duration > 0) {
                    // Shows how far firstTime is through the duration. For example, firstTime 30
                    // with duration 120 gives 0.25. Both values must be positive, which also
                    // avoids dividing by zero.
                    viewHolder.progressView.progress = info.firstTime.toFloat() / info.duration.toFloat()
                    viewHolder.progressView.visibility = View.VISIBLE
                }
                else {
                    viewHolder.progressView.visibility = View.GONE
                }
            }

            viewHolder.titleView.text = info.name.getFileName()
            viewHolder.subtitleView.text = info.getVideoSubtitle()
        }
        else if (viewHolder is GridCellViewHolder) {
            viewHolder.titleView.visibility = View.GONE
            viewHolder.subtitleView.text = info.duration.timeFormatted()
        }

        // The image path is stored on the view so the disk-load callback can discard a bitmap that
        // arrives after the view has been rebound to another path.
        viewHolder.imageView.tag = info.imagePath
        viewHolder.setPlaceholder()

        // The thumbnail is loaded only once the size is known. Until then the placeholder stays,
        // and the metadata callback calls updateCell again, which loads the image.
        if (info.videoWidth > 0 && info.videoHeight > 0 && !info.isFail) {
            ImageManager.loadDiskImage(this, info.imagePath, viewHolder) { bitmap: Bitmap?, imagePath: String, viewHolder: ICellViewHolder ->
                if (bitmap != null) {
                    if (viewHolder.imageView.tag == imagePath) {
                        viewHolder.setImage(bitmap)
                    }
                }
            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            val data = groupDataList[viewHolder.groupIndex].items[viewHolder.childIndex]
            // A video whose info the manager does not hold cannot be played or toggled, so the
            // click is ignored.
            val info = VideoInfoManager.getInfo(data.data.vid) ?: return
            if (type == ActivityModeType.Normal) {
                var list = mutableListOf<VideoInfo>()
                // The queue contains only videos with stored info and a known width, kept newest
                // first. If the clicked video is not among them, indexOf gives -1 and nothing
                // starts.
                for (video in videoInfoList) {
                    val storedInfo = VideoInfoManager.getInfo(video.vid)
                    if (storedInfo != null && storedInfo.videoWidth > 0) {
                        list.add(storedInfo)
                    }
                }
                val playIndex = list.indexOf(info)
                if (playIndex in 0 until list.size && list.isNotEmpty()) {
                    PlayerContext.playList = list
                    PlayerContext.playIndex = playIndex
                    PlayerContext.playFromType = PlayFromType.Album
                    PlayerActivity.start(this)
                }
            }
            else if (type == ActivityModeType.Playlist) {
                // Toggles membership and mirrors it the same way updateCell does, so the cell is
                // correct without a rebind.
                val cellHolder = viewHolder as LineCellViewHolder
                if (PlaylistContext.has(info.vid)) {
                    PlaylistContext.remove(info.vid)
                    cellHolder.itemView.isSelected = false
                }
                else {
                    PlaylistContext.add(info.vid)
                    cellHolder.itemView.isSelected = true
                }
                cellHolder.rightView.visibility = if (cellHolder.itemView.isSelected) View.VISIBLE else View.GONE
            }
        }
    }

    private fun updateNavBtn() {
        // In playlist mode the style button is hidden, so the style cannot change during
        // selection.
        if (type == ActivityModeType.Playlist) {
            navBtn1.visibility = View.GONE
            return
        }
        if (cellStyle == 0) {
            navBtn1.setImageResource(R.drawable.nav_list)
        }
        else {
            navBtn1.setImageResource(R.drawable.nav_flow)
        }
    }

    private fun showEmptyView() {
        recyclerView.visibility = View.GONE
        emptyView = EmptyViewHolder.showWithType(contentView, EmptyViewHolder.EmptyViewType.Album, getHeaderText()) {
            // On the "huawei" channel a tips overlay covers the permission request. It is removed
            // after the result, whether or not permission was granted.
            val rm = if (getChannel() == "huawei") HuaweiTipsViewHolder.show(topLayer) else null
            permissionHelper.requestStoragePermissions { granted: Boolean ->
                hasPermission = granted
                if (hasPermission) {
                    // On grant the empty view is removed and the list is shown again before
                    // loading starts.
                    this.emptyView?.removeSelf()
                    recyclerView.visibility = View.VISIBLE
                    loadAlbumData()
                }
                rm?.invoke()
            }
        }
    }
}

/*
 * Lists one folder under a root path as a grid or a list of rows, with a scrolling breadcrumb bar
 * for going back up. The open folder is kept as a stack of segments in paths. A folder tap pushes
 * a name and a breadcrumb tap cuts the stack; both save the scroll offset of the folder being
 * left, then call reloadData. reloadData rebuilds curPath, lists the folder through FileManager,
 * fills dataList with FolderData and VideoInfo entries and slides the list in. MoveFile mode shows
 * only folders plus a button that records the target path, and Playlist mode toggles
 * PlaylistContext membership instead of playing.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.activity.base.BaseActivity.ActivityModeType
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.FileManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.LocalContext
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.fileToVideoInfo
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.getVideoSubtitle
import com.dordeza.rplayer.utils.resBitmap
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.timeFormatted
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.viewHolder.LoadingViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GridCellViewHolder
import com.dordeza.rplayer.widget.ICellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import java.io.File

class FileListActivity: BaseListActivity() {

    companion object {

        /**
         * The extras are read back in initOther, which requires rootPath, subPath and name to be
         * present; type travels as its enum ordinal.
         */
        fun start(context: Context, rootPath: String, subPath: String, name: String, type: ActivityModeType = ActivityModeType.Normal) {
            val intent = Intent(context, FileListActivity::class.java)
            intent.putExtra("rootPath", rootPath)
            intent.putExtra("subPath", subPath)
            intent.putExtra("name", name)
            intent.putExtra("type", type.ordinal)
            context.startActivity(intent)
        }
    }

    /**
     * A folder row; title is the folder's own name and is the segment pushed onto paths when the
     * row is opened, and subtitle is the ready-made count text.
     */
    private data class FolderData(val title: String, val subtitle: String)

    private lateinit var rootPath: String
    private lateinit var subPath: String
    private lateinit var rootName: String
    /**
     * Holds both FolderData and VideoInfo entries; because the list has a single group, a cell's
     * childIndex is its index here.
     */
    private var dataList: MutableList<Any> = mutableListOf()
    /**
     * Index 0 is rootPath itself, shown as rootName; later entries are single folder names, e.g.
     * rootPath "/sdcard" and subPath "Movies/2020" give ["/sdcard", "Movies", "2020"] and the
     * folder "/sdcard/Movies/2020".
     */
    private val paths = mutableListOf<String>()
    private lateinit var pathScrollView: HorizontalScrollView
    private lateinit var pathView: LinearLayout
    /**
     * Scroll offset per absolute folder path, saved when a folder is left and reapplied after its
     * listing returns.
     */
    private var scrollYMap: MutableMap<String, Int> = mutableMapOf()
    /**
     * The folder whose listing should be shown; listings that return for any other path are
     * dropped by comparing against it.
     */
    private var curPath = ""
    private var tween: Tween? = null
    private lateinit var moveBtn: TextView
    /**
     * True when entering a subfolder and false when going back through the breadcrumbs; it picks
     * the side the list slides in from.
     */
    private var isAnimForward: Boolean = true
    private var emptyView: View? = null

    override fun initOther() {
        rootPath = intent.getStringExtra("rootPath")!!
        subPath = intent.getStringExtra("subPath")!!
        rootName = intent.getStringExtra("name")!!
        paths.add(rootPath)
        // An empty subPath adds no segment, so the root itself is opened.
        if (subPath.isNotEmpty()) {
            paths.addAll(subPath.split("/"))
        }
        pathScrollView = HorizontalScrollView(this)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 44.dp2px())
        layoutParams.setMargins(18.dp2px(), 0, 18.dp2px(), 0)
        pathScrollView.layoutParams = layoutParams
        pathScrollView.isHorizontalScrollBarEnabled = false
        // Inserted as the second child of mainView rather than appended.
        mainView.addView(pathScrollView, 1)
        pathView = LinearLayout(this)
        val pathViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pathView.layoutParams = pathViewParams
        pathScrollView.addView(pathView)
        navBtn1.visibility = View.VISIBLE
        // Flips the stored style between 0 and 1, then rebuilds the list so column count, item
        // height and cell class are chosen again.
        navBtn1.setOnClickListener {
            if (UserDefault.listCellStyle == 0) {
                UserDefault.listCellStyle = 1
            } else {
                UserDefault.listCellStyle = 0
            }
            updateNavBtn()
            forceReloadRecyclerView()
        }
        updateNavBtn()
        navTitleView.alpha = 1f
        navTitleView.visibility = View.VISIBLE

        // moveBtn is lateinit and only set in MoveFile mode; reloadData touches it only in that
        // same mode.
        if (type == ActivityModeType.MoveFile) {
            val moveButtonView = LayoutInflater.from(this).inflate(R.layout.bottom_move_view, mainView, false)
            moveBtn = moveButtonView.findViewById(R.id.moveBtn)
            moveBtn.text = R.string._Move_Here.resString()
            moveBtn.setOnClickListener {
                // curPath here is the folder listed at the moment of the tap.
                LocalContext.targetPath = curPath
                finish()
            }
            mainView.addView(moveButtonView)
        }

        reloadData()
    }

    /**
     * One label per segment; every label but the last pops the stack back to its level, e.g. with
     * 4 segments a tap on i = 1 clears indices 2 and 3, leaving 2.
     */
    private fun updatePathView() {
        pathView.removeAllViews()
        for (i in paths.indices) {
            val view = LayoutInflater.from(this).inflate(R.layout.file_nav_text_view, pathView, false) as LinearLayout
            val textView: TextView = view.findViewById(R.id.textView)
            textView.text = paths[i]
            if (i == 0) {
                textView.text = rootName
            }
            if (i < paths.lastIndex) {
                view.setOnClickListener {
                    // Saved before paths changes, while curPath still names the folder being left.
                    scrollYMap[curPath] = recyclerViewScrollY
                    paths.subList(i + 1, paths.size).clear()
                    isAnimForward = false
                    reloadData()
                }
            }
            pathView.addView(view)
        }
        // Posted so the scroll runs after layout, when pathView.width includes the new labels,
        // which brings the deepest segment into view.
        pathScrollView.post {
            pathScrollView.smoothScrollTo(pathView.width, 0)
        }
    }

    private fun updateTitle() {
        var title = paths.last()
        // At the root the only segment is rootPath, so rootName is shown in its place.
        if (paths.size == 1) {
            title = rootName
        }
        navTitleView.text = title
    }

    /**
     * Joins segments with "/", using index 0 as the full root path.
     */
    private fun getCurPath(): String {
        var path = rootPath
        for (i in 1 until paths.size) {
            path += "/" + paths[i]
        }
        return path
    }

    /**
     * Holds what callDelay returns; invoking it drops the pending loading-view show, and it is set
     * to null once a listing completes.
     */
    private var rmDelay:(() -> Unit)? = null
    private fun reloadData() {
        var path = rootPath
        for (i in 1 until paths.size) {
            path += "/" + paths[i]
        }
        curPath = getCurPath()
        // The old folder's cells are removed at once so they do not show while the new listing
        // runs.
        dataList.clear()
        adapter.notifyDataSetChanged()
        // Set only if the 500 ms delay fired; invoking it removes the loading view again.
        var rmLoading: (()-> Unit)? = null
        // the loading view only appears when listing takes longer than 500 ms; a previous
        // listing's pending show is dropped first
        rmDelay?.invoke()
        rmDelay = 500.callDelay {
            rmLoading = LoadingViewHolder.show(topLayer)
        }
        FileManager.getList(this, File(path), false) { data ->
            // A listing that returns after another folder was opened is dropped, with its loading
            // view.
            if (path != curPath) {
                rmLoading?.invoke()
                return@getList
            }
            if (type == ActivityModeType.MoveFile) {
                // Only directories are offered as targets, skipping any directory that is itself
                // among the files being moved.
                data.forEach { file ->
                    if (file.isDirectory) {
                        if (!LocalContext.moveFiles.map { it.absolutePath }.contains(file.absolutePath)) {
                            // Counts the folder's entries that pass videoOrFolderFilter; a folder
                            // whose listFiles returns null counts 0.
                            val itemNum = FileManager.videoOrFolderFilter(file.listFiles()?.toList()?: listOf()).size
                            val folderName = file.name
                            val subtitle = "$itemNum ${R.string._items.resString()}"
                            val folderData = FolderData(folderName, subtitle)
                            dataList.add(folderData)
                        }
                    }
                }
                // Moving into the folder that already holds the first moved file is not allowed,
                // so the button is disabled there.
                moveBtn.isEnabled = LocalContext.moveFiles[0].parent!! != curPath
            } else {
                data.forEach { file ->
                    if (file.isDirectory) {
                        val itemNum = FileManager.videoOrFolderFilter(file.listFiles()?.toList()?: listOf()).size
                        val folderName = file.name
                        val subtitle = "$itemNum ${R.string._items.resString()}"
                        val folderData = FolderData(folderName, subtitle)
                        dataList.add(folderData)
                    } else {
                        dataList.add(file.fileToVideoInfo(PlayVideoType.File))
                    }
                }
            }
            // Listing finished: the pending show is cancelled and any loading view already shown
            // is removed.
            rmDelay?.invoke()
            rmDelay = null
            rmLoading?.invoke()
            showEmptyViewIfNeed()
            adapter.reload()
            // A running tween is cancelled first so two animations never drive the list's X and
            // alpha at once.
            tween?.cancel()
            tween = null
            // The list slides from +200 to 0 when going deeper and from -200 to 0 when going back,
            // while fading in from 0 to 1.
            val offsetX = if (isAnimForward) 200 else -200
            tween = Tween(recyclerView).apply {
                addProperty(Tween.PropertyType.X, offsetX, 0)
                addProperty(Tween.PropertyType.Alpha, 0, 1)
                start()
            }
            // recyclerViewScrollY is set by hand to the restored offset so the next save records
            // it correctly.
            if (scrollYMap.contains(curPath)) {
                recyclerView.scrollBy(0, scrollYMap[curPath]!!)
                recyclerViewScrollY = scrollYMap[curPath]!!
            }
        }
        // Title and breadcrumbs update right away, before the asynchronous listing returns.
        updateTitle()
        updatePathView()
    }

    override fun onRestart() {
        super.onRestart()
        // Visible cells are refreshed on return so changes made elsewhere, such as play progress,
        // show. For example first = 4 and last = 9 refreshes 6 items.
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first >= 0 && last >= 0) {
            adapter.notifyItemRangeChanged(first, last - first + 1)
        }
    }

    override fun onPause() {
        super.onPause()
        ImageManager.releaseBitmapCache()
    }

    override fun onStop() {
        super.onStop()
        // Drops a pending loading-view show so it does not appear while the screen is stopped.
        rmDelay?.invoke()
    }

    override fun hasHeader(): Boolean {
        return false
    }

    /**
     * One group with no header, whose children are the dataList entries.
     */
    override fun numOfGroup(): Int {
        return 1
    }

    override fun numOfChild(group: Int): Int {
        return dataList.size
    }

    /**
     * Grid style (cellStyle 0) uses 3 columns; any other value uses a single column of rows.
     */
    override fun getColumn(): Int {
        return if (cellStyle == 0) {
            3
        } else {
            1
        }
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        // Grid cells are square, their height equal to the column width; rows size to their
        // content.
        return if (cellStyle == 0) {
            getItemWidth(type)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        when (type) {
            CommonListViewType.Child -> {

            }
            else -> {
                // only child cells are expected here
                null!!
            }
        }
        // The cell class follows the same cellStyle test as getColumn and getItemHeight, so the
        // holders match the layout.
        val vh = if (cellStyle == 0) {
            GridCellViewHolder.create(parent)
        } else {
            LineCellViewHolder.create(parent)
        }
        return vh
    }

    override fun bindViewHolder(holder: CommonListViewHolder) {
        when (holder.itemType) {
            CommonListViewType.Child -> {
                val vh = holder as ICellViewHolder
                // The bounds check skips holders whose index no longer fits after dataList was
                // cleared for a new folder.
                if (holder.childIndex in 0 until dataList.size) {
                    val any = dataList[holder.childIndex]
                    if (any is VideoInfo) {
                        // The cached entry from VideoInfoManager is preferred over the listed one;
                        // the holder's tag is set to the vid so later asynchronous updates can
                        // check that the cell still shows this video.
                        val videoInfo = VideoInfoManager.getInfo(any.vid)?: any
                        vh.tag = any.vid
                        updateCell(videoInfo, vh)
                        // Metadata is requested only while dimensions are unknown and no earlier
                        // load has failed; its callback goes back through updateCell, which checks
                        // the tag.
                        if ((videoInfo.videoWidth == 0 || videoInfo.videoHeight == 0) && videoInfo.isFail == false) {
                            VideoInfoManager.loadMetaData(this, videoInfo, vh, true) { data, viewHolder ->
                                updateCell(data, viewHolder)
                            }
                        }
                    } else {
                        vh.tag = null
                        updateCell(any, vh)
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Holders are reused between folders and videos, so the placeholder, image tag and selection
     * view are reset before each fill.
     */
    private fun updateCell(any: Any, vh: ICellViewHolder) {
        vh.setPlaceholder()
        vh.imageView.tag = null
        vh.selectView.visibility = View.GONE
        if (any is VideoInfo) {
            // Skipped when the holder has since been bound to another video, which matters for
            // metadata callbacks that arrive late.
            if (vh.tag == any.vid) {
                // Grid video cells hide the title and show the duration with a small margin; the
                // folder branch restores the title and a 30 dp margin, and both branches set these
                // because holders are reused.
                if (vh is GridCellViewHolder) {
                    vh.titleView.visibility = View.GONE
                    val lp = vh.subtitleView.layoutParams as ViewGroup.MarginLayoutParams
                    lp.bottomMargin = R.dimen.space_small.resValue().toInt()
                    vh.subtitleView.layoutParams = lp
                    vh.subtitleView.text = any.duration.timeFormatted()
                } else if (vh is LineCellViewHolder) {
                    // In Playlist mode the row's selected state and right view show membership in
                    // PlaylistContext, with no progress bar.
                    if (type == ActivityModeType.Playlist ) {
                        vh.progressView.visibility = View.GONE
                        vh.itemView.isSelected = PlaylistContext.has(any.vid)
                        if (vh.itemView.isSelected) {
                            vh.rightView.visibility = View.VISIBLE
                        } else {
                            vh.rightView.visibility = View.GONE
                        }
                    } else {
                        // Progress is the watched fraction, e.g. firstTime 300 and duration 1200
                        // give 0.25; both must be above 0.
                        if (any.firstTime > 0 && any.duration > 0) {
                            vh.progressView.progress = any.firstTime.toFloat() / any.duration.toFloat()
                            vh.progressView.visibility = View.VISIBLE
                        } else {
                            vh.progressView.visibility = View.GONE
                        }
                    }
                    vh.titleView.text = any.name.getFileName()
                    vh.subtitleView.text = any.getVideoSubtitle()
                }
                // The requested path is stored on the image view, and the callback sets the bitmap
                // only if the tag still matches, so a reused cell never gets another video's
                // thumbnail.
                vh.imageView.tag = any.imagePath
                ImageManager.loadDiskImage(this, any.imagePath, vh) { data, tag, vh ->
                    if (data != null && vh.imageView.tag == tag) {
                        vh.setImage(data)
                    }
                }

            }
        } else if (any is FolderData) {
            if (vh is GridCellViewHolder) {
                vh.titleView.visibility = View.VISIBLE
                val lp = vh.subtitleView.layoutParams as ViewGroup.MarginLayoutParams
                lp.bottomMargin = (30).dp2px()
                vh.subtitleView.layoutParams = lp
                vh.titleView.text = any.title
                vh.subtitleView.text = any.subtitle
                vh.setImage(folderBmpBig)
            } else if (vh is LineCellViewHolder) {
                vh.progressView.visibility = View.GONE
                vh.titleView.text = any.title
                vh.subtitleView.text = any.subtitle
                val imageViewLayoutParams = vh.imageView.layoutParams
                imageViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                imageViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                vh.imageView.layoutParams = imageViewLayoutParams
                vh.imageView.setImageBitmap(folderBmpSmall)
            }
        }
    }

    /**
     * Decoded once, on first use by a folder cell.
     */
    private val folderBmpBig by lazy { R.drawable.folder_big.resBitmap() }
    private val folderBmpSmall by lazy { R.drawable.bookmark_folder.resBitmap() }

    override fun onClick(holder: CommonListViewHolder) {
        val any = dataList[holder.childIndex]
        if (any is VideoInfo) {
            // A video not yet in VideoInfoManager's cache ignores the tap.
            val videoInfo = VideoInfoManager.getInfo(any.vid)?: return
            if (type == ActivityModeType.Normal) {
                // The play queue holds only cached videos with a known width, in list order, e.g.
                // [folder, A with width 0, B, C] and a tap on C give [B, C] and index 1.
                val videoList = mutableListOf<VideoInfo>()
                dataList.forEach {
                    if (it is VideoInfo) {
                        val item = VideoInfoManager.getInfo(it.vid)?: return@forEach
                        if (item.videoWidth > 0) {
                            videoList.add(item)
                        }
                    }
                }
                val index = videoList.indexOf(videoInfo)
                // The index is -1 when the tapped video's width is still 0, and then nothing
                // plays.
                if (index in videoList.indices && videoList.isNotEmpty()) {
                    // Recent storage paths stay unique, newest first, and capped at 10: a new path
                    // goes to the front and an 11th entry is dropped, while a known path moves to
                    // the front.
                    val ls = UserDefault.lastStoragePaths.toMutableList()
                    val p = getCurPath()
                    if (!ls.contains(p)) {
                        ls.add(0, p)
                        if (ls.size > 10) {
                            ls.removeAt(ls.size - 1)
                        }
                    } else {
                        ls.remove(p)
                        ls.add(0, p)
                    }
                    UserDefault.lastStoragePaths = ls
                    // PlayerContext is filled before PlayerActivity starts.
                    PlayerContext.playList = videoList
                    PlayerContext.playIndex = index
                    PlayerContext.playFromType = PlayFromType.FileApp
                    PlayerActivity.start(this)
                }
            } else if (type == ActivityModeType.Playlist) {
                val vh = holder as LineCellViewHolder
                if (PlaylistContext.has(videoInfo.vid)) {
                    PlaylistContext.remove(videoInfo.vid)
                    vh.itemView.isSelected = false
                } else {
                    PlaylistContext.add(videoInfo.vid)
                    vh.itemView.isSelected = true
                }
                // The right view mirrors the new selected state, as updateCell does on bind.
                if (vh.itemView.isSelected) {
                    vh.rightView.visibility = View.VISIBLE
                } else {
                    vh.rightView.visibility = View.GONE
                }
            }
        } else if (any is FolderData) {
            // A folder tap saves the current offset, pushes the folder name and plays the forward
            // slide.
            scrollYMap[curPath] = recyclerViewScrollY
            paths.add(any.title)
            isAnimForward = true
            reloadData()
        }
    }

    private fun updateNavBtn() {
        // The style toggle is hidden in Playlist mode; elsewhere its icon follows the current
        // cellStyle.
        if (type == ActivityModeType.Playlist) {
            navBtn1.visibility = View.GONE
        } else {
            if (cellStyle == 0) {
                navBtn1.setImageResource(R.drawable.nav_list)
            } else {
                navBtn1.setImageResource(R.drawable.nav_flow)
            }
        }
    }

    private fun showEmptyViewIfNeed() {
        // MoveFile mode never shows the empty view, even for a folder with no subfolders.
        if (type == ActivityModeType.MoveFile) {
            emptyView?.visibility = View.GONE
            return
        }
        if (dataList.isEmpty()) {
            // The empty view is created once and afterwards only shown or hidden, in turn with the
            // list.
            if (emptyView == null) {
                emptyView = EmptyViewHolder.showWithType(contentView, EmptyViewHolder.EmptyViewType.EmptyVideo, null)
            }
            emptyView?.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}

/*
 * Browses a folder tree under the app's files directory in "/videos", showing subfolders and video
 * files as grid or line cells. The `paths` list is the navigation state: reloadData joins it into
 * curPath, lists that folder asynchronously through FileManager.getList into dataList, and
 * rebuilds the tappable breadcrumb row. navBtn2 toggles an editing mode where rows are selected
 * and the bottom bar moves, renames or deletes them. A move only records the files in LocalContext
 * and opens FileListActivity; the files are moved in onRestart once a target path has been set. In
 * Playlist mode the nav buttons are hidden and tapping a video toggles it in PlaylistContext,
 * while Normal mode plays the folder's videos.
 */
package com.dordeza.rplayer.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup.MarginLayoutParams
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity.ActivityModeType
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.activity.sub.FileListActivity
import com.dordeza.rplayer.activity.sub.UploadActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.FileManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.InputManager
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
import com.dordeza.rplayer.utils.getFileExt
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.getVideoSubtitle
import com.dordeza.rplayer.utils.path2Vid
import com.dordeza.rplayer.utils.resBitmap
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.timeFormatted
import com.dordeza.rplayer.viewHolder.BottomFileHolder
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.viewHolder.LoadingViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GridCellViewHolder
import com.dordeza.rplayer.widget.ICellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder
import com.dordeza.rplayer.widget.VideoCellItemData

import java.io.File

/**
 * Suppresses the lint warning for the full adapter refresh that reloadData does when it clears the
 * rows.
 */
@SuppressLint("NotifyDataSetChanged")
class LocalActivity : BaseListActivity() {

    companion object {
        fun start(context: Context, type: ActivityModeType = ActivityModeType.Normal) {
            val intent = Intent(context, LocalActivity::class.java)
            // The mode travels as its enum ordinal, so the value depends on the declaration order
            // of ActivityModeType.
            intent.putExtra("type", type.ordinal)
            context.startActivity(intent)
        }
    }

    /**
     * Set in initOther to filesDir plus "/videos"; being lateinit, nothing may read it before
     * initOther runs.
     */
    private lateinit var rootPath: String
    /**
     * One entry per visible row; data is either a VideoInfo or a FolderData, and selected is the
     * editing-mode check state.
     */
    private val dataList = ArrayList<VideoCellItemData<Any>>()
    private val rootName = resString(R.string._Local_video)

    /**
     * Index 0 holds the absolute root path and later entries hold folder names, e.g. [root, "a",
     * "b"] makes reloadData list root + "/a/b".
     */
    private val paths = ArrayList<String>()
    private lateinit var pathScrollView: HorizontalScrollView
    private lateinit var pathView: LinearLayout
    /**
     * Scroll offset saved per folder path before leaving a folder and applied again after that
     * folder is listed.
     */
    private val scrollYMap = LinkedHashMap<String, Int>()

    /**
     * Holds the callback returned by callDelay for the delayed loading view; it is invoked before
     * a new listing starts, when a listing finishes and in onStop.
     */
    private var rmDelay: (()->Unit)? = null
    private var emptyView: View? = null

    private var isEditing = false

    private lateinit var bottomViewHolder: BottomFileHolder

    /**
     * The slide-and-fade animation of the list; any running one is cancelled before the next
     * listing starts its own.
     */
    private var tween: Tween? = null

    /**
     * cellStyle 0 selects the three-column grid; any other value gives a single column of line
     * cells.
     */
    override fun getColumn(): Int {
        if (cellStyle == 0) {
            return 3
        }
        return 1
    }

    override fun hasHeader(): Boolean {
        return false
    }

    /**
     * Grid cells are square, their height equal to the computed item width.
     */
    override fun getItemHeight(type: CommonListViewType): Int {
        if (cellStyle == 0) {
            return getItemWidth(type)
        }
        return WRAP_CONTENT
    }

    override fun numOfGroup(): Int {
        return 1
    }

    override fun numOfChild(groupIndex: Int): Int {
        return dataList.size
    }

    /**
     * Only child views are ever needed, since hasHeader returns false; any other type throws.
     */
    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        return when (type) {
            CommonListViewType.Child -> {
                if (cellStyle == 0) {
                    GridCellViewHolder.create(parent)
                } else {
                    LineCellViewHolder.create(parent)
                }
            }
            else -> throw NullPointerException()
        }
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            val vh = viewHolder as ICellViewHolder
            // A holder bound with an index outside the current rows is left untouched, which
            // covers binds during a reload.
            if (viewHolder.childIndex !in 0 until dataList.size) return
            val data = dataList[viewHolder.childIndex]
            vh.selectView.isSelected = data.selected
            vh.selectView.visibility = if (isEditing) View.VISIBLE else View.GONE
            if (data.data is VideoInfo) {
                var info = data.data as VideoInfo
                // The manager's cached info is preferred because it may already carry loaded
                // metadata that the row's own copy lacks.
                info = VideoInfoManager.getInfo(info.vid) ?: info
                // updateCell draws video content only when this tag equals the info's vid, so a
                // metadata callback for a holder since rebound to another video draws no video
                // content.
                vh.tag = info.vid
                updateCell(vh, info)
                // Metadata is requested when the width or the height is unknown and no earlier
                // load has failed.
                if ((info.videoWidth == 0 || info.videoHeight == 0) && !info.isFail) {
                    VideoInfoManager.loadMetaData(this, info, vh, true) { loadedInfo, holder ->
                        updateCell(holder, loadedInfo)
                    }
                }
            } else {
                vh.tag = null
                updateCell(vh, data.data)
            }
        }
    }

    /**
     * Resets the placeholder and image tag first, because holders are recycled between videos and
     * folders, then fills the cell by the type of data.
     */
    private fun updateCell(vh: ICellViewHolder, data: Any?) {
        vh.setPlaceholder()
        vh.imageView.setTag(null)
        if (data is VideoInfo && vh.tag == data.vid) {
            if (vh is GridCellViewHolder) {
                vh.titleView.visibility = View.GONE
                vh.subtitleView.visibility = View.VISIBLE

                // The subtitle bottom margin is set on every bind, small for videos and 30 dp for
                // folders, since a recycled grid holder may carry the other type's margin.
                vh.subtitleView.layoutParams = (vh.subtitleView.layoutParams as MarginLayoutParams).apply {
                    bottomMargin = resValue(R.dimen.space_small).toInt()
                }
                vh.subtitleView.text = data.duration.timeFormatted()

            } else if (vh is LineCellViewHolder) {
                if (type == ActivityModeType.Playlist) {
                    vh.progressView.visibility = View.GONE
                    vh.itemView.isSelected = PlaylistContext.has(data.vid)
                    vh.rightView.visibility = if (vh.itemView.isSelected) View.VISIBLE else View.GONE
                } else {
                    // Progress is the share already watched; e.g. firstTime 30 and duration 120
                    // give 0.25, and either value at 0 hides the bar.
                    if (data.firstTime > 0 && data.duration > 0) {
                        vh.progressView.progress = data.firstTime / data.duration.toFloat()
                        vh.progressView.visibility = View.VISIBLE
                    } else {
                        vh.progressView.visibility = View.GONE
                    }
                }
                vh.titleView.text = data.name.getFileName()
                vh.subtitleView.text = data.getVideoSubtitle()
            }

            // The image view is tagged with the path it expects, and the load callback draws only
            // if the tag still matches, so a bitmap arriving after recycling is dropped.
            vh.imageView.tag = data.imagePath
            ImageManager.loadDiskImage(this, data.imagePath, vh) { bmp, path, v ->
                if (bmp != null && v.imageView.tag == path) {
                    v.setImage(bmp)
                }
            }
        } else if (data is FolderData) {

            if (vh is GridCellViewHolder) {
                vh.subtitleView.layoutParams = (vh.subtitleView.layoutParams as MarginLayoutParams).apply {
                    bottomMargin = dp2px(30)
                }

                vh.titleView.visibility = View.VISIBLE
                vh.titleView.text = data.title
                vh.subtitleView.text = data.subtitle
                // In the grid a folder's item count is hidden while editing.
                vh.subtitleView.visibility = if (isEditing) View.GONE else View.VISIBLE
                vh.setImage(folderBmpBig)

            } else if (vh is LineCellViewHolder) {
                vh.progressView.visibility = View.GONE

                vh.titleView.text = data.title
                vh.subtitleView.text = data.subtitle

                // Line cells stretch the folder icon to fill the image view.
                val params = vh.imageView.layoutParams
                params.width = MATCH_PARENT
                params.height = MATCH_PARENT
                vh.imageView.layoutParams = params
                vh.imageView.setImageBitmap(folderBmpSmall)
            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        val item = dataList[viewHolder.childIndex]
        // In editing mode a tap only flips the selection and refreshes the selected count in the
        // bottom bar.
        if (isEditing) {
            item.selected = !item.selected
            adapter.notifyItemChanged(viewHolder.adapterPosition)
            updateBottomView(false)
            return
        }
        if (item.data is VideoInfo) {
            // Nothing happens if the manager holds no info for this vid.
            val info = VideoInfoManager.getInfo(item.data.vid) ?: return

            if (type == ActivityModeType.Normal) {
                // The play list holds only video rows whose cached info has a width above 0; e.g.
                // rows A (width 1920), a folder, B (width 0), C (width 1280) give [A, C], tapping
                // C plays index 1 and tapping B returns.
                val list = dataList.mapNotNull {
                    (it.data as? VideoInfo)?.let { d -> VideoInfoManager.getInfo(d.vid) }
                }.filter { it.videoWidth > 0 }
                val index = list.indexOf(info)
                if (index < 0 || index >= list.size) return
                if (list.isNotEmpty()) {
                    // The folder is stored relative to the root, e.g. paths [root, "a", "b"] gives
                    // "a/b", which initOther restores on the next start.
                    UserDefault.lastLocalPath = paths.drop(1).joinToString(separator = "/")
                    PlayerContext.playList = list
                    PlayerContext.playIndex = index
                    PlayerContext.playFromType = PlayFromType.Local
                    PlayerActivity.start(this)
                }
            } else if (type == ActivityModeType.Playlist) {
                // Relies on line cells being bound in Playlist mode.
                val vh = viewHolder as LineCellViewHolder
                if (PlaylistContext.has(item.data.vid)) {
                    PlaylistContext.remove(item.data.vid)
                    vh.itemView.isSelected = false
                } else {
                    PlaylistContext.add(item.data.vid)
                    vh.itemView.isSelected = true
                }
                vh.rightView.visibility = if (vh.itemView.isSelected) View.VISIBLE else View.GONE
            }

        } else if (item.data is FolderData) {
            // The current folder's scroll is saved before the folder name is pushed, so returning
            // to it restores the position.
            scrollYMap[curPath] = recyclerViewScrollY
            paths.add(item.data.title)
            isAnimForward = true
            reloadData()
        }
    }

    /**
     * Playlist mode hides all four buttons; otherwise navBtn1 shows the icon of the other cell
     * style, and adding folders or videos is disabled while editing.
     */
    private fun updateNavBtn() {
        if (type == ActivityModeType.Playlist) {
            navBtn1.visibility = View.GONE
            navBtn2.visibility = View.GONE
            navBtn3.visibility = View.GONE
            navBtn4.visibility = View.GONE
        } else {
            if (cellStyle == 0) {
                navBtn1.setImageResource(R.drawable.nav_list)
            } else {
                navBtn1.setImageResource(R.drawable.nav_flow)
            }
            navBtn1.isEnabled = dataList.isNotEmpty()
            navBtn2.setImageResource(
                if (isEditing && dataList.isNotEmpty()) R.drawable.nav_unselect
                else R.drawable.nav_select
            )
            navBtn2.isEnabled = dataList.isNotEmpty()
            navBtn3.isEnabled = !isEditing
            navBtn4.isEnabled = !isEditing
        }
    }

    override fun initOther() {
        rootPath = filesDir.absolutePath + "/videos"
        paths.add(rootPath)
        // The last folder is restored only outside Playlist mode and only if it still exists,
        // split back into crumbs, e.g. "a/b" appends "a" and "b".
        if (type != ActivityModeType.Playlist) {
            val p = UserDefault.lastLocalPath
            if (p.isNotEmpty() && File("$rootPath/$p").exists()) {
                paths.addAll(p.split("/"))
            }
        }

        pathScrollView = HorizontalScrollView(this).apply {
            val h = dp2px(44)
            layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, h).apply {
                setMargins(dp2px(18), 0, dp2px(18), 0)
            }
            isHorizontalScrollBarEnabled = false
        }
        // The breadcrumb bar is inserted as the second child of mainView.
        mainView.addView(pathScrollView, 1)

        pathView = LinearLayout(this)
        pathView.apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT)
            pathScrollView.addView(pathView)
        }

        navBtn1.visibility = View.VISIBLE
        // Toggles the stored style between 0 and 1; a forced reload follows because both the
        // column count and the holder type change.
        navBtn1.setOnClickListener {
            if (UserDefault.listCellStyle == 0) {
                UserDefault.listCellStyle = 1
            } else {
                UserDefault.listCellStyle = 0
            }
            updateNavBtn()

            forceReloadRecyclerView()
        }

        navBtn2.visibility = View.VISIBLE
        navBtn2.setOnClickListener {
            isEditing = !isEditing
            // Leaving editing clears every selection so none survive into the next editing
            // session.
            if (!isEditing) {
                dataList.forEach { it.selected = false }
            }
            updateRecyclerView()
            updateNavBtn()
            updateBottomView(true)
        }

        navBtn3.visibility = View.VISIBLE
        navBtn3.setImageResource(R.drawable.nav_add_folder)
        navBtn3.setOnClickListener {
            // onCheck rejects a name already present in the current folder; onConfirm creates the
            // folder only if it is still absent and lists the folder again.
            InputManager.show(topLayer, resString(R.string._Enter_Name), "", object : InputManager.InputCall {
                override fun onConfirm(text: String) {
                    val path = "${curPath}/${text}"
                    val folder = File(path)
                    if (!folder.exists()) {
                        folder.mkdir()
                        reloadData()
                    }
                }
                override fun onCheck(text: String): String? {
                    val list = File(curPath).list()
                    if (list?.contains(text) == true) return resString(R.string._The_name_already_exists)
                    return null
                }
                override fun onCancel() {}
            })
        }

        navBtn4.visibility = View.VISIBLE
        navBtn4.setImageResource(R.drawable.nav_add_video)
        navBtn4.setOnClickListener {
            upload()
        }

        updateNavBtn()

        bottomViewHolder = BottomFileHolder(mainView, object : BottomFileHolder.IClickCall {
            override fun onSelected(selectAll: Boolean) {
                dataList.forEach { it.selected = selectAll }
                updateRecyclerView()
                updateBottomView(false)
            }

            // Only records the selected files and opens the folder picker at the root; the move
            // itself runs in onRestart once LocalContext.targetPath is set.
            override fun onMove() {
                LocalContext.moveFiles.clear()
                dataList.filter {
                    it.selected && (it.data is FolderData || it.data is VideoInfo)
                }.forEach {
                    when (it.data) {
                        is FolderData -> {
                            it.data.apply { LocalContext.moveFiles.add(file) }
                        }
                        is VideoInfo -> {
                            it.data.apply { LocalContext.moveFiles.add(File(url)) }
                        }
                        else -> {}
                    }
                }
                FileListActivity.start(
                    this@LocalActivity, rootPath, "", rootName, ActivityModeType.MoveFile)
            }

            // Renames the first selected row. The prompt shows the name without its extension, and
            // onCheck adds the original extension back, so renaming "clip.mp4" to "new" checks for
            // "new.mp4".
            override fun onRename() {
                val item = dataList.firstOrNull { it.selected } ?: return
                val file = getItemFile(item)
                val name = file.name.getFileName()
                val ext = file.name.getFileExt()
                InputManager.show(topLayer, resString(R.string._Enter_Name), name, object : InputManager.InputCall {
                    override fun onConfirm(text: String) {
                        // Cached infos for the file, or for every file under a folder, are deleted
                        // before renaming because vids are derived from paths, which the rename
                        // changes.
                        val files = mutableListOf<String>()
                        if (file.isFile) files.add(file.absolutePath)
                        else files.addAll(FileManager.getAllFilePaths(file))
                        val vids = files.map { it.path2Vid() }
                        VideoInfoManager.deleteInfos(vids)
                        FileManager.rename(file, text)
                        resetAll()
                    }
                    override fun onCheck(text: String): String? {
                        val list = File(curPath).list()
                        val fileName = if (ext.isNotEmpty()) "$text.${ext}" else text
                        if (list?.contains(fileName) == true) return resString(R.string._The_name_already_exists)
                        return null
                    }
                    override fun onCancel() {}
                })
            }

            // The confirm dialog shows how many rows are selected; deletion runs only on confirm.
            override fun onDelete() {
                val list = dataList.filter { it.selected }
                DialogManager.show(topLayer, R.drawable.alert_delete, resString(R.string._Delete_Videos),
                    "${resString(R.string._Are_you_sure_you_want_to_delete)} ${list.size} ${resString(R.string._items)}?",
                    resString(R.string._OK), resString(R.string._Cancel), AlertManager.ColorType.Green,
                    object : DialogManager.DialogCall {
                        override fun onConfirm() {
                            // Paths under a folder are gathered before the folder is deleted,
                            // since they cannot be listed afterwards; the cached infos for all of
                            // them are then removed by vid.
                            val paths = mutableListOf<String>()
                            list.forEach { i ->
                                when (i.data) {
                                    is FolderData -> {
                                        paths.addAll(FileManager.getAllFilePaths(i.data.file))
                                        FileManager.delete(i.data.file)
                                    }
                                    is VideoInfo -> {
                                        paths.add(i.data.url)
                                        FileManager.delete(File(i.data.url))
                                    }
                                }
                            }
                            val videoIds = paths.map { it.path2Vid() }
                            VideoInfoManager.deleteInfos(videoIds)
                            resetAll()
                        }
                    }
                )
            }
        })

        navTitleView.visibility = View.GONE

        // The root folder is created if absent before the first listing.
        val file = File(rootPath)
        if (!file.exists()) {
            file.mkdir()
        }
        reloadData()
    }

    /**
     * Builds one crumb per entry in paths, the first labelled rootName. Every crumb except the
     * last is tappable and truncates paths after itself, e.g. tapping "a" in [root, "a", "b", "c"]
     * clears indices 2 to 3, leaving [root, "a"].
     */
    private fun updatePathView() {
        pathView.removeAllViews()
        for (i in 0 until paths.size) {
            val vi = LayoutInflater.from(this).inflate(
                R.layout.file_nav_text_view,
                pathView,
                false
            )
            val v = vi as LinearLayout
            val textView = v.findViewById<TextView>(R.id.textView)
            var p = paths[i]
            if (i == 0) {
                p = rootName
            }

            textView.text = p
            if (i < paths.lastIndex) {
                v.setOnClickListener {
                    scrollYMap[curPath] = recyclerViewScrollY
                    paths.subList(i + 1, paths.size).clear()
                    isAnimForward = false
                    reloadData()
                }
            }

            pathView.addView(v)
        }
        // Posted so the scroll to the end runs after layout, when pathView's width is known.
        pathScrollView.post {
            pathScrollView.smoothScrollTo(pathView.width, 0)
        }
    }

    /**
     * The absolute path of the folder being shown; reloadData sets it before listing and the
     * listing callback compares against it.
     */
    var curPath = ""
    private var isAnimForward = true
    /**
     * Joins paths into curPath, clears the rows at once, lists the folder asynchronously and then
     * fills dataList, updates the empty view and nav buttons, animates the list and restores any
     * saved scroll. The breadcrumb is rebuilt right away, without waiting for the listing.
     */
    internal fun reloadData() {
        var path = rootPath
        for (i in 1 until paths.size) {
            path += "/${paths[i]}"
        }
        curPath = path
        dataList.clear()
        // Notifying right after clearing keeps the adapter from binding rows of the previous
        // folder while the listing runs.
        adapter.notifyDataSetChanged()
        // Set by the delayed callback only if it fires, so the finished listing can remove the
        // loading view it may have shown.
        var rmLoading: (()->Unit)? = null
        // The loading view appears only if the listing takes longer than 500 ms. A previous
        // listing's pending show is dropped first.
        rmDelay?.invoke()
        rmDelay = callDelay(500) {
            rmLoading = LoadingViewHolder.show(topLayer)
        }
        FileManager.getList(this, File(path), false) {
            // A listing that returns after another folder was opened is dropped, with its loading
            // view. One for this folder replaces the rows, so a listing started before a restart
            // adds no duplicates.
            if (path != curPath) {
                rmLoading?.invoke()
                return@getList
            }
            dataList.clear()
            it.forEach { file ->
                if (file.isDirectory) {
                    // A folder's subtitle counts only its entries that pass
                    // FileManager.videoOrFolderFilter, e.g. 3 of 5 entries give "3" followed by
                    // the items label.
                    val list = file.listFiles()?.toList() ?: listOf()
                    val folder = FolderData(file.name, "${FileManager.videoOrFolderFilter(list).size} ${resString(R.string._items)}", file)
                    dataList.add(VideoCellItemData(false, folder))
                } else {
                    val info = file.fileToVideoInfo(PlayVideoType.Local)
                    dataList.add(VideoCellItemData(false, info))
                }
            }

            rmDelay?.invoke()
            rmDelay = null
            rmLoading?.invoke()
            showEmptyViewIfNeed()
            adapter.reload()

            updateNavBtn()

            // anim
            tween?.cancel()
            tween = null
            // A forward move slides the list in from an X offset of 200, a backward one from -200,
            // fading from alpha 0 to 1.
            val v = if (isAnimForward) 200 else -200
            tween = Tween(recyclerView).apply {
                addProperty(Tween.PropertyType.X, v, 0)
                addProperty(Tween.PropertyType.Alpha, 0, 1)
                start()
            }

            // The saved offset is applied with scrollBy, which assumes the freshly loaded list
            // starts at the top, and recyclerViewScrollY is set to match.
            if (scrollYMap.containsKey(curPath)) {
                recyclerView.scrollBy(0, scrollYMap[curPath]!!)
                recyclerViewScrollY = scrollYMap[curPath]!!
            }
        }
        updatePathView()
    }

    /**
     * Rebinds from the first visible row onwards with a deliberately large count so that every
     * later row is covered too.
     */
    private fun updateRecyclerView() {
        val p = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(p, 100000)
    }

    /**
     * reset clears the bar's own state first; the bar shows only while editing with at least one
     * row, and displays the number of selected rows.
     */
    private fun updateBottomView(reset: Boolean) {
        if (reset) {
            bottomViewHolder.reset()
        }
        if (isEditing && dataList.size > 0) {
            val count = dataList.count { it.selected }
            bottomViewHolder.setCount(count)
            bottomViewHolder.show()
        } else {
            bottomViewHolder.hide()
        }
    }

    /**
     * A non-empty targetPath means the folder picker chose a destination: cached infos for the
     * moved files are deleted first because their vids follow their paths, then the files are
     * moved and the shared move state is cleared. resetAll runs on every restart so changes made
     * in other screens are listed.
     */
    override fun onRestart() {
        super.onRestart()
        if (LocalContext.targetPath.isNotEmpty()) {
            val files = mutableListOf<String>()
            LocalContext.moveFiles.forEach {
                if (it.isFile) files.add(it.absolutePath)
                else files.addAll(FileManager.getAllFilePaths(it))
            }
            val vids = files.map { it.path2Vid() }
            VideoInfoManager.deleteInfos(vids)
            FileManager.move(LocalContext.moveFiles, File(LocalContext.targetPath))
            LocalContext.targetPath = ""
            LocalContext.moveFiles.clear()
        }
        resetAll()
    }

    override fun onPause() {
        super.onPause()
        // Releases cached bitmaps while the screen is not in front; they are reloaded from disk on
        // the next bind.
        ImageManager.releaseBitmapCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        VideoInfoManager.stop()
    }

    override fun onStop() {
        super.onStop()
        // Invokes the pending delayed-loading callback so nothing is left waiting while the screen
        // is stopped.
        rmDelay?.invoke()
    }

    /**
     * Leaves editing, resets the bottom bar and nav buttons, then lists the current folder again.
     */
    internal fun resetAll() {
        isEditing = false
        updateBottomView(true)
        updateNavBtn()
        reloadData()
    }

    /**
     * Folder icons are decoded on first use and shared by every folder cell.
     */
    private val folderBmpBig by lazy { resBitmap(R.drawable.folder_big) }
    private val folderBmpSmall by lazy { resBitmap(R.drawable.bookmark_folder) }



    /**
     * The empty view is created once on first need and then only shown or hidden; its action opens
     * the upload screen for the current folder.
     */
    private fun showEmptyViewIfNeed() {
        if (dataList.isEmpty()) {
            if (emptyView == null) {
                emptyView = EmptyViewHolder.showWithType(
                    contentView, EmptyViewHolder.EmptyViewType.EmptyLocal, null) {
                    upload()
                }
            }
            emptyView?.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * New videos go into the folder currently shown.
     */
    private fun upload() {
        UploadActivity.start(this, curPath)
    }

    /**
     * Resolves a row to its file on disk; any data other than a video or folder throws.
     */
    private fun getItemFile(itemData: VideoCellItemData<Any>): File {
        return when (itemData.data) {
            is VideoInfo -> {
                File(itemData.data.url)
            }
            is FolderData -> {
                File(itemData.data.file.absolutePath)
            }
            else -> throw NullPointerException()
        }
    }


    /**
     * title is the folder's own name, which onClick appends to paths when the folder is opened,
     * and subtitle is its item count text.
     */
    private data class FolderData(
        val title: String,
        val subtitle: String,
        val file: File)
}

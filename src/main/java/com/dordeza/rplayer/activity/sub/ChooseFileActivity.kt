/*
 * Lets the user browse folders below a root path passed in the launching intent and pick one file
 * whose lowercased extension is in an allowed list, then returns that file's full path as the
 * activity result. The `paths` stack holds the root path followed by folder names. `reloadData`
 * joins the stack into `curPath`, asks `FileManager` for a listing and fills `dataList` with
 * `FolderData` and matching `FileData` entries, which the list callbacks then render. Tapping a
 * folder pushes its name, and tapping a breadcrumb pops back to that level. Both save the current
 * scroll offset in `scrollYMap`, keyed by folder path, so it is restored when the user returns to
 * that folder.
 */
package com.dordeza.rplayer.activity.sub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.manager.FileManager
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getFileExt
import com.dordeza.rplayer.utils.getFileName
import com.dordeza.rplayer.utils.resBitmap
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import com.dordeza.rplayer.viewHolder.LoadingViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.GridCellViewHolder
import com.dordeza.rplayer.widget.ICellViewHolder
import com.dordeza.rplayer.widget.LineCellViewHolder

import java.io.File

class ChooseFileActivity : BaseListActivity() {

    companion object {
        /**
         * Packs the root path, display name and extension list into the extras that `initOther`
         * reads back; the chosen file comes back through the launcher as a "path" extra with
         * `RESULT_OK`.
         */
        fun start(context: Context, launcher: ActivityResultLauncher<Intent>, 
                  path: String, name: String, types: List<String>) {
            val intent = Intent(context, ChooseFileActivity::class.java).apply {
                putExtra("path", path)
                putExtra("name", name)
                putStringArrayListExtra("types", ArrayList(types))
            }
            launcher.launch(intent)
        }
    }

    private lateinit var rootPath: String
    private lateinit var rootName: String
    private lateinit var types: List<String>
    /**
     * Holds folders and matching files in listing order; the adapter callbacks and `onClick` index
     * it by `childIndex`.
     */
    private var dataList = mutableListOf<Any>()
    /**
     * Index 0 is the full root path and later entries are single folder names; for example,
     * [/sdcard, Movies, 2020] gives `curPath` /sdcard/Movies/2020.
     */
    private val paths = mutableListOf<String>()
    private var scrollYMap = mutableMapOf<String, Int>()
    private var curPath = ""
    /**
     * Picks the slide direction of the next reload: true when going deeper, false when going back
     * through a breadcrumb.
     */
    private var isAnimForward = true
    /**
     * Cancel handle for the pending delayed show of the loading view; it is null when nothing is
     * pending.
     */
    private var rmDelay: (() -> Unit)? = null
    private var emptyView: View? = null
    private var tween: Tween? = null

    private lateinit var pathView: LinearLayout
    private lateinit var pathScrollView: HorizontalScrollView

    /**
     * The two types have the same shape but stay distinct so `when` can dispatch on them; for
     * files the subtitle is the lowercased extension, which `onClick` reuses to rebuild the file
     * name.
     */
    private data class FileData(val title: String, val subtitle: String)
    private data class FolderData(val title: String, val subtitle: String)
    
    /**
     * Decoded on first use and then shared by every cell that shows it.
     */
    private val folderBmpBig: Bitmap by lazy { resBitmap(R.drawable.folder_big) }
    private val folderBmpSmall: Bitmap by lazy { resBitmap(R.drawable.bookmark_folder) }
    private val fileBmp: Bitmap by lazy { resBitmap(R.drawable.smb_file) }

    override fun hasHeader(): Boolean = false

    override fun initOther() {
        // Each `!!` throws if the extra is missing, so the activity must be launched with all
        // three extras, as `start` does.
        rootPath = intent.getStringExtra("path")!!
        rootName = intent.getStringExtra("name")!!
        types = intent.getStringArrayListExtra("types")!!.toList()

        // Seeds the stack; nothing later removes entry 0, so `reloadData` always has a root to
        // build from.
        paths.add(rootPath)

        pathScrollView = HorizontalScrollView(this)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp2px(44)).apply {
            setMargins(dp2px(18), 0, dp2px(18), 0)
        }
        pathScrollView.layoutParams = params
        pathScrollView.isHorizontalScrollBarEnabled = false
        mainView.addView(pathScrollView, 1)

        pathView = LinearLayout(this)
        pathView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        pathScrollView.addView(pathView)

        navBtn1.visibility = View.VISIBLE
        navBtn1.setOnClickListener {
            // Flips the stored style between 0 and 1, then refreshes the button icon and rebuilds
            // the list so the column count and cell holders follow.
            UserDefault.listCellStyle = if (UserDefault.listCellStyle == 0) 1 else 0
            updateNavBtn()
            forceReloadRecyclerView()
        }
        updateNavBtn()
        navTitleView.alpha = 1f
        navTitleView.visibility = View.VISIBLE

        reloadData()
    }

    /**
     * Rebuilds every breadcrumb from `paths` on each reload; the first crumb shows `rootName`
     * instead of the full root path.
     */
    private fun updatePathView() {
        pathView.removeAllViews()
        for (i in 0 until paths.size) {
            val view = LayoutInflater.from(this).inflate(R.layout.file_nav_text_view, pathView, false) as LinearLayout
            val title = view.findViewById<TextView>(R.id.textView)
            title.text = if (i == 0) rootName else paths[i]
            // The last crumb is the current folder, so it gets no click handler.
            if (i < paths.lastIndex) {
                view.setOnClickListener {
                    scrollYMap[curPath] = recyclerViewScrollY
                    // Keeps entries 0..i; for example, with four entries, tapping crumb 1 leaves
                    // two.
                    paths.subList(i + 1, paths.size).clear()
                    isAnimForward = false
                    reloadData()
                }
            }
            pathView.addView(view)
        }
        // Posted so the row has been laid out with its new width before it scrolls to the end,
        // keeping the deepest crumb in view.
        pathScrollView.post {
            pathScrollView.smoothScrollTo(pathView.width, 0)
        }
    }

    private fun updateTitle() {
        navTitleView.text = if (paths.size > 1) paths.last() else rootName
    }

    /**
     * Must run after every change to `paths`; the list is emptied at once and refilled only when
     * the asynchronous listing returns.
     */
    private fun reloadData() {
        curPath = rootPath
        for (i in 1 until paths.size) {
            curPath += "/${paths[i]}"
        }

        dataList.clear()
        adapter.notifyDataSetChanged()

        var rmLoading: (() -> Unit)? = null
        // The loading indicator appears only if the listing takes longer than 500 ms; rmLoading
        // stays null when the delayed block never ran. A previous listing's pending show is
        // dropped first.
        rmDelay?.invoke()
        rmDelay = callDelay(500) {
            rmLoading = LoadingViewHolder.show(topLayer)
        }

        // Captures the folder this request belongs to, so the callback can tell whether the user
        // has moved on.
        val listedPath = curPath
        FileManager.getList(this, File(curPath), false) { files ->
            // A listing that returns after another folder was opened is dropped, with its loading
            // view.
            if (listedPath != curPath) {
                rmLoading?.invoke()
                return@getList
            }
            files.forEach { file ->
                if (file.isDirectory) {
                    // Counts every direct entry, not only allowed types; a null `listFiles` result
                    // counts as 0.
                    val data = FolderData(file.name, "${file.listFiles()?.size ?: 0} ${resString(R.string._items)}")
                    dataList.add(data)
                } else {
                    // Because the extension is lowercased, `types` must hold lowercase entries;
                    // "Clip.MP4" matches "mp4". Files with other extensions are left out, while
                    // every folder is shown.
                    val ext = file.name.getFileExt().lowercase()
                    if (types.contains(ext)) {
                        val data = FileData(file.name.getFileName(), ext)
                        dataList.add(data)
                    }
                }
            }
            // Cancels the loading view's delayed show when the listing returned within 500 ms, and
            // removes the view if it did appear.
            rmDelay?.invoke()
            rmDelay = null
            rmLoading?.invoke()

            showEmptyViewIfNeed()
            adapter.reload()

            tween?.cancel()
            tween = null
            // New content slides in from an offset of 200 when going deeper and from -200 when
            // going back, fading in at the same time.
            val start_x = if (isAnimForward) 200 else -200
            tween = Tween(recyclerView).apply {
                addProperty(Tween.PropertyType.X, start_x, 0)
                addProperty(Tween.PropertyType.Alpha, 0, 1)
                start()
            }

            // Restore the scroll position previously saved for this folder
            if (scrollYMap.containsKey(curPath)) {
                // `scrollBy` applies a relative offset to the freshly reloaded list, and
                // `recyclerViewScrollY` is set to match so a later save for this folder records
                // that value.
                recyclerView.scrollBy(0, scrollYMap[curPath]!!)
                recyclerViewScrollY = scrollYMap[curPath]!!
            }
        }

        // These run before the listing returns, so the title and breadcrumbs change immediately.
        updateTitle()
        updatePathView()
    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds the visible cells when the activity comes back into view; when no item is
        // visible, either position is negative and the refresh is skipped.
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()
        if (start >= 0 && end >= 0) {
            adapter.notifyItemRangeChanged(start, end - start + 1)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Stops a pending loading view from appearing while the activity is stopped.
        rmDelay?.invoke()
    }

    override fun numOfGroup(): Int = 1

    override fun numOfChild(groupIndex: Int): Int = dataList.size

    override fun getItemHeight(type: CommonListViewType): Int {
        // In grid mode each cell's height equals its width, so grid cells are square; in row mode
        // cells wrap their content.
        return if (cellStyle == 0) getItemWidth(type) else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getColumn(): Int {
        return if (cellStyle == 0) 3 else 1
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        return when (type) {
            CommonListViewType.Child -> {
                if (cellStyle == 0) GridCellViewHolder.create(parent) else LineCellViewHolder.create(parent)
            }
            // Only child cells are used in this list
            else -> null!!
        }
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        // Skips holders whose index is outside the current list, for example right after
        // `reloadData` has cleared it.
        if (viewHolder.itemType == CommonListViewType.Child && viewHolder.childIndex in 0 until dataList.size) {
            val data = dataList[viewHolder.childIndex]
            updateCell(viewHolder as ICellViewHolder, data)
        }
    }

    private fun updateCell(vh: ICellViewHolder, data: Any) {
        // Resets shared holder state first, because a recycled holder may have last shown the
        // other data type.
        vh.setPlaceholder()
        vh.imageView.tag = null
        vh.selectView.visibility = View.GONE

        when (data) {
            is FileData -> {
                when (vh) {
                    is GridCellViewHolder -> {
                        vh.titleView.visibility = View.VISIBLE
                        val params = vh.subtitleView.layoutParams as ViewGroup.MarginLayoutParams
                        params.bottomMargin = dp2px(30)
                        vh.subtitleView.layoutParams = params
                        vh.titleView.text = data.title
                        vh.subtitleView.text = data.subtitle
                    }
                    is LineCellViewHolder -> {
                        vh.progressView.visibility = View.GONE
                        vh.titleView.text = data.title
                        vh.subtitleView.text = data.subtitle
                        val params = vh.imageView.layoutParams
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT
                        params.height = LinearLayout.LayoutParams.MATCH_PARENT
                        vh.imageView.layoutParams = params
                    }
                }
                // Files use `fileBmp` in both styles, whereas folders use the large bitmap in the
                // grid and the small one, set directly, in rows.
                vh.setImage(fileBmp)
            }
            is FolderData -> {
                when (vh) {
                    is GridCellViewHolder -> {
                        vh.titleView.visibility = View.VISIBLE
                        val params = vh.subtitleView.layoutParams as ViewGroup.MarginLayoutParams
                        params.bottomMargin = dp2px(30)
                        vh.subtitleView.layoutParams = params
                        vh.titleView.text = data.title
                        vh.subtitleView.text = data.subtitle
                        vh.setImage(folderBmpBig)
                    }
                    is LineCellViewHolder -> {
                        vh.progressView.visibility = View.GONE
                        vh.titleView.text = data.title
                        vh.subtitleView.text = data.subtitle
                        val params = vh.imageView.layoutParams
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT
                        params.height = LinearLayout.LayoutParams.MATCH_PARENT
                        vh.imageView.layoutParams = params
                        vh.imageView.setImageBitmap(folderBmpSmall)
                    }
                }
            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        // A folder tap pushes its name and reloads. A file tap rebuilds the path from the title
        // and extension: `curPath` /sdcard/Movies, title "clip" and subtitle "mp4" give
        // /sdcard/Movies/clip.mp4.
        when (val p = dataList[viewHolder.childIndex]) {
            is FolderData -> {
                scrollYMap[curPath] = recyclerViewScrollY
                paths.add(p.title)
                isAnimForward = true
                reloadData()
            }
            is FileData -> {
                val intent = Intent().apply {
                    putExtra("path", "$curPath/${p.title}.${p.subtitle}")
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun updateNavBtn() {
        // In Playlist mode this hides the toggle that `initOther` made visible, since `initOther`
        // calls this method after setting it.
        if (type == BaseActivity.ActivityModeType.Playlist) {
            navBtn1.visibility = View.GONE
        } else {
            navBtn1.setImageResource(if (cellStyle == 0) R.drawable.nav_list else R.drawable.nav_flow)
        }
    }

    /**
     * MoveFile mode never shows the empty view; otherwise the empty view is created once in
     * `contentView` and then toggled against `recyclerView`.
     */
    private fun showEmptyViewIfNeed() {
        if (type == BaseActivity.ActivityModeType.MoveFile) {
            emptyView?.visibility = View.GONE
        } else if (dataList.isEmpty()) {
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

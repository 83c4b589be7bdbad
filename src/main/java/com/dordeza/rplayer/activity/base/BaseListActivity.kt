/*
 * Base screen that shows a grouped list in a grid and a navigation bar whose title fades in once
 * the list header has scrolled out of view. onCreate binds the views and then calls beforeInitUI,
 * initUI and initOther in that order, so subclasses can prepare data before the list exists. The
 * activity acts as its own ICommonListAdapterCall: CommonListAdapter asks it for group and child
 * counts, creates header holders itself and hands every other item type to getViewHolder and
 * bindViewHolder. Column count, item sizes and spacing all come from overridable methods, so the
 * span lookup, the item width and the item decoration stay in step.
 */
package com.dordeza.rplayer.activity.base

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getScreenSize
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.widget.CommonListAdapter
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.ICommonListAdapterCall

/**
 * Subclasses that show any non-header rows must override getViewHolder and bindViewHolder, because
 * the defaults throw.
 */
open class BaseListActivity : BaseActivity(), ICommonListAdapterCall {
    private class HeaderViewHolder(itemView: View) : CommonListViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleView)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitleView)
    }

    /**
     * Selects the mode of the screen; onCreate overwrites it from the "type" intent extra.
     */
    protected var type: ActivityModeType = ActivityModeType.Normal

    lateinit var recyclerView: RecyclerView
        protected set

    lateinit var adapter: CommonListAdapter
        protected set

    protected lateinit var layoutManager: GridLayoutManager

    /**
     * Running total of vertical scroll, built from onScrolled deltas rather than read from the
     * view; it is reset to 0 whenever the list reaches the top.
     */
    protected var recyclerViewScrollY = 0

    protected lateinit var navTitleView: android.widget.TextView
    protected lateinit var navBackBtn: android.widget.ImageButton
    protected lateinit var navBtn1: android.widget.ImageButton
    protected lateinit var navBtn2: android.widget.ImageButton
    protected lateinit var navBtn3: android.widget.ImageButton
    protected lateinit var navBtn4: android.widget.ImageButton
    protected lateinit var contentView: android.widget.RelativeLayout
    protected lateinit var iapTextView: android.view.View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_view)

        // The extra holds an enum ordinal, so an ordinal outside ActivityModeType.values() throws
        // ArrayIndexOutOfBoundsException here.
        if (intent.hasExtra("type")) {
            val ordinal = intent.getIntExtra("type", 0)
            type = ActivityModeType.values()[ordinal]
        }

        contentView = findViewById(R.id.contentView)
        recyclerView = findViewById(R.id.recyclerView)
        navBackBtn = findViewById(R.id.nav_back_btn)
        navBtn1 = findViewById(R.id.nav_btn1)
        navBtn2 = findViewById(R.id.nav_btn2)
        navBtn3 = findViewById(R.id.nav_btn3)
        navBtn4 = findViewById(R.id.nav_btn4)
        navTitleView = findViewById(R.id.nav_titleView)
        iapTextView = findViewById(R.id.iapTextView)
        iapTextView.visibility = View.GONE

        beforeInitUI()
        initUI()
        initOther()
    }

    protected open fun beforeInitUI() {}

    protected open fun initOther() {}

    protected open fun initUI() {
        navBtn1.visibility = View.GONE
        navBtn2.visibility = View.GONE
        navBtn3.visibility = View.GONE
        navBtn4.visibility = View.GONE
        iapTextView.visibility = View.GONE

        navTitleView.text = getHeaderText()
        // The bar title starts hidden because the large header row shows the same text; the scroll
        // listener fades it in.
        navTitleView.alpha = 0f
        navBackBtn.setOnClickListener { finish() }

        layoutManager = GridLayoutManager(this, getColumn())
        recyclerView.layoutManager = layoutManager
        adapter = CommonListAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(ListItemDecoration())
        // Headers and other full-width rows take all spans. A child takes one span, except the
        // last child of a group, which takes the rest of its row so the next group starts on a new
        // line. Example with 3 columns and 5 children: childId 4 gets 3 - 4 % 3 = 2 spans.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == CommonListViewType.Child.ordinal) {
                    val groupId = adapter.getGroupId(position)
                    val childId = adapter.getChildId(position)
                    if (childId == numOfChild(groupId) - 1) {
                        getColumn() - childId % getColumn()
                    } else 1
                } else {
                    getColumn()
                }
            }
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var showTitle = false
            var tween: Tween? = null
            // Scroll distance at which the header title is treated as hidden: the header title
            // height plus one vertical gap, minus 6dp.
            val top = resValue(R.dimen.common_header_titleView_height).toInt() + getVerticalSpace() - dp2px(6)
            // Cancels any running fade before starting a new one, so quick scrolls back and forth
            // never leave two tweens driving the alpha.
            val anim: (Boolean) -> Unit = { show ->
                tween?.cancel()
                tween = null
                // animation via Tween
                val tw = Tween(navTitleView)
                tw.addProperty(Tween.PropertyType.Alpha, if (show) 0 else 1, if (show) 1 else 0)
                tw.start()
                tween = tw
            }

            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerViewScrollY += dy
                if (hasHeader()) {
                    // showTitle keeps the fade from restarting on every scroll event; the
                    // animation runs only when the state flips.
                    if (recyclerViewScrollY > top) {
                        if (!showTitle) {
                            anim(true)
                            showTitle = true
                        }
                    } else {
                        if (showTitle) {
                            anim(false)
                            showTitle = false
                        }
                    }
                    // reset scrollY once the list is back at the top
                    if (!view.canScrollVertically(-1)) {
                        // Adding up deltas can drift, so reaching the top is the point where the
                        // total is set back to 0 and the title is hidden again.
                        recyclerViewScrollY = 0
                        if (showTitle) {
                            anim(false)
                            showTitle = false
                        }
                    }
                }
            }
        })
    }

    protected open fun getColumn(): Int = 1

    override fun numOfGroup(): Int = 1

    override fun numOfChild(groupIndex: Int): Int = 0

    override fun hasBanner(): Boolean = false

    override fun hasHeader(): Boolean = true

    protected open fun getHeaderText(): String? = ""

    protected open fun getHeaderSubText(): String? = null

    override fun hasFooter(): Boolean = false

    override fun hasSeparatorOfGroup(groupIndex: Int): Boolean = false

    protected open fun getItemHeight(type: CommonListViewType): Int = 200

    protected open fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        throw NotImplementedError()
    }

    protected open fun bindViewHolder(viewHolder: CommonListViewHolder) {
        throw NotImplementedError()
    }

    protected fun getSafeViewWidth(): Int {
        // Screen width minus the page padding on both sides.
        return (getScreenSize(this).width - resValue(R.dimen.page_padding) * 2).toInt()
    }

    /**
     * Child width shares the gaps among the columns. Example: safe width 1000, gap 30 and 3
     * columns give (1000 - 60) / 3 = 313 pixels; ListItemDecoration takes the same 20 pixels of
     * offsets from every child.
     */
    protected fun getItemWidth(type: CommonListViewType): Int {
        return if (type == CommonListViewType.Child) {
            ((getSafeViewWidth() - getHorizontalSpace() * (getColumn() - 1)).toFloat() / getColumn()).toInt()
        } else {
            getSafeViewWidth()
        }
    }

    protected open fun getVerticalSpace(): Int = resValue(R.dimen.space_medium).toInt()

    protected open fun getHorizontalSpace(): Int = resValue(R.dimen.space_medium).toInt()

    override fun onClick(viewHolder: CommonListViewHolder) {}

    override fun onCreateViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        val holder = if (type == CommonListViewType.Header) {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.common_list_title, parent, false)
            HeaderViewHolder(view)
        } else {
            getViewHolder(type, parent)
        }
        val width = getItemWidth(type)
        // The header sizes itself to its text; every other type gets the fixed height from
        // getItemHeight.
        val height = if (type == CommonListViewType.Header) ViewGroup.LayoutParams.WRAP_CONTENT else getItemHeight(type)
        // Writes into the item view's existing layout params, so getViewHolder must return a view
        // inflated with a parent, such that its layoutParams is not null.
        val params = holder.itemView.layoutParams
        params.width = width
        params.height = height
        return holder
    }

    override fun onBindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Header) {
            // Relies on header holders always coming from onCreateViewHolder, where they are
            // created as HeaderViewHolder.
            val h = viewHolder as HeaderViewHolder
            h.titleView.text = getHeaderText()
            val sub = getHeaderSubText()
            // A null subtitle hides its view; an empty string still shows it.
            if (sub != null) {
                h.subtitleView.visibility = View.VISIBLE
                h.subtitleView.text = sub
            } else {
                h.subtitleView.visibility = View.GONE
            }
        } else {
            bindViewHolder(viewHolder)
        }
    }

    /**
     * Get cell style; playlists always use style 1, otherwise the stored list cell style.
     */
    protected val cellStyle: Int get() {
        if (type == ActivityModeType.Playlist) return 1
        return UserDefault.listCellStyle
    }

    /**
     * Assigning the adapter again makes the RecyclerView drop and rebind its items, so they pick
     * up the new column count and widths.
     */
    protected open fun forceReloadRecyclerView() {
        layoutManager.spanCount = getColumn()
        recyclerView.adapter = adapter
    }

    private inner class ListItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            val hspace = getHorizontalSpace()
            outRect.top = getVerticalSpace()
            if (adapter.getType(pos) == CommonListViewType.Child) {
                val childId = adapter.getChildId(pos)
                val col = getColumn()
                // Offsets are spread so each column gives up hspace * (col - 1) / col in total.
                // With gap 30 and 3 columns, the left and right offsets are 0/20, 10/10 and 20/0,
                // which leaves a gap of 30 between neighbours.
                outRect.left = hspace * (childId % col) / col
                outRect.right = hspace - hspace * (childId % col + 1) / col
                val groupId = adapter.getGroupId(pos)
                // Without a footer, the last row of the last group gets 72dp of bottom space so
                // the final items can scroll clear of the screen edge.
                if (!hasFooter() && groupId == numOfGroup() - 1) {
                    val nofChild = numOfChild(groupId).toFloat()
                    // Checks whether the child is in the last row: with 5 children and 3 columns,
                    // ceil(5 / 3) - 1 = 1, so childIds 3 and 4 match.
                    if ((childId / col.toFloat()).toInt() == Math.ceil((nofChild / col).toDouble()).toInt() - 1) {
                        outRect.bottom = dp2px(72)
                    }
                }
            }
            // With a footer, the extra bottom space goes below the footer instead.
            if (hasFooter() && adapter.getType(pos) == CommonListViewType.Footer) {
                outRect.bottom = dp2px(72)
            }
        }
    }
}

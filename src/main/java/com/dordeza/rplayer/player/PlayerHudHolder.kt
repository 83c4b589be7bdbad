/*
 * Drives a HUD panel and pointer arrow that are drawn twice, with copy B kept at copy A's position
 * shifted right by the gap between the left and right edge rects in GlobalValues. show() inflates
 * the layout once, and a posted block measures it, collects the items of both copies into itemMap,
 * marks setup as done and calls onInit on the IPlayerHudCall given to initCalls.
 * setGyroscopeOffset moves arrow A and panel A in opposite directions inside the left rect, copies
 * their positions to B and hit-tests the arrow's center against the items of panel A. Holding the
 * arrow on an enabled item for 1500 ms fills the arrow and then runs that item's action. The
 * public setters store player state and redraw it only while the HUD is shown and set up, and
 * showFun redraws all of it on each show.
 */
package com.dordeza.rplayer.player

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.setScale
import com.dordeza.rplayer.utils.timeFormatted
import com.dordeza.rplayer.utils.unmix
import unnamed.GazeOriType

class PlayerHudHolder(val parent: ViewGroup) {

    /**
     * Pair A is the one positioned from input and hit-tested; pair B only copies A's margins,
     * shifted right.
     */
    private lateinit var hudViewA: ViewGroup
    private lateinit var arrowsViewA: PlayerHudArrowsView

    private lateinit var hudViewB: ViewGroup
    private lateinit var arrowsViewB: PlayerHudArrowsView

    /**
     * Gap from glEdge_left.left to glEdge_right.left, recomputed in reset(); panel B sits this far
     * right of panel A, and arrow B sits two pixels less than this right of arrow A.
     */
    private var distance_view = 0F
    private var distance_arrow = 0F

    /**
     * Unscaled sizes of panel A and arrow A, read once after layout; code that needs the on-screen
     * size multiplies them by settingScale.
     */
    private var viewW = 0F
    private var viewH = 0F
    private var arrowW = 0F
    private var arrowH = 0F

    /**
     * Set only at the end of the posted setup block, after itemMap is filled, while isShow can
     * already be true before that, so view work checks both flags.
     */
    private var isInit = false
    var isShow = false

    private lateinit var rootView: View

    // 各 item 的视图及位置信息，碰撞检测只使用 viewA
    private data class ItemData(
        val viewA: View,
        val viewB: View,
        val rect: Rect,
        var imageViewA: ImageView? = null,
        var imageViewB: ImageView? = null,
        var enabled: Boolean = true,
    )

    /**
     * Keyed by each item's container view id; filled once after layout and then used for
     * hit-testing, enabled flags and icon updates.
     */
    private var itemMap = hashMapOf<Int, ItemData>()

    /**
     * The setting is a percentage, so 80 gives a factor of 0.8; it is read once, when this holder
     * is constructed.
     */
    private val settingScale = UserDefault.settingBarScale / 100F

    private var hasPrev = false
    private var hasNext = false
    private var isPlaying = false
    private var isLoop = false
    private var isRandomPlay = false

    private var progress: Long = 0

    /**
     * Starts at 1 so progress / duration in updateProgressView has a nonzero divisor before
     * setDuration is called.
     */
    private var duration: Long = 1

    private var volume = 0.5F
    private var light = 0.5F

    /**
     * -1 means no item is under the arrow; otherwise it is the itemMap key of the item whose dwell
     * has started.
     */
    private var lastSelectedId = -1

    /**
     * Must be assigned through initCalls before the setup block posted by initUI runs, because
     * that block calls onInit on it.
     */
    private lateinit var callObj: IPlayerHudCall

    fun initCalls(calls: IPlayerHudCall) {
        callObj = calls
    }

    private var modeData = PlayModeData()

    private var speed = SpeedType.SpeedType1

    private var zoomInEnabled = true
    private var zoomOutEnabled = true

    private fun initUI() {
        // rootView is set at once, isInit only in the posted block: a second show() before that
        // block runs must not inflate the HUD again.
        if (::rootView.isInitialized) {
            return
        }

        // Inflated with attachToRoot false and then added explicitly, so rootView is the inflated
        // layout itself and not the parent.
        rootView = LayoutInflater.from(parent.context).inflate(R.layout.player_hud, parent, false)
        parent.addView(rootView)

        hudViewA = rootView.findViewById(R.id.player_hud_content_a)
        hudViewB = rootView.findViewById(R.id.player_hud_content_b)

        arrowsViewA = rootView.findViewById(R.id.player_hud_arrows_a)
        arrowsViewB = rootView.findViewById(R.id.player_hud_arrows_b)

        // The alpha setting is also a percentage, e.g. 60 gives 0.6.
        rootView.alpha = UserDefault.settingBarAlpha / 100F

        setScale(hudViewA, settingScale)
        setScale(hudViewB, settingScale)

        // Sizes and child positions are only valid after layout, so measuring and building itemMap
        // wait for this posted block.
        rootView.post {
            viewW = hudViewA.width.toFloat()
            viewH = hudViewA.height.toFloat()

            arrowW = arrowsViewA.width.toFloat()
            arrowH = arrowsViewA.height.toFloat()

            // Each entry is a container id followed by an optional icon id; light, volume and
            // progress have no icon because they are sliders that read the arrow's position.
            val arr = listOf(
                listOf(R.id.player_hud_light_view),// light
                listOf(R.id.player_hud_volume_view),// volume

                listOf(R.id.player_hud_backward, R.id.player_hud_backward_img),
                listOf(R.id.player_hud_play_pause, R.id.player_hud_play_pause_img),
                listOf(R.id.player_hud_forward, R.id.player_hud_forward_img),
                listOf(R.id.player_hud_close, R.id.player_hud_close_img),

                listOf(R.id.player_hud_prev, R.id.player_hud_prev_img),
                listOf(R.id.player_hud_loop, R.id.player_hud_loop_img),
                listOf(R.id.player_hud_next, R.id.player_hud_next_img),

                listOf(R.id.player_hud_zoomIn, R.id.player_hud_zoomIn_img),
                listOf(R.id.player_hud_speed, R.id.player_hud_speed_img),
                listOf(R.id.player_hud_recenter, R.id.player_hud_recenter_img),

                listOf(R.id.player_hud_progress_view),// progress
                listOf(R.id.player_hud_zoomOut, R.id.player_hud_zoomOut_img),
            )

            // The same id is looked up in both panels, so both layouts must contain every id in
            // the list.
            for (ids in arr) {
                val viewA = hudViewA.findViewById<View>(ids[0])
                val viewB = hudViewB.findViewById<View>(ids[0])

                val rect = Rect(
                    viewA.x.toInt(),
                    viewA.y.toInt(),
                    viewA.x.toInt() + viewA.width,
                    viewA.y.toInt() + viewA.height
                )
                val data = ItemData(viewA, viewB, rect)
                if (ids.size > 1) {
                    data.imageViewA = viewA.findViewById(ids[1])
                    data.imageViewB = viewB.findViewById(ids[1])
                }

                itemMap[ids[0]] = data
            }

            // isInit is raised before onInit, so setters called from onInit can already refresh
            // the views if the HUD is shown.
            isInit = true

            callObj.onInit()

            // If show() ran while layout was still pending, the HUD is filled in here.
            if (isShow) {
                showFun()
            }
        }
    }

    /**
     * Runs on every show through showFun: it drops any selection without animation and moves the
     * arrows back to the center of glEdge_left and the panels just below it, so gyroscope movement
     * does not carry over from one show to the next.
     */
    private fun reset() {
        if (lastSelectedId > -1) {
            unselectedView(lastSelectedId)
            lastSelectedId = -1
            currentSelectedItem = null
        }
        cancelClickCall = null

        val leftRect = GlobalValues.glEdge_left
        distance_view = GlobalValues.glEdge_right.left - leftRect.left
        distance_arrow = distance_view - 2

        // Arrow A is centered on glEdge_left's center using its scaled size, e.g. centerX 400 and
        // fArrowW 40 give leftMargin 381; arrow B then copies A's top and sits distance_arrow
        // further right.
        val fArrowW = arrowW * settingScale
        val fArrowH = arrowH * settingScale

        (arrowsViewA.layoutParams as FrameLayout.LayoutParams).let { params ->
            params.leftMargin = (leftRect.centerX - fArrowW / 2f + 1).toInt()
            params.topMargin = (leftRect.centerY - fArrowH / 2F).toInt()
            arrowsViewA.layoutParams = params
        }

        // arrow b
        (arrowsViewA.layoutParams as FrameLayout.LayoutParams).let { paramsA ->
            val bParams = arrowsViewB.layoutParams as FrameLayout.LayoutParams
            bParams.leftMargin = paramsA.leftMargin + distance_arrow.toInt()
            bParams.topMargin = paramsA.topMargin

            arrowsViewB.layoutParams = bParams
        }

        // swipe a
        (hudViewA.layoutParams as FrameLayout.LayoutParams).let { params ->
            params.leftMargin = (leftRect.centerX - viewW / 2f).toInt()
            // The panel top is placed 10% of the rect height below its center (half the height
            // times 0.2), e.g. centerY 500 and height 1000 give topMargin 600; the left margin
            // uses the unscaled width because the pivot set below is the panel's center.
            params.topMargin = (leftRect.centerY + leftRect.height / 2.0 * 0.2).toInt()

            hudViewA.layoutParams = params
        }

        // swipe b
        (hudViewA.layoutParams as FrameLayout.LayoutParams).let { paramsA ->
            val bParams = hudViewB.layoutParams as FrameLayout.LayoutParams
            bParams.leftMargin = paramsA.leftMargin + distance_view.toInt()
            bParams.topMargin = paramsA.topMargin

            hudViewB.layoutParams = bParams
        }

        setScale(hudViewA, settingScale)
        setScale(hudViewB, settingScale)

        // A pivot at the center makes scaling grow or shrink the panel around its middle, which
        // keeps the unscaled-width centering above valid.
        hudViewA.pivotX = viewW / 2
        hudViewA.pivotY = viewH / 2
        hudViewB.pivotX = viewW / 2
        hudViewB.pivotY = viewH / 2


    }

    /**
     * 设置箭头指示器偏移量
     */
    fun setGyroscopeOffset(offsetX: Float, offsetY: Float) {
        // Offsets are added to the current margins, so repeated calls accumulate; nothing moves
        // until the HUD is shown, set up and has a laid-out arrow.
        if (!canCheckCollision()) {
            return
        }

        // 箭头和面板的位置都限制在左侧区域内

        val fSwipeW = viewW * settingScale
        val fSwipeH = viewH * settingScale
        val fArrowW = arrowW * settingScale
        val fArrowH = arrowH * settingScale

        val rect = GlobalValues.glEdge_left

        (arrowsViewA.layoutParams as FrameLayout.LayoutParams).let { paramsA ->
            var targetX = paramsA.leftMargin + (dp2px(400f) * offsetY).toInt()
            var targetY = paramsA.topMargin + (dp2px(400f) * offsetX).toInt()

            if (targetX > rect.right - fArrowW) targetX = (rect.right - fArrowW).toInt()
            if (targetX < rect.left) targetX = rect.left.toInt()

            if (targetY > rect.bottom - fArrowH) targetY = (rect.bottom - fArrowH).toInt()
            if (targetY < rect.top) targetY = rect.top.toInt()

            paramsA.leftMargin = targetX
            paramsA.topMargin = targetY
            arrowsViewA.layoutParams = paramsA
        }

        // arrow b
        (arrowsViewA.layoutParams as FrameLayout.LayoutParams).let { paramsA ->
            val bParams = arrowsViewB.layoutParams as FrameLayout.LayoutParams
            bParams.leftMargin = paramsA.leftMargin + distance_arrow.toInt()
            bParams.topMargin = paramsA.topMargin

            arrowsViewB.layoutParams = bParams
        }

        // swipe a
        (hudViewA.layoutParams as FrameLayout.LayoutParams).let { params ->
            var targetX = params.leftMargin - (offsetY * dp2px(190f)).toInt()
            var targetY = params.topMargin - (offsetX * dp2px(190f)).toInt()

            if (targetX > rect.right - fSwipeW) targetX = (rect.right - fSwipeW).toInt()
            if (targetX < rect.left) targetX = rect.left.toInt()

            if (targetY > rect.bottom - fSwipeH) targetY = (rect.bottom - fSwipeH).toInt()
            if (targetY < rect.top) targetY = rect.top.toInt()

            params.leftMargin = targetX
            params.topMargin = targetY
            hudViewA.layoutParams = params
        }

        // swipe b
        (hudViewA.layoutParams as FrameLayout.LayoutParams).let { paramsA ->
            val bParams = hudViewB.layoutParams as FrameLayout.LayoutParams
            bParams.leftMargin = paramsA.leftMargin + distance_view.toInt()
            bParams.topMargin = paramsA.topMargin

            hudViewB.layoutParams = bParams
        }

        // 碰撞检测放在最后
        checkCollision()
    }

    /**
     * 是否可以检测碰撞
     */
    private fun canCheckCollision(): Boolean {
        // 仅当显示中、已经初始化，并且已设置大小时才可以检测碰撞
        if (!isShow) {
            return false
        } else if (!isInit) {
            return false
        } else if (rootView.visibility != View.VISIBLE) {
            return false
        } else if (arrowsViewA.width <= 0 || arrowsViewA.height <= 0) {
            return false
        }

        return true
    }

    /**
     * Invoking it cancels the pending dwell click; onOverItem sets it from callDelay, and it is
     * cleared whenever the selection is dropped.
     */
    private var cancelClickCall: (() -> Unit)? = null

    /**
     * 碰撞检测，计算滑动条区域是否有选中的item
     */
    private fun checkCollision() {
        // Hit-testing uses on-screen global rects of the arrow and of panel A's items, so the
        // current margins and scale are already included.
        var selectedData: ItemData? = null
        var selectedId = -1

        val arrowRect = Rect()
        val arrowVisible = arrowsViewA.getGlobalVisibleRect(arrowRect)
        if (arrowVisible && arrowRect.width() != 0 && arrowRect.height() != 0) {
            // Only the arrow's center counts, e.g. an arrow rect spanning 100 to 140 horizontally
            // gives targetX 120.
            val targetX = arrowRect.left + arrowRect.width() / 2
            val targetY = arrowRect.top + arrowRect.height() / 2

            // Disabled items are skipped, so the arrow passes over them without starting a dwell;
            // if rects overlap, the first hit in HashMap iteration order wins.
            for (obj in itemMap) {
                val data = obj.value
                if (!data.enabled) {
                    continue
                }

                val itemRect = Rect()
                val itemVisible = data.viewA.getGlobalVisibleRect(itemRect)
                if (itemVisible && itemRect.contains(targetX, targetY)) {
                    selectedId = obj.key
                    selectedData = data
                    break
                }
            }
        }
        updateSelection(selectedId, selectedData)
    }

    /**
     * 处理检测结果，更新选中效果
     */
    private fun updateSelection(selectedId: Int, selectedData: ItemData?) {
        // Staying on the same item changes nothing, so its dwell timer keeps running; moving to
        // another item restarts the dwell, and leaving all items cancels it.
        if (selectedId > -1) {
            if (selectedId != lastSelectedId) {
                if (lastSelectedId > -1) {
                    cancelOverItem()
                }

                lastSelectedId = selectedId
                currentSelectedItem = selectedData
                onOverItem()
            }
        } else {
            if (lastSelectedId > -1) {
                cancelOverItem()
                lastSelectedId = -1
                currentSelectedItem = null
            }
        }
    }

    private var anim: ObjectAnimator? = null

    private var currentSelectedItem: ItemData? = null

    private fun onOverItem() {
        // 显示准星动画
        var fillTarget = object {
            var v = 0F
                set(value) {
                    field = value
                    arrowsViewA.progress = field
                    arrowsViewB.progress = field
                }
        }
        anim = ObjectAnimator.ofFloat(fillTarget, "v", 0F, 1F)
        // 1500 ms matches the callDelay below, so the fill reaches 1 at the moment the click
        // fires.
        anim!!.duration = 1500
        anim!!.start()

        // After the click, lastSelectedId stays set, so while the arrow remains on that item
        // updateSelection starts no new dwell; the arrow must leave and come back to click again.
        cancelClickCall = callDelay(1500) {
            cancelOverItem(true)
            clickHandler()
        }

        selectedView(lastSelectedId)
    }

    /**
     * Stops the fill and the pending click but leaves lastSelectedId as it is, so callers clear it
     * when needed; animation true gives the bounce used after a completed click.
     */
    private fun cancelOverItem(animation: Boolean = false) {
        // 隐藏准星动画
        anim?.cancel()
        anim?.removeAllListeners()
        anim = null

        cancelClickCall?.invoke()
        cancelClickCall = null

        arrowsViewA.progress = 0F
        arrowsViewB.progress = 0F
        arrowsViewA.invalidate()
        arrowsViewB.invalidate()

        unselectedView(lastSelectedId, animation)
    }

    /**
     * The bar is scaled from its top and then pushed down by the missing part, so it appears
     * anchored at the bottom; e.g. height 200 and light 0.3 give a 60-pixel bar shifted 140 down.
     * Copy B reuses A's values.
     */
    private fun updateLightView() {
        val viewA = hudViewA.findViewById<View>(R.id.player_hud_light_colorView)
        viewA.pivotY = 0F
        viewA.scaleY = light
        viewA.translationY = viewA.height * (1F - light)

        val viewB = hudViewB.findViewById<View>(R.id.player_hud_light_colorView)
        viewB.pivotY = viewA.pivotY
        viewB.scaleY = viewA.scaleY
        viewB.translationY = viewA.translationY
    }

    private fun updateVolumeView() {
        val viewA = hudViewA.findViewById<View>(R.id.player_hud_volume_colorView)
        viewA.pivotY = 0F
        viewA.scaleY = volume
        viewA.translationY = viewA.height * (1F - volume)

        val viewB = hudViewB.findViewById<View>(R.id.player_hud_volume_colorView)
        viewB.pivotY = viewA.pivotY
        viewB.scaleY = viewA.scaleY
        viewB.translationY = viewA.translationY
    }

    private fun updateProgressView() {
        // The bar fills from the left in proportion, e.g. progress 30000 of duration 120000 gives
        // scaleX 0.25.
        val ratio = progress.toFloat() / duration.toFloat()
        run {
            val barView = hudViewA.findViewById<View>(R.id.player_hud_progress_colorView)
            barView.pivotX = 0F
            barView.scaleX = ratio

            val leftLabel = hudViewA.findViewById<TextView>(R.id.player_hud_progress_leftTextView)
            leftLabel.text = progress.timeFormatted()

            val rightLabel = hudViewA.findViewById<TextView>(R.id.player_hud_progress_rightTextView)
            rightLabel.text = duration.timeFormatted()
        }
        run {
            val barView = hudViewB.findViewById<View>(R.id.player_hud_progress_colorView)
            barView.pivotX = 0F
            barView.scaleX = ratio

            val leftLabel = hudViewB.findViewById<TextView>(R.id.player_hud_progress_leftTextView)
            leftLabel.text = progress.timeFormatted()

            val rightLabel = hudViewB.findViewById<TextView>(R.id.player_hud_progress_rightTextView)
            rightLabel.text = duration.timeFormatted()
        }
    }

    private fun updatePlayPauseView() {
        // Shows the pause icon while playing and the play icon while paused.
        val id = if (isPlaying) R.drawable.player_pasue_s else R.drawable.player_play_s

        itemMap[R.id.player_hud_play_pause]?.let {
            it.imageViewA?.setImageResource(id)
            it.imageViewB?.setImageResource(id)
        }
    }

    private fun updateLoopView() {
        itemMap[R.id.player_hud_loop]?.let {
            // isSelected marks only plain looping; with random play on, the random icon is shown
            // and the item is not marked.
            val isRealLoop = isRealLoop()
            // 随机播放优先于循环
            val id = if (isRandomPlay) R.drawable.player_random else {
                if (isRealLoop) R.drawable.player_loop_1 else R.drawable.player_loop
            }
            it.imageViewA?.setImageResource(id)
            it.imageViewB?.setImageResource(id)

            it.imageViewA?.isSelected = isRealLoop
            it.imageViewB?.isSelected = isRealLoop
        }
    }

    private fun isRealLoop(): Boolean {
        return isLoop && !isRandomPlay
    }

    private fun updateSpeedView() {
        itemMap[R.id.player_hud_speed]?.let {
            val id = SpeedTools.getDrawableWithType(speed)
            it.imageViewA?.setImageResource(id)
            it.imageViewB?.setImageResource(id)

            // The speed item counts as selected for any speed other than SpeedType1.
            it.imageViewA?.isSelected = speed != SpeedType.SpeedType1
            it.imageViewB?.isSelected = speed != SpeedType.SpeedType1
        }
    }

    private fun updateMode() {
        // These use !!, so they may only run once itemMap is filled; every call site is behind
        // isInit, either through canUpdateUI or through showFun.
        itemMap[R.id.player_hud_recenter]!!.enabled = modeData.inGlassesMode()
    }

    private fun updatePrev() {
        itemMap[R.id.player_hud_prev]!!.enabled = hasPrev
    }

    private fun updateNext() {
        itemMap[R.id.player_hud_next]!!.enabled = hasNext
    }

    private fun updateZoom() {
        // Zoom lookups are null-safe, so a missing entry leaves the flag unchanged.
        itemMap[R.id.player_hud_zoomIn]?.let {
            it.enabled = zoomInEnabled
        }

        itemMap[R.id.player_hud_zoomOut]?.let {
            it.enabled = zoomOutEnabled
        }
    }

    /**
     * Only icon views get isEnabled, and checkCollision reads the enabled flag itself, so this
     * call changes appearance only and must follow the functions that set the flags.
     */
    private fun updateEnabled() {
        for (obj in itemMap) {
            val data = obj.value
            data.imageViewA?.isEnabled = data.enabled
            data.imageViewB?.isEnabled = data.enabled
        }
    }

    private fun clickHandler() {
        // Called when a dwell completes; the item under the arrow at that moment is
        // lastSelectedId.
        if (lastSelectedId == -1 || currentSelectedItem == null) {
            return
        } else if (lastSelectedId == R.id.player_hud_light_view) {
            // The arrow's vertical center is read at click time; the unmix result is flipped with
            // 1 - v and snapped to 0 or 1 within 0.1 of the ends, e.g. an unmix result of 0.95
            // gives 0.05 and then 0. Volume below follows the same steps.
            val rect = Rect()
            currentSelectedItem!!.viewA.getGlobalVisibleRect(rect)
            val aRect = Rect()
            arrowsViewA.getGlobalVisibleRect(aRect)
            val targetY = aRect.top + aRect.height() / 2
            var v = rect.top.unmix(rect.bottom, targetY)
            v = 1 - v
            if (v > 0.9) {
                v = 1F
            }
            if (v < 0.1) {
                v = 0F
            }

            light = v

            updateLightView()
            callObj.onLight(light)

        } else if (lastSelectedId == R.id.player_hud_volume_view) {
            val rect = Rect()
            currentSelectedItem!!.viewA.getGlobalVisibleRect(rect)
            val aRect = Rect()
            arrowsViewA.getGlobalVisibleRect(aRect)
            val targetY = aRect.top + aRect.height() / 2
            var v = rect.top.unmix(rect.bottom, targetY)
            v = 1 - v
            if (v > 0.9) {
                v = 1F
            }
            if (v < 0.1) {
                v = 0F
            }

            volume = v

            updateVolumeView()
            callObj.onVolume(volume)

        } else if (lastSelectedId == R.id.player_hud_progress_view) {
            // Horizontal counterpart: the unmix result is used without flipping or snapping and
            // scales duration, e.g. 0.25 of 120000 seeks to 30000.
            val rect = Rect()
            currentSelectedItem!!.viewA.getGlobalVisibleRect(rect)
            val aRect = Rect()
            arrowsViewA.getGlobalVisibleRect(aRect)
            val targetX = aRect.left + aRect.width() / 2
            val v = rect.left.unmix(rect.right, targetX)
            progress = (duration * v).toLong()

            updateProgressView()
            callObj.onSeek(progress)

        } else if (lastSelectedId == R.id.player_hud_backward) {
            callObj.onBackward()

        } else if (lastSelectedId == R.id.player_hud_forward) {
            callObj.onForward()

        } else if (lastSelectedId == R.id.player_hud_play_pause) {
            callObj.onPlayPause()

        } else if (lastSelectedId == R.id.player_hud_close) {
            // hide() runs first, so the HUD is already gone when onHide is called; recenter below
            // calls back first and hides afterwards.
            hide()
            callObj.onHide()

        } else if (lastSelectedId == R.id.player_hud_prev) {
            callObj.onPrev()

        } else if (lastSelectedId == R.id.player_hud_next) {
            callObj.onNext()

        } else if (lastSelectedId == R.id.player_hud_loop) {
            callObj.onLoop()

        } else if (lastSelectedId == R.id.player_hud_zoomIn) {
            callObj.onZoomIn()

        } else if (lastSelectedId == R.id.player_hud_zoomOut) {
            callObj.onZoomOut()

        } else if (lastSelectedId == R.id.player_hud_speed) {
            callObj.onSpeed()

        } else if (lastSelectedId == R.id.player_hud_recenter) {
            callObj.onRecenter()
            hide()
        }
    }

    /**
     * Sliders are not enlarged because the arrow's place within them is what matters; other items
     * grow to 1.15 while hovered.
     */
    private fun selectedView(id: Int) {
        if (id == -1 || id == R.id.player_hud_light_view
            || id == R.id.player_hud_volume_view
            || id == R.id.player_hud_progress_view
        ) {
            return
        }

        val a = hudViewA.findViewById<View>(id)
        setScale(a, 1.15F)

        val b = hudViewB.findViewById<View>(id)
        setScale(b, 1.15F)
    }

    private fun unselectedView(id: Int, animation: Boolean = false) {
        if (id == -1 || id == R.id.player_hud_light_view
            || id == R.id.player_hud_volume_view
            || id == R.id.player_hud_progress_view
        ) {
            return
        }

        // id must be an itemMap key here; callers pass lastSelectedId, which only holds such keys.
        val data = itemMap[id]!!
        val a = data.viewA
        val b = data.viewB
        if (animation) {
            // 回弹
            a.isPressed = true
            val t1 = Tween(a, 300, OvershootInterpolator())
            t1.addProperty(Tween.PropertyType.ScaleX, a.scaleX, 1F)
            t1.addProperty(Tween.PropertyType.ScaleY, a.scaleY, 1F)
            t1.setOnEnd {
                a.isPressed = false
                t1.anim.removeAllListeners()
            }
            t1.start()

            b.isPressed = true
            val t2 = Tween(b, 300, OvershootInterpolator())
            t2.addProperty(Tween.PropertyType.ScaleX, b.scaleX, 1F)
            t2.addProperty(Tween.PropertyType.ScaleY, b.scaleY, 1F)
            t2.setOnEnd {
                b.isPressed = false
                t2.anim.removeAllListeners()
            }
            t2.start()

        } else {
            setScale(a, 1F)
            setScale(b, 1F)
        }
    }

    fun show(forLook: Boolean = false) {
        // initUI inflates only on the first call; this posted block is queued after initUI's setup
        // block on the same view, so on the first show isInit is already true when it runs.
        initUI()

        isShow = true
        rootView.post {
            if (isInit) {
                showFun()

                if (forLook) {
                    // Moves the arrow into the corner named by the saved setting: the offsets are
                    // 10 or 20 times the per-unit move, so unless glEdge_left is larger than that,
                    // the clamps decide; e.g. Right_up (-10, 20) puts arrow A at rect.right -
                    // fArrowW and rect.top, and panel A at the left and bottom edges.
                    val index = UserDefault.settingLookOri
                    val types = GazeOriType.values()
                    // A saved index outside the enum range throws IllegalArgumentException from
                    // require.
                    require(index >= 0 && index < types.size) {
                        "No enum value for index $index in GazeOriType"
                    }
                    val ori = types[index]
                    when (ori) {
                        GazeOriType.Right_up -> {
                            setGyroscopeOffset(-10F, 20F)
                        }

                        GazeOriType.Left_Up -> {
                            setGyroscopeOffset(-10F, -20F)
                        }

                        GazeOriType.Right_Down -> {
                            setGyroscopeOffset(10F, 20F)
                        }

                        GazeOriType.Left_Down -> {
                            setGyroscopeOffset(10F, -20F)
                        }

                        else -> {

                        }
                    }
                }
            }
        }


    }

    /**
     * reset runs before clean, so the old selection is unselected while lastSelectedId is still
     * set; visibility is set before the updates so that a following setGyroscopeOffset passes
     * canCheckCollision, and updateEnabled comes last because the calls before it set the flags it
     * applies.
     */
    private fun showFun() {
        reset()
        clean()

        rootView.visibility = View.VISIBLE

        updatePlayPauseView()
        updateLoopView()
        updateSpeedView()
        updateMode()
        updatePrev()
        updateNext()
        updateZoom()
        updateLightView()
        updateVolumeView()
        updateProgressView()
        updateEnabled()
    }

    fun hide() {
        // Does nothing unless the HUD is set up and shown; after GONE and isShow false, gyroscope
        // updates and setters skip the views, although setters still store their values.
        if (!isInit || !isShow) {
            return
        }

        clean()

        rootView.visibility = View.GONE

        isShow = false
    }

    fun setMode(data: PlayModeData) {
        modeData = data
        // Values are always stored; the views refresh now only if the HUD is shown and set up,
        // otherwise showFun applies them on the next show.
        if (canUpdateUI()) {
            updateMode()
            updateEnabled()
        }
    }

    fun setProgress(value: Long) {
        // An unchanged value skips redrawing the bar and labels.
        if (this.progress == value) {
            return
        }
        this.progress = value

        if (canUpdateUI()) {
            updateProgressView()
        }
    }

    fun setDuration(value: Long) {
        // Does not redraw; the new duration appears with the next changed progress or the next
        // show.
        this.duration = value
    }

    fun setIsPlaying(value: Boolean) {
        isPlaying = value

        if (canUpdateUI()) {
            updatePlayPauseView()
        }
    }

    fun setLoop(loop: Boolean, random: Boolean) {
        isLoop = loop
        isRandomPlay = random

        if (canUpdateUI()) {
            updateLoopView()
        }
    }

    fun setSpeed(type: SpeedType) {
        this.speed = type

        if (canUpdateUI()) {
            updateSpeedView()
        }
    }

    fun setVolume(v: Float) {
        volume = v

        if (canUpdateUI()) {
            updateVolumeView()
        }
    }

    fun setLight(v: Float) {
        light = v

        if (canUpdateUI()) {
            updateLightView()
        }
    }

    fun setHasPrev(has: Boolean) {
        hasPrev = has

        if (canUpdateUI()) {
            updatePrev()
            updateEnabled()
        }
    }

    fun setHasNext(has: Boolean) {
        hasNext = has

        if (canUpdateUI()) {
            updateNext()
            updateEnabled()
        }
    }

    fun setZoomEnabled(zoomIn: Boolean, zoomOut: Boolean) {
        this.zoomInEnabled = zoomIn
        this.zoomOutEnabled = zoomOut

        if (canUpdateUI()) {
            updateZoom()
            updateEnabled()
        }
    }

    /**
     * Can be called before setup: view work is guarded by isInit, while the timer, animation and
     * selection id are cleared in every case.
     */
    fun clean() {
        cancelClickCall?.invoke()
        cancelClickCall = null

        anim?.cancel()
        anim?.removeAllListeners()
        anim = null

        if (isInit) {
            arrowsViewA.progress = 0F
            arrowsViewB.progress = 0F
            arrowsViewA.invalidate()
            arrowsViewB.invalidate()
            unselectedView(lastSelectedId)
        }
        lastSelectedId = -1
        currentSelectedItem = null
    }

    /**
     * True only when the HUD is shown and the posted setup block has finished.
     */
    private fun canUpdateUI(): Boolean {
        return isShow && isInit
    }
}

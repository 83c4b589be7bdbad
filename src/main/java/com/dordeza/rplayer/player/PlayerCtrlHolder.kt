/*
 * Drives a video player's control overlay: it finds the widgets under one root view, keeps a cache
 * of playback values pushed in by setters, and redraws the widgets from that cache. Most setters
 * store their value every time but touch views only while the overlay is shown, and show() calls
 * updateAll() to apply everything stored while hidden. Taps on buttons, seek-bar events and drags
 * on the light strip go to the IPlayerCtrlCall given to initCalls, which must run before show(),
 * since callObj is lateinit and show's fade-in end calls it. Each interaction calls hold(), which
 * restarts a five-second timer that fades the overlay out through hide().
 */
package com.dordeza.rplayer.player

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.RectI
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.timeFormatted
import kotlin.math.max
import kotlin.math.min

/**
 * ctrlView is the overlay root; every widget below is looked up inside it, and the overlay starts
 * out GONE.
 */
class PlayerCtrlHolder(private val ctrlView: View) {
    /**
     * True from the start of show() until hide() begins its fade; canUpdateUI() returns it, so it
     * gates every cached setter's view update.
     */
    var isShow: Boolean = false
    private var state: PlayerState = PlayerState.Idle
    private var modeData = PlayModeData()
    private lateinit var callObj: IPlayerCtrlCall
    private var tween: Tween? = null
    /**
     * Canceller returned by callDelay for the pending auto-hide; hold() replaces it and clean()
     * cancels it.
     */
    private var cancelHideCall: (() -> Unit)? = null
    /**
     * True between the seek bar's Start and End events; meanwhile setProgress ignores player
     * positions so the thumb is not pulled away from the user's drag.
     */
    private var isUserSeeking = false

    // 观察的值
    private var isPlaying = false
    private var progress: Long = 0
    private var duration: Long = 1
    private var isLoop = false
    private var loopStart: Long = 0
    /**
     * updateLoopView reads loopStart of 0 as "A not set" and loopEnd equal to duration as "B not
     * set".
     */
    private var loopEnd: Long = 0
    private var isRandomPlay: Boolean = false
    private var speed = SpeedType.SpeedType1
    private var hasPrev = false
    private var hasNext = false
    /**
     * Holds the negated y from setGyroscopeValue; updateRecenter hands it to the recenter canvas
     * as its radian.
     */
    private var gyroscopeY = 0f
    private var isGyro: Boolean = true
    private var isFavorite: Boolean = false
    private var zoomVisible: Boolean = false
    private var zoomInEnabled: Boolean = false
    private var zoomOutEnabled: Boolean = false
    private var zoomDefEnabled: Boolean = false

    private val closeBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_close)
    }
    private val favoriteBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_favorite)
    }
    private val panoramaBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_360)
    }
    private val threedBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_3d)
    }
    private val keepBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_keep)
    }
    val styleBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_setting)
    }
    val filterBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_filter)
    }
    val trackBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_track)
    }
    private val recenterBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_recenter)
    }
    val recenterView by lazy {
        ctrlView.findViewById<View>(R.id.player_view_recenter)
    }
    val gyroBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_gyro)
    }
    private val loopBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_loop)
    }
    private val prevBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_prev)
    }
    private val backwardBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_back)
    }
    private val playPauseBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_play_pause)
    }
    private val forwardBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_forward)
    }
    private val nextBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_next)
    }
    private val speedBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_speed)
    }
    private val leftLabel by lazy {
        ctrlView.findViewById<TextView>(R.id.time_label_left)
    }
    private val rightLabel by lazy {
        ctrlView.findViewById<TextView>(R.id.time_label_right)
    }
    private val seekBar by lazy {
        ctrlView.findViewById<SeekBarView>(R.id.seekBar)
    }
    private val titleLabel by lazy {
        ctrlView.findViewById<TextView>(R.id.title_label)
    }
    private val abLoopView by lazy {
        ctrlView.findViewById<View>(R.id.player_view_abLoop)
    }
    private val loopABtn by lazy {
        ctrlView.findViewById<Button>(R.id.player_btn_loop_a)
    }
    private val loopBBtn by lazy {
        ctrlView.findViewById<Button>(R.id.player_btn_loop_b)
    }
    private val zoomInBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_zoomIn)
    }
    private val zoomOutBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_zoomOut)
    }
    private val zoomDefBtn by lazy {
        ctrlView.findViewById<ImageButton>(R.id.player_btn_zoomDef)
    }
    private val recenterCanvas by lazy {
        ctrlView.findViewById<PlayerRecenterView>(R.id.player_btn_recenter_canvas)
    }
    /**
     * Widgets that initCalls walks to attach click listeners; only the ImageButton and Button
     * entries get one, so the labels and seek bar are skipped. Building this list at construction
     * resolves each lazy lookup it names right away.
     */
    private var allItems: List<View> =
        listOf(
            closeBtn,
            favoriteBtn,
            panoramaBtn,
            threedBtn,
            keepBtn,
            styleBtn,
            filterBtn,
            trackBtn,
            recenterBtn,
            gyroBtn,
            loopBtn,
            prevBtn,
            backwardBtn,
            playPauseBtn,
            forwardBtn,
            nextBtn,
            speedBtn,
            leftLabel,
            rightLabel,
            seekBar,
            titleLabel,
            loopABtn,
            loopBBtn,
            zoomInBtn,
            zoomOutBtn,
            zoomDefBtn
        )
    /**
     * Widgets that updateState enables or disables as a group; close, favorite, keep, style,
     * filter, track, recenter, gyro, title and the A/B buttons are not here and keep their enabled
     * state.
     */
    private var enableItems: List<View> =
        listOf(
            panoramaBtn,
            threedBtn,
            loopBtn,
            prevBtn,
            backwardBtn,
            playPauseBtn,
            forwardBtn,
            nextBtn,
            speedBtn,
            leftLabel,
            rightLabel,
            seekBar,
            zoomInBtn,
            zoomOutBtn,
            zoomDefBtn
        )

    /**
     * Pairs the touchable light strip with the inner bar whose height is scaled to show the level.
     */
    data class LightData(var view: View, var lightView: View)

    val lightViewData by lazy {
        LightData(ctrlView.findViewById(R.id.player_light_view),
            ctrlView.findViewById(R.id.player_light_colorView))
    }
    /**
     * Light level, kept in 0..1 by the touch handler; setSceneLight stores its argument as given.
     */
    private var lightPer: Float = 1f

    init {
        // Matches isShow starting false, so the first show() fades in from a hidden view.
        ctrlView.visibility = View.GONE
    }

    // 更新进度条
    private fun updateProgressView() {
        // Once playback is Complete the bar and left label show the full duration even if the last
        // reported position fell short of it.
        if (state == PlayerState.Complete) {
            progress = duration
        }
        seekBar.progress = progress
        leftLabel.text = timeFormatted(progress)
    }

    // 更新结束文字
    private fun updateRightLabel() {
        rightLabel.text = timeFormatted(duration)
    }

    // 更新播放按钮
    private fun updatePlayPauseView() {
        val res = if (isPlaying) R.drawable.player_pause else R.drawable.player_play
        playPauseBtn.setImageResource(res)
    }

    /**
     * Applies the loop and random flags to the A/B panel, loop icon and seek-bar loop range. For
     * example, with duration 60000, loopStart 0 and loopEnd 60000 neither A nor B is selected;
     * after A is set to 5000 only A is selected and reads 5000 formatted.
     */
    private fun updateLoopView() {
        val isRealLoop = isRealLoop()
        abLoopView.visibility = if (isRealLoop) View.VISIBLE else View.GONE
        loopBtn.isSelected = isRealLoop || isRandomPlay
        loopABtn.isSelected = loopStart > 0
        loopBBtn.isSelected = loopEnd != duration
        loopABtn.text = timeFormatted(loopStart)
        loopBBtn.text = timeFormatted(loopEnd)
        seekBar.setLoop(isRealLoop, loopStart, loopEnd)
        // Random takes priority over the single-loop icon; isRealLoop() is already false whenever
        // random is on.
        val res = if (isRandomPlay) R.drawable.player_random else
            if (isRealLoop) R.drawable.player_loop_1 else
                R.drawable.player_loop
        loopBtn.setImageResource(res)
    }

    private fun updateSpeedView() {
        val res = SpeedTools.getDrawableWithType(speed, true)
        speedBtn.setImageResource(res)
        speedBtn.isSelected = speed != SpeedType.SpeedType1
    }

    /**
     * Derives button selection and visibility from modeData: recenter shows in glasses or
     * panoramic mode, gyro only in gyro mode, style and keep only in glasses mode.
     */
    private fun updateMode() {
        panoramaBtn.isSelected = (modeData.sourceType == VideoSourceType.Panoramic)
        threedBtn.isSelected = (modeData.sourceType == VideoSourceType.ThreeD)
        recenterView.visibility =
            if (modeData.inGlassesMode() || modeData.isPanoramicMode()) View.VISIBLE else View.GONE
        gyroBtn.visibility = if (modeData.isGyroMode()) View.VISIBLE else View.GONE
        styleBtn.visibility = if (modeData.inGlassesMode()) View.VISIBLE else View.GONE
        keepBtn.visibility = if (modeData.inGlassesMode()) View.VISIBLE else View.GONE
        // The light strip appears only for 3D sources whose scene type compares greater than Full.
        lightViewData.view.visibility =
            if (modeData.sourceType == VideoSourceType.ThreeD && modeData.threedSceneType > Video3DSceneType.Full) View.VISIBLE else View.GONE
    }

    private fun updatePrev() {
        prevBtn.isEnabled = hasPrev
    }

    private fun updateNext() {
        nextBtn.isEnabled = hasNext
    }

    /**
     * Idle and Error disable the whole group; StartPlay enables it and redraws; any other state
     * leaves the widgets as they are.
     */
    private fun updateState() {
        when (state) {
            PlayerState.Idle, PlayerState.Error -> {
                enableItems.forEach {
                    it.isEnabled = false
                }
            }

            PlayerState.StartPlay -> {
                enableItems.forEach {
                    it.isEnabled = true
                }
                // updateAll() then puts back the prev, next and zoom enabled flags that the
                // blanket enable just overrode.
                updateAll()
            }

            else -> {}
        }
    }

    private fun updateRecenter() {
        recenterCanvas.radian = gyroscopeY
    }

    private fun updateGyro() {
        gyroBtn.isSelected = isGyro
    }

    private fun updateFavorite() {
        favoriteBtn.isSelected = isFavorite
    }

    private fun updateZoom() {
        zoomInBtn.isEnabled = zoomInEnabled
        zoomOutBtn.isEnabled = zoomOutEnabled
        zoomDefBtn.isEnabled = zoomDefEnabled
        zoomInBtn.visibility = if (zoomVisible) View.VISIBLE else View.GONE
        zoomOutBtn.visibility = zoomInBtn.visibility
        zoomDefBtn.visibility = zoomInBtn.visibility
    }

    /**
     * Posted so the bar's height is measured before use. With pivotY at 0 the bar shrinks toward
     * its top, and translationY pushes it down by the height lost, so it looks anchored at the
     * bottom: height 200 and lightPer 0.25 give scaleY 0.25 (50px) moved down 150px, filling the
     * bottom 50px.
     */
    private fun updateLight() {
        lightViewData.view.post {
            lightViewData.lightView.pivotY = 0f
            lightViewData.lightView.scaleY = lightPer;
            lightViewData.lightView.translationY =
                lightViewData.lightView.height * (1 - lightPer)
        }
    }

    /**
     * Redraws every widget from the cached values; show() and the StartPlay state use it to catch
     * up after setters skipped view updates while hidden.
     */
    private fun updateAll() {
        updateMode()
        updateFavorite()
        updateNext()
        updatePrev()
        updateRecenter()
        updateGyro()
        updateLoopView()
        updatePlayPauseView()
        updateProgressView()
        updateRightLabel()
        updateSpeedView()
        updateZoom()
        updateLight()
    }

    /**
     * Stores the callback and wires all input. Clicks are matched against the lazily found widgets
     * by equality inside one shared listener.
     */
    fun initCalls(calls: IPlayerCtrlCall) {
        callObj = calls
        allItems.forEach { item ->
            if (item is ImageButton || item is Button) {
                item.setOnClickListener {
                    when (it) {
                        closeBtn -> {
                            calls.onClose()
                        }

                        favoriteBtn -> {
                            calls.onFavorite()
                        }

                        panoramaBtn -> {
                            calls.onPanorama()
                        }

                        threedBtn -> {
                            calls.on3d()
                        }

                        keepBtn -> {
                            calls.onKeep()
                        }

                        styleBtn -> {
                            calls.onStyle()
                        }

                        filterBtn -> {
                            calls.onFilter()
                        }

                        trackBtn -> {
                            calls.onTrack()
                        }

                        recenterBtn -> {
                            calls.onRecenter()
                        }

                        gyroBtn -> {
                            calls.onGyro()
                        }

                        loopBtn -> {
                            calls.onLoop()
                        }

                        loopABtn -> {
                            // The A and B buttons send the current progress, which during a drag
                            // is the position from the latest Change event rather than the
                            // player's.
                            calls.onLoopStart(progress)
                        }

                        loopBBtn -> {
                            calls.onLoopEnd(progress)
                        }

                        playPauseBtn -> {
                            calls.onPlayPause()
                        }

                        backwardBtn -> {
                            calls.onBackward()
                        }

                        forwardBtn -> {
                            calls.onForward()
                        }

                        nextBtn -> {
                            calls.onNext()
                        }

                        prevBtn -> {
                            calls.onPrev()
                        }

                        speedBtn -> {
                            calls.onSpeed()
                        }

                        zoomInBtn -> {
                            calls.onZoomIn()
                        }

                        zoomOutBtn -> {
                            calls.onZoomOut()
                        }

                        zoomDefBtn -> {
                            calls.onZoomDef()
                        }
                    }
                    // Any tap restarts the auto-hide timer, so the overlay stays up while the user
                    // keeps interacting.
                    hold()
                }
            }
        }
        // A drag runs Start, then Change events, then End; only End sends a real seek position to
        // the caller.
        seekBar.setEventCall { type, time ->
            when (type) {
                SeekBarType.Start -> {
                    isUserSeeking = true
                    calls.onSeek(0, SeekStatic.Start)
                }

                SeekBarType.End -> {
                    // When a loop is active and the drop point lies past B, the caller is asked to
                    // move B to the duration; before A, to move A to 0. Either request goes out
                    // before onSeek.
                    if (isRealLoop()) {
                        if (time > loopEnd) {
                            calls.onLoopEnd(duration)
                        } else if (time < loopStart) {
                            calls.onLoopStart(0)
                        }
                    }
                    calls.onSeek(time, SeekStatic.End)
                    isUserSeeking = false
                }

                SeekBarType.Change -> {
                    // Change only updates the local thumb and label; it does not seek.
                    progress = time
                    updateProgressView()
                }
            }
            hold()
        }
        // The strip is a vertical slider: the top edge means level 1 and the bottom edge level 0.
        lightViewData.view.setOnTouchListener { _, event ->
            hold()
            return@setOnTouchListener when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // For example, height 200 and y 50 give 1 - 0.25 = 0.75; touches above or
                    // below the strip clamp to 1 or 0.
                    lightPer = max(0f, min(1f, 1 - event.y / lightViewData.view.height))
                    updateLight()
                    // Drags report with false; the final value goes out with true on ACTION_UP or
                    // ACTION_CANCEL.
                    calls.onLight(lightPer, false)
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    calls.onLight(lightPer, true)
                    true
                }

                else -> {
                    // Other actions are not consumed.
                    false
                }
            }
        }
    }

    /**
     * Cancels any running fade, makes the view visible and fades alpha 0 to 1; onShow fires only
     * when that fade ends. isShow is set and the widgets refreshed right away, without waiting for
     * the animation.
     */
    fun show() {
        tween?.cancel()
        tween = null
        ctrlView.visibility = View.VISIBLE
        val tw = Tween(ctrlView)
        tw.addProperty(Tween.PropertyType.Alpha, 0, 1)
        tw.setOnEnd {
            callObj.onShow()
            tween = null
        }
        tw.start()
        tween = tw
        isShow = true
        updateAll()
        hold()
    }

    /**
     * If the overlay is already hidden it is set GONE with no animation or onHide. Otherwise alpha
     * fades 1 to 0, and only at the end does the view become GONE and onHide fire, while isShow
     * turns false immediately.
     */
    fun hide() {
        tween?.cancel()
        if (!isShow) {
            ctrlView.visibility = View.GONE
            return
        }
        val tw = Tween(ctrlView)
        tw.addProperty(Tween.PropertyType.Alpha, 1, 0)
        tw.setOnEnd {
            ctrlView.visibility = View.GONE
            callObj.onHide()
            tween = null
        }
        tw.start()
        tween = tw
        isShow = false
    }

    /**
     * The remaining setters follow one pattern: cache the value, then redraw its widgets only
     * while shown, leaving show() to apply it later.
     */
    fun setState(value: PlayerState) {
        state = value;
        if (canUpdateUI()) {
            updateState()
        }
    }

    fun setMode(value: PlayModeData) {
        modeData = value;
        if (canUpdateUI()) {
            updateMode()
        }
    }

    /**
     * Skips updates during a user drag and when the position is unchanged, which avoids redrawing
     * on repeated identical ticks.
     */
    fun setProgress(value: Long) {
        if (isUserSeeking) return
        if (progress == value) return
        progress = value
        if (canUpdateUI()) {
            updateProgressView()
        }
    }

    /**
     * seekBar.max is set even while hidden; only the right label waits for canUpdateUI().
     */
    fun setDuration(value: Long) {
        duration = value
        seekBar.max = value.toInt()
        if (canUpdateUI()) {
            updateRightLabel()
        }
    }

    fun setIsPlaying(value: Boolean) {
        isPlaying = value
        if (canUpdateUI()) {
            updatePlayPauseView()
        }
    }

    fun setLoop(loop: Boolean, loopStart: Long, loopEnd: Long, isRandom: Boolean) {
        isLoop = loop
        this.loopStart = loopStart
        this.loopEnd = loopEnd
        this.isRandomPlay = isRandom
        if (canUpdateUI()) {
            updateLoopView()
        }
    }

    /**
     * A loop counts only when random play is off; random overrides it in both the icon and the
     * seek-bar range.
     */
    private fun isRealLoop(): Boolean {
        return isLoop && !isRandomPlay
    }

    fun setSpeed(value: SpeedType) {
        speed = value
        if (canUpdateUI()) {
            updateSpeedView()
        }
    }

    fun setHasPrev(has: Boolean) {
        hasPrev = has
        if (canUpdateUI()) {
            updatePrev()
        }
    }

    fun setHasNext(has: Boolean) {
        hasNext = has
        if (canUpdateUI()) {
            updateNext()
        }
    }

    /**
     * Only y is used, negated; x and z are ignored.
     */
    fun setGyroscopeValue(x: Float, y: Float, z: Float) {
        gyroscopeY = -y
        if (canUpdateUI()) {
            updateRecenter()
        }
    }

    fun setGyro(enabled: Boolean) {
        isGyro = enabled
        if (canUpdateUI()) {
            updateGyro()
        }
    }

    /**
     * The title is not cached, so it is written to the label even while the overlay is hidden.
     */
    fun setTitle(title: String) {
        titleLabel.text = title
    }

    fun setFavorite(favorite: Boolean) {
        isFavorite = favorite
        if (canUpdateUI()) {
            updateFavorite()
        }
    }

    /**
     * Each zoom setter redraws all three zoom buttons, since updateZoom applies every zoom flag
     * together.
     */
    fun setZoomInEnabled(enabled: Boolean) {
        zoomInEnabled = enabled
        if (canUpdateUI()) {
            updateZoom()
        }
    }

    fun setZoomOutEnabled(enabled: Boolean) {
        zoomOutEnabled = enabled
        if (canUpdateUI()) {
            updateZoom()
        }
    }

    fun setZoomDefEnabled(enabled: Boolean) {
        zoomDefEnabled = enabled
        if (canUpdateUI()) {
            updateZoom()
        }
    }

    fun setZoomVisible(visible: Boolean) {
        zoomVisible = visible
        if (canUpdateUI()) {
            updateZoom()
        }
    }

    fun setSceneLight(light: Float) {
        lightPer = light
        if (canUpdateUI()) {
            updateLight()
        }
    }

    /**
     * Stops the fade animation and the pending auto-hide without changing visibility or isShow.
     */
    fun clean() {
        tween?.cancel()
        tween = null
        cancelHideCall?.invoke()
        cancelHideCall = null
    }

    /**
     * Cancels the previous timer before arming a new one, so only one auto-hide is pending and it
     * fires 5000 ms after the last interaction.
     */
    private fun hold() {
        cancelHideCall?.invoke()
        cancelHideCall = null
        cancelHideCall = callDelay(5000) {
            hide()
        }
    }

    /**
     * Shown state is the only condition for touching views from setters.
     */
    private fun canUpdateUI(): Boolean {
        return isShow
    }

    /**
     * Returns the view's position in window coordinates together with its current width and
     * height.
     */
    fun getItemFrame(view: View): RectI {
        val loc = IntArray(2)
        view.getLocationInWindow(loc)
        return RectI(loc[0], loc[1], view.width, view.height)
    }
}

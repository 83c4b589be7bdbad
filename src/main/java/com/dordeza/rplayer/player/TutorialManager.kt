/*
 * Decides which one-time usage hint to show for the current play mode, shows it as a single
 * overlay view, and records in the persisted TutorialData when the user acknowledges it. The host
 * calls getTutorialType with the current mode, passes the result to showIfNeed, and later reports
 * gestures or taps through userAction, which closes the hint and saves progress. Only one hint
 * exists at a time: curView, curType, curTween and curAnimation describe it, and hide() clears all
 * of them. Small arrow bubbles go into ctrlLayer, positioned from targetY, while full-screen
 * overlays with a close button go into topLayer.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.utils.TutorialData
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.isSimpleChinese
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString

class TutorialManager(val context: Context, private val ctrlLayer: ViewGroup, private val topLayer: ViewGroup) {
    /**
     * Loaded once and mutated in place by userAction, which then writes the whole object back to
     * UserDefault.
     */
    private val data: TutorialData by lazy { UserDefault.tutorialData }
    /**
     * The hint currently displayed; None after hide(). userAction ignores any type that differs
     * from it.
     */
    private var curType: TutorialType = TutorialType.None
    private var curView: View? = null
    /**
     * Vertical centre of the control the bubble points at; bubbles get a top margin of targetY +
     * 4dp.
     */
    var targetY = 0
    /**
     * Set true only for the overlay hints (Drop, Pinch, Gpad, Nod, Look). Bubble hints leave it
     * false, so a repeat showIfNeed with the same type moves the bubble to the new targetY.
     */
    var isShowing = false

    /**
     * Returns the first unfinished hint in a fixed priority order, with glasses-only hints first
     * and mode-specific ones gated by modeData. Example: in glasses mode with style done but
     * recenter not, the result is Recenter. Nod counts as done only after two acknowledgements.
     */
    fun getTutorialType(modeData: PlayModeData): TutorialType {
        if (allDone()) return TutorialType.None
        if (modeData.inGlassesMode()) {
            if (!data.style) return TutorialType.Style
            if (!data.recenter) return TutorialType.Recenter
            if (!data.look) return TutorialType.Look
            if (data.nod < 2) return TutorialType.Nod
        }

        if(!data.threed) return TutorialType.Threed
        if (modeData.isPanoramicMode() || modeData.isFollowMode()) {
            if (!data.drop) return TutorialType.Drop
            if (!data.pitch) return TutorialType.Pinch
        }
        if (!data.filter) return TutorialType.Filter
        if (!data.subtitle) return TutorialType.Subtitle
        if (modeData.isGyroMode()) {
            if (!data.gyro) return TutorialType.Gyro
        }
        if (modeData.isSceneMode()) {
            if (!data.light) return TutorialType.Light
        }
        if (!data.gpad) return TutorialType.Gpad
        return TutorialType.None
    }

    /**
     * None hides any hint. The same type as curType only updates position. Any other type replaces
     * the current view.
     */
    fun showIfNeed(type: TutorialType, targetCenterY: Int) {
        if (type == TutorialType.None) {
            hide()
            return
        }

        targetY = targetCenterY
        if (curType == type) {
            if (!isShowing) {
                // For example, with the same bubble type still up and targetCenterY 200, the
                // bubble's topMargin becomes 200 + dp2px(4) without being rebuilt.
                curView?.findViewById<View>(R.id.view)?.let {
                    (it.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        topMargin = targetY + dp2px(4)
                        it.layoutParams = this
                    }
                }
            }
            return
        }
        // Removes the previous view and animations first, so at most one hint is attached.
        hide()
        curType = type
        when (type) {
            TutorialType.Threed -> show3d()
            TutorialType.Recenter -> showRight(resString(R.string._Tap_here_to_reset_the_view_center))
            TutorialType.Style -> showLeft(resString(R.string._Tap_here_to_set_more_display_options))
            TutorialType.Drop -> {
                showDrop()
                isShowing = true
            }
            TutorialType.Pinch -> {
                showPinch()
                isShowing = true
            }
            TutorialType.Gpad -> {
                showGpad()
                isShowing = true
            }
            TutorialType.Nod -> {
                showNod()
                isShowing = true
            }
            TutorialType.Look -> {
                showLook()
                isShowing = true
            }
            TutorialType.Filter -> showLeft(resString(R.string.Set_picture_style))
            TutorialType.Subtitle -> showLeft(resString(R.string.Set_audio_subtitles))
            TutorialType.Gyro -> showRight(resString(R.string.Gyroscope_on_off))
            TutorialType.Light -> showRight(resString(R.string.Adjust_ambient_brightness))
            else -> {}
        }
    }

    private var curAnimation: AnimationDrawable? = null
    private var curTween: Tween? = null

    /**
     * Fades curView in by adding an Alpha property from 0 to 1. This tween is not kept in
     * curTween, so hide() does not cancel it.
     */
    fun show() {
        curView?.let {
            val tween = Tween(it)
            tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
            tween.start()
        }
    }

    /**
     * Every step is null-guarded, so calling this with nothing shown just resets curType and
     * isShowing.
     */
    fun hide() {
        curAnimation?.let {
            it.stop()
            curAnimation = null
        }
        curView?.let {
            it.removeSelf()
            curView = null
        }
        curTween?.let {
            it.cancel()
            curTween = null
        }
        curType = TutorialType.None
        isShowing = false
    }

    /**
     * True only when every flag is set and nod has reached 2. Both getTutorialType and userAction
     * stop early then.
     */
    private fun allDone(): Boolean {
        return data.drop && data.gpad && data.pitch && data.recenter && data.style && data.threed && data.nod >= 2 && data.look && data.gyro && data.subtitle && data.filter && data.light
    }

    /**
     * Acts only when type equals curType, so actions for a hint that isn't displayed are ignored.
     * It hides first, then records progress and persists it.
     */
    fun userAction(type: TutorialType) {
        if (allDone()) return
        if (type == curType) {
            hide()
            when (type) {
                TutorialType.Threed -> data.threed = true
                TutorialType.Recenter -> data.recenter = true
                TutorialType.Style -> data.style = true
                TutorialType.Drop -> data.drop = true
                TutorialType.Pinch -> data.pitch = true
                TutorialType.Gpad -> data.gpad = true
                // Nod is incremented rather than set. After the first acknowledgement it is 1, so
                // getTutorialType still returns Nod once more.
                TutorialType.Nod -> data.nod = data.nod + 1
                TutorialType.Look -> data.look = true
                TutorialType.Filter -> data.filter = true
                TutorialType.Subtitle -> data.subtitle = true
                TutorialType.Gyro -> data.gyro = true
                TutorialType.Light -> data.light = true
                else -> {}
            }
            UserDefault.tutorialData = data
        }
    }

    /**
     * The 3D bubble is added to ctrlLayer without the targetY margin and bobs vertically over 400
     * ms.
     */
    private fun show3d() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.tutotial_3d, ctrlLayer, false)
        curView = view
        ctrlLayer.addView(view)
        show()
        view.findViewById<View>(R.id.tutorial_3d).also {
            val tween = Tween(it, 400)
            tween.addProperty(Tween.PropertyType.Y, dp2px(5), 0)
            tween.reverse()
            tween.start()
            curTween = tween
        }
    }

    /**
     * Bubble whose arrow sits to the right; its horizontal tween starts at -5dp, mirroring
     * showLeft's +5dp.
     */
    private fun showRight(text: String) {
        val view =
            LayoutInflater.from(context).inflate(R.layout.tutotial_right, ctrlLayer, false)
        curView = view
        ctrlLayer.addView(view)
        view.findViewById<View>(R.id.view).also {
            view.findViewById<TextView>(R.id.textView).text = text
            // The cast requires the bubble's R.id.view to sit inside a RelativeLayout in the
            // layout.
            val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
            layoutParams.topMargin = targetY + dp2px(4)
            it.layoutParams = layoutParams
            show()
            val tween = Tween(it, 400)
            tween.addProperty(Tween.PropertyType.X, dp2px(-5), 0)
            tween.reverse()
            tween.start()
            curTween = tween
        }
    }

    private fun showLeft(text: String) {
        val view =
            LayoutInflater.from(context).inflate(R.layout.tutotial_left, ctrlLayer, false)
        curView = view
        ctrlLayer.addView(view)
        view.findViewById<View>(R.id.view).also {
            view.findViewById<TextView>(R.id.textView).text = text
            val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
            layoutParams.topMargin = targetY + dp2px(4)
            it.layoutParams = layoutParams
            show()
            val tween = Tween(it, 400)
            tween.addProperty(Tween.PropertyType.X, dp2px(5), 0)
            tween.reverse()
            tween.start()
            curTween = tween
        }
    }

    /**
     * Full-screen overlay on topLayer. Its close button calls userAction(Drop), which matches
     * curType and so hides and saves.
     */
    private fun showDrop() {
        val view = LayoutInflater.from(context).inflate(R.layout.tutotial_drop, topLayer, false)
        curView = view
        topLayer.addView(view)
        show()
        view.findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            userAction(TutorialType.Drop)
        }
        view.findViewById<View>(R.id.tutorial_drop_imageView).also {
            // Linear 800 ms sweep from -10dp to +10dp on the hand image.
            val tween = Tween(it, 800, LinearInterpolator())
            tween.addProperty(Tween.PropertyType.X, dp2px(-10), dp2px(10))
            tween.reverse()
            tween.start()
            curTween = tween
        }
    }

    private fun showLook() {
        val view = LayoutInflater.from(context).inflate(R.layout.tutotial_look, topLayer, false)
        curView = view
        topLayer.addView(view)
        show()
        view.findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            userAction(TutorialType.Look)
        }
    }

    private fun showPinch() {
        val view = LayoutInflater.from(context).inflate(R.layout.tutotial_pinch, topLayer, false)
        curView = view
        topLayer.addView(view)
        show()
        view.findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            userAction(TutorialType.Pinch)
        }
        view.findViewById<View>(R.id.tutorial_pinch_aniView).also {
            // The layout must give this view an AnimationDrawable background, or the cast throws.
            // It is kept so hide() can stop it.
            curAnimation = it.background as AnimationDrawable
            curAnimation!!.start()
        }
    }

    private fun showGpad() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.tutotial_game_controller, topLayer, false)
        // In Simplified Chinese locales the default controller image is swapped for the Chinese
        // one before the view is attached.
        if (isSimpleChinese()) {
            view.findViewById<ImageView>(R.id.imageView)
                .setImageResource(R.drawable.game_tips_android_cn)
        }
        curView = view
        topLayer.addView(view)
        show()
        view.findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            userAction(TutorialType.Gpad)
        }
    }

    private fun showNod() {
        val view = LayoutInflater.from(context).inflate(R.layout.tutotial_nod, topLayer, false)
        curView = view
        topLayer.addView(view)
        show()
        view.findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            userAction(TutorialType.Nod)
        }
        view.findViewById<View>(R.id.tutorial_nod_aniView).also {
            curAnimation = it.background as AnimationDrawable
            curAnimation!!.start()
        }
    }
}

/*
 * Wraps each layout given to setContentView in a full-screen FrameLayout with two stacked layers.
 * The inflated layout becomes mainView, and an empty RelativeLayout, topLayer, sits above it for
 * overlays. onCreate colors the status bar. Each time window focus changes, the navigation bar is
 * hidden again, and a swipe shows it only briefly.
 */
package com.dordeza.rplayer.activity.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.resColor

open class BaseActivity : AppCompatActivity() {

    /**
     * Assigned only in setContentView, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topLayer: RelativeLayout
        protected set
    protected lateinit var mainView: ViewGroup

    enum class ActivityModeType {
        Normal, Playlist, MoveFile,
    }

    override fun setContentView(layoutResID: Int) {
        val activity = this@BaseActivity
        val mainLayer = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // Because the root is null, layout params declared on the XML root are ignored, and the
        // view gets the FrameLayout defaults.
        mainView = LayoutInflater.from(activity).inflate(layoutResID,null) as ViewGroup
        mainLayer.addView(mainView)
        topLayer = RelativeLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // Added after mainView so it draws on top and receives touches first.
        mainLayer.addView(topLayer)
        super.setContentView(mainLayer)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This flag is needed for the statusBarColor set on the next line to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resColor(R.color.dark_bg_0)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val controller =
            WindowCompat.getInsetsController(window, window.decorView)
        controller?.apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Runs on every focus change because a swipe or a dialog can bring the bar back.
            hide(WindowInsetsCompat.Type.navigationBars())
        }
    }
}

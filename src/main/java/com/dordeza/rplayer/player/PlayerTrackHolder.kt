/*
 * Builds a settings panel that slides in over the player, with an audio track picker and subtitle
 * controls: an on/off switch, delay, scale, position and distance. The constructor inflates the
 * layout and builds one row per audio track. It also wires every control to write into videoInfo
 * or UserDefault and to report changes through TrackCall. show() attaches the panel and animates
 * it in from the right. hide() animates it out, then detaches it and calls onHide.
 * updateSubtitleSwitch() re-reads videoInfo, so the caller can refresh the switch while the panel
 * is open.
 */
package com.dordeza.rplayer.player

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resString

import kotlin.math.abs

/**
 * curAudioTrack is compared against AudioTrackData.index values, not list positions, to pick the
 * highlighted row.
 */
class PlayerTrackHolder(
    private val parent: RelativeLayout,
    private val audioTracks: List<AudioTrackData>,
    private val curAudioTrack: Int,
    private val videoInfo: VideoInfo,
    val calls: TrackCall
) {
    /**
     * Inflated with attachToRoot false, so nothing is on screen until show() adds rootView to
     * parent.
     */
    private val rootView = LayoutInflater.from(parent.context)
        .inflate(R.layout.player_track_setting, parent, false)

    private val mainView = rootView.findViewById<View>(R.id.track_mainView)
    private val bg = rootView.findViewById<View>(R.id.bgView)
    private val audioItems = mutableListOf<AudioItemData>()
    /**
     * Both are assigned in init before the first updateSubtitleSwitch() call; reading them earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var subtitleSwitch: SwitchCompat
    private lateinit var subtitleLabel: TextView

    init {
        (mainView.layoutParams as ConstraintLayout.LayoutParams).rightMargin += PlayerActivity.safeSpace

        val audioView = rootView.findViewById<LinearLayout>(R.id.audioView)
        // Works on a copy, so the placeholder row never touches audioTracks; with no tracks a
        // single row with index -1 is shown, and updateAudioTracks relabels it with
        // R.string.Default.
        val datas = audioTracks.toMutableList()
        if (datas.isEmpty()) {
            datas.add(AudioTrackData("默认", -1))
        }
        for (i in 0 until datas.size) {
            val data = datas[i]
            val view = (parent.context as Activity).layoutInflater.inflate(
                R.layout.player_track_audio_item,
                audioView,
                false
            ) as RelativeLayout
            val item = AudioItemData(
                data.index,
                view,
                view.findViewById(R.id.title),
                view.findViewById(R.id.icon),
                data.name
            )
            item.label.text = data.name
            audioItems.add(item)
            audioView.addView(view)
            // Dividers go only between rows, so three tracks get two 1dp lines and a single row
            // gets none.
            if (i < datas.size - 1) {
                val line = View(parent.context)
                line.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(1))
                line.setBackgroundColor(resColor(R.color.white_15))
                audioView.addView(line)
            }
            view.setOnClickListener {
                // Checks the original audioTracks rather than datas, so with zero or one track
                // taps do nothing and the placeholder index -1 never reaches audioChanged.
                if (audioTracks.size < 2) return@setOnClickListener
                // The caller is notified first, then the rows are repainted locally; the panel
                // does not wait for confirmation.
                calls.audioChanged(item.index)
                updateAudioTracks(item.index)
            }
        }
        // If curAudioTrack matches no row and there are several rows, no row is highlighted and
        // every check icon is hidden.
        updateAudioTracks(curAudioTrack)

        val tipsView = rootView.findViewById<View>(R.id.tipsView)
        // Closing the tips clears the flag, so panels built later start with the tips hidden.
        if (!UserDefault.showTrackTips) {
            tipsView.visibility = View.GONE
        } else {
            rootView.findViewById<View>(R.id.closeBtn).setOnClickListener {
                UserDefault.showTrackTips = false
                tipsView.visibility = View.GONE
            }
        }

        val btn = rootView.findViewById<Button>(R.id.button)
        btn.text = resString(R.string.Choose_subtitle)
        btn.setOnClickListener {
            calls.chooseSubtitle()
        }

        subtitleLabel = rootView.findViewById(R.id.label)
        subtitleSwitch = rootView.findViewById(R.id.switchView)
        subtitleSwitch.setOnCheckedChangeListener { _, isChecked ->
            videoInfo.showSubtitle = isChecked
        }
        updateSubtitleSwitch()

        val delayLabel = rootView.findViewById<TextView>(R.id.delayTextView)
        val delay = rootView.findViewById<AppCompatSeekBar>(R.id.delaySeekbar)
        // The label divides by 1000, so the value is treated as milliseconds and the range is -5.0
        // to +5.0 seconds.
        delay.min = -5000
        delay.max = 5000
        delay.progress = videoInfo.subtitleDelay
        // Worked examples: 0 gives "0.0's" and -300 gives "-0.3's", from sign "-" plus
        // format(0.3). The decimal separator follows the default locale.
        val getDelayStr = { value: Int ->
            if (value == 0) "0.0's"
            else {
                val sign = when {
                    value > 0 -> "+"
                    else -> "-"
                }
                sign + String.format("%.1f", abs(value.toDouble()) / 1000.0) + "'s"
            }
        }
        delayLabel.text = getDelayStr(videoInfo.subtitleDelay)
        delay.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes, such as the initial set and the reset button, are
                // ignored here, so they neither write back nor relabel twice.
                if (fromUser) {
                    videoInfo.subtitleDelay = progress
                    delayLabel.text = getDelayStr(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val scaleTips = rootView.findViewById<TextView>(R.id.scaleTextView)
        val scale = rootView.findViewById<AppCompatSeekBar>(R.id.scaleSeekbar)
        scale.min = -100
        scale.max = 100
        scale.progress = UserDefault.subtitleScale
        scaleTips.text = scale.progress.toString()
        scale.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    UserDefault.subtitleScale = progress
                    scaleTips.text = progress.toString()
                    // Scale, position and distance ask the caller to re-place the subtitles; the
                    // delay slider does not call updatePos.
                    calls.updatePos()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val posTips = rootView.findViewById<TextView>(R.id.posTextView)
        val pos = rootView.findViewById<AppCompatSeekBar>(R.id.posSeekbar)
        pos.min = -100
        pos.max = 100
        pos.progress = UserDefault.subtitlePos
        posTips.text = pos.progress.toString()
        pos.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    UserDefault.subtitlePos = progress
                    posTips.text = progress.toString()
                    calls.updatePos()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val distTips = rootView.findViewById<TextView>(R.id.distTextView)
        val dist = rootView.findViewById<AppCompatSeekBar>(R.id.distSeekbar)
        dist.min = -100
        dist.max = 100
        dist.progress = UserDefault.subtitleDist
        distTips.text = dist.progress.toString()
        dist.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    UserDefault.subtitleDist = progress
                    distTips.text = progress.toString()
                    calls.updatePos()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Resets delay, scale and distance to 0 and position to -80. The stored values are written
        // first, then the views.
        val resetBtn = rootView.findViewById<Button>(R.id.resetBtn)
        resetBtn.text = resString(R.string.Reset)
        resetBtn.setOnClickListener {
            videoInfo.subtitleDelay = 0
            UserDefault.subtitlePos = -80
            UserDefault.subtitleDist = 0
            UserDefault.subtitleScale = 0
            // Labels are set explicitly because the progress setters below are not fromUser, so
            // the slider listeners skip them; updatePos is then called once for all four changes.
            delayLabel.text = getDelayStr(videoInfo.subtitleDelay)
            delay.progress = videoInfo.subtitleDelay
            scaleTips.text = UserDefault.subtitleScale.toString()
            scale.progress = UserDefault.subtitleScale
            posTips.text = UserDefault.subtitlePos.toString()
            pos.progress = UserDefault.subtitlePos
            distTips.text = UserDefault.subtitleDist.toString()
            dist.progress = UserDefault.subtitleDist
            calls.updatePos()
        }


        // A tap on the background outside the panel dismisses it with the animation.
        bg.setOnClickListener {
            hide()
        }
        // Starts transparent so the frame between addView and the first Tween step does not flash
        // the panel.
        mainView.alpha = 0f
    }

    /**
     * When videoInfo has no subtitle the switch is disabled and its label greyed. Setting
     * isChecked can fire the change listener, which writes back the value just read.
     */
    fun updateSubtitleSwitch() {
        subtitleSwitch.isChecked = videoInfo.showSubtitle()
        subtitleSwitch.isEnabled = videoInfo.hasSubtitle
        subtitleLabel.setTextColor(
            if (subtitleSwitch.isEnabled) resColor(R.color.text_title) else resColor(R.color.gray_1)
        )
    }

    /**
     * Three cases per row. With a single row, it is shown in subtitle colour with its icon and the
     * text Default. The row whose index matches is highlighted blue with its icon. Every other row
     * gets title colour and no icon.
     */
    private fun updateAudioTracks(audioTrack: Int) {
        for (item in audioItems) {
            val labelColor: Int
            val iconVisibility: Int
            if (audioItems.size <= 1) { // 只有一条音轨时，不可选
                labelColor = resColor(R.color.text_subtitle)
                iconVisibility = View.VISIBLE
            } else if (item.index == audioTrack) {
                labelColor = resColor(R.color.blue_highlight)
                iconVisibility = View.VISIBLE
            } else {
                labelColor = resColor(R.color.text_title)
                iconVisibility = View.GONE
            }
            val text = if (audioItems.size <= 1) resString(R.string.Default) else item.name
            item.label.text = text
            item.label.setTextColor(labelColor)
            // The icon is tinted with the same colour as its label.
            item.icon.setColorFilter(labelColor)
            item.icon.visibility = iconVisibility
        }
    }

    /**
     * Must not be called while the panel is attached, because addView throws for a view that
     * already has a parent.
     */
    fun show() {
        parent.addView(rootView)
        Tween(mainView).apply {
            addProperty(Tween.PropertyType.Alpha, 0, 1)
            // Fades in while sliding from 300dp to the right back to its laid-out position.
            addProperty(Tween.PropertyType.X, dp2px(300), 0)
        }.start()
    }

    fun hide() {
        Tween(mainView).apply {
            addProperty(Tween.PropertyType.Alpha, 1, 0)
            addProperty(Tween.PropertyType.X, 0, dp2px(300))
            // Detaching and onHide wait for the animation to end. After that rootView has no
            // parent, so show() can be used again.
            setOnEnd {
                rootView.removeSelf()
                calls.onHide()
            }
        }.start()
    }

    /**
     * One row of the audio list; index is the AudioTrackData.index passed to audioChanged and
     * matched in updateAudioTracks.
     */
    data class AudioItemData(
        var index: Int,
        var view: RelativeLayout,
        var label: TextView,
        var icon: ImageView,
        var name: String
    )
}

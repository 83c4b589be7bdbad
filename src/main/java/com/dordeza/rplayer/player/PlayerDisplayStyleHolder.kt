/*
 * Builds a slide-in panel over the player that edits one PlayDisplayStyleData in place: a
 * fisheye/flat style toggle, six percentage seekbars and a reset button. Each edit writes straight
 * into data and then passes that same object to onChange. The constructor wires the controls and
 * fills them from data, but nothing is visible until show() attaches the view; hide() animates
 * out, detaches it and then calls onClose.
 */
package com.dordeza.rplayer.player

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.utils.PlayDisplayStyleData
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getValueByName
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.utils.setValueByName

/**
 * data is mutated directly rather than replaced, so the caller's object reflects every edit;
 * onChange receives that same instance after style clicks, resets and user seekbar moves.
 */
class PlayerDisplayStyleHolder(private val parent: RelativeLayout, val data:PlayDisplayStyleData, private val onClose:()->Unit, val onChange:(PlayDisplayStyleData)->Unit) {
    private val context:Context = parent.context
    /**
     * Inflated with attachToRoot false, so the panel stays detached until show() adds it.
     */
    private val rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.player_play_display_setting, parent, false)
    private val mainView:View = rootView.findViewById(R.id.playDisplaySetting_mainView)
    private val bg:View = rootView.findViewById(R.id.playDisplaySetting_bg)
    private val btnContainer = rootView.findViewById<View>(R.id.player_display_setting_btnContainer)
    private val fishView = rootView.findViewById<View>(R.id.player_display_setting_fishView)
    private val fishIcon = rootView.findViewById<ImageView>(R.id.player_display_setting_fish_icon)
    private val fishLabel = rootView.findViewById<TextView>(R.id.player_display_setting_fish_label)
    private val flatView = rootView.findViewById<View>(R.id.player_display_setting_flatView)
    private val flatIcon = rootView.findViewById<ImageView>(R.id.player_display_setting_flat_icon)
    private val flatLabel = rootView.findViewById<TextView>(R.id.player_display_setting_flat_label)
    private val ipdSeekbar = rootView.findViewById<AppCompatSeekBar>(R.id.player_display_setting_ipd_seekbar)
    private val ipdNumLabel = rootView.findViewById<TextView>(R.id.player_display_setting_ipd_num_label)
    private val distanceSeekbar = rootView.findViewById<AppCompatSeekBar>(R.id.player_display_setting_distance_seekbar)
    private val distanceNumLabel = rootView.findViewById<TextView>(R.id.player_display_setting_distance_num_label)
    private val ratioSeekbar = rootView.findViewById<AppCompatSeekBar>(R.id.player_display_setting_ratio_seekbar)
    private val ratioNumLabel = rootView.findViewById<TextView>(R.id.player_display_setting_ratio_num_label)
    private val scaleSeekbar = rootView.findViewById<AppCompatSeekBar>(R.id.player_display_setting_scale_seekbar)
    private val scaleNumLabel = rootView.findViewById<TextView>(R.id.player_display_setting_scale_num_label)
    private val posSeekbar = rootView.findViewById<AppCompatSeekBar>(R.id.player_display_setting_pos_seekbar)
    private val posNumLabel = rootView.findViewById<TextView>(R.id.player_display_setting_pos_num_label)
    private val distortionView = rootView.findViewById<View>(R.id.player_display_setting_disView)
    private val distortionSeekbar = rootView.findViewById<AppCompatSeekBar>(R.id.player_display_setting_dis_seekbar)
    private val distortionNumLabel = rootView.findViewById<TextView>(R.id.player_display_setting_dis_num_label)
    private val resetBtn = rootView.findViewById<Button>(R.id.resetBtn)

    /**
     * propertyName is the string getValueByName and setValueByName use to reach a field of data,
     * so each string must match a property there.
     */
    data class SeekData(val seekbar:AppCompatSeekBar, val textView:TextView, val propertyName:String)

    init {
        // Adds PlayerActivity.safeSpace on top of the right margin from the layout; the cast
        // requires mainView's parent in the layout to be a ConstraintLayout.
        val lp = mainView.layoutParams as ConstraintLayout.LayoutParams
        lp.apply {
            rightMargin += PlayerActivity.safeSpace
        }
        val seekDataList = listOf(
            SeekData(ipdSeekbar, ipdNumLabel, "ipd"),
            SeekData(distanceSeekbar, distanceNumLabel, "distance"),
            SeekData(ratioSeekbar, ratioNumLabel, "ratio"),
            SeekData(scaleSeekbar, scaleNumLabel, "scale"),
            SeekData(posSeekbar, posNumLabel, "position"),
            SeekData(distortionSeekbar, distortionNumLabel, "distortion"),
        )
        // The single re-sync from data: style 0 highlights fisheye and style 1 highlights flat,
        // and the distortion slider is enabled only for style 0, shown at half opacity otherwise.
        val update:()->Unit = {
            fishView.isSelected = data.style==0
            fishIcon.setImageDrawable(resTintDrawable(R.drawable.adjust_fisheye, resColor(if(data.style==0) R.color.blue else R.color.gray_0)))
            fishLabel.setTextColor(resColor(if(data.style==0) R.color.blue else R.color.gray_0))
            flatView.isSelected = data.style==1
            flatIcon.setImageDrawable(resTintDrawable(R.drawable.adjust_flat, resColor(if(data.style==1) R.color.blue else R.color.gray_0)))
            flatLabel.setTextColor(resColor(if(data.style==1) R.color.blue else R.color.gray_0))

            distortionSeekbar.isEnabled = data.style==0
            distortionView.alpha = if(data.style==0) 1f else 0.5f

            for(item in seekDataList) {
                val value = getValueByName(data, item.propertyName)
                // Scales a 0..1 Float to a whole percent, truncating, e.g. 0.634 gives 63; the
                // cast needs the property to hold a Float.
                val num = (value as Float * 100).toInt()
                item.textView.text = num.toString()
                item.seekbar.max = 100
                // Programmatic progress reaches the listener with fromUser false, so this sync
                // never triggers onChange.
                item.seekbar.progress = num
            }
        }


        bg.setOnClickListener { hide() }
        fishView.setOnClickListener {
            // A click on the style already selected is ignored, so onChange fires only on a real
            // switch; after the toggle isSelected is true, which yields style 0.
            if(fishView.isSelected) return@setOnClickListener
            fishView.isSelected = !fishView.isSelected
            data.style = if(!fishView.isSelected) 1 else 0
            update()
            onChange(data)
        }
        flatView.setOnClickListener {
            // Same as the fisheye handler: an unselected flat view sets style 1, and update() then
            // deselects the fisheye view.
            if(flatView.isSelected) return@setOnClickListener
            flatView.isSelected = !flatView.isSelected
            data.style = if(flatView.isSelected) 1 else 0
            update()
            onChange(data)
        }
        resetBtn.text = resString(R.string.Reset)
        resetBtn.setOnClickListener {
            // Defaults are copied field by field from a fresh instance because data is a val held
            // by the caller and cannot be swapped.
            val d = PlayDisplayStyleData()
            data.style = d.style
            data.distance = d.distance
            data.ratio = d.ratio
            data.scale = d.scale
            data.position = d.position
            data.distortion = d.distortion
            data.ipd = d.ipd
            update()
            onChange(data)
        }
        for(item in seekDataList) {
            item.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only user drags write back; progress 45 becomes 0.45, and onChange fires on
                    // every step of a drag, not just on release.
                    if(!fromUser) return
                    item.textView.text = progress.toString()
                    setValueByName(data, item.propertyName, progress / 100f)
                    onChange(data)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        // Kept invisible until show() fades it in; the final update() runs after the listeners are
        // attached and relies on their fromUser guard.
        mainView.alpha = 0f
        update()
    }

    fun show() {
        parent.addView(rootView)
        val tween = Tween(mainView)
        tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
        tween.addProperty(Tween.PropertyType.X, dp2px(300), 0)
        // Slides mainView in from dp2px(300) to its place while fading from 0 to 1.
        tween.start()
    }

    fun hide() {
        val tween = Tween(mainView)
        tween.addProperty(Tween.PropertyType.Alpha, 1, 0)
        tween.addProperty(Tween.PropertyType.X, 0, dp2px(300))
        // Removal and onClose wait for the reverse animation to end, so onClose runs only after
        // the panel has left the screen.
        tween.setOnEnd {
            rootView.removeSelf()
            onClose()
        }
        tween.start()
    }
}

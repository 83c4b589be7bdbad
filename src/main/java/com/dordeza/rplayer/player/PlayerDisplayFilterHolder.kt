/*
 * Builds a slide-in panel that edits a PlayDisplayFilterData in place. Three seek bars set
 * brightness, contrast and saturation, and six tappable items choose an effect index. Every user
 * change writes into the shared data object and then passes that same object to onChange, and the
 * panel redraws itself from data through one update closure. Construction does not attach the
 * view: show adds it to parent and animates it in, while hide animates it out, detaches it and
 * then calls onClose.
 */
package com.dordeza.rplayer.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.utils.PlayDisplayFilterData
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getValueByName
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.setValueByName

class PlayerDisplayFilterHolder (
    private val parent: RelativeLayout,
    private val data: PlayDisplayFilterData,
    private val onClose: () -> Unit,
    private val onChange: (data: PlayDisplayFilterData) -> Unit) {

    /**
     * Inflated once without attaching, so show decides when it joins parent and hide detaches the
     * same view.
     */
    private val rootView: View = LayoutInflater
        .from(parent.context)
        .inflate(R.layout.player_filter_setting, parent , false)

    /*主界面*/
    private val mainView = rootView.findViewById<View>(R.id.playDisplaySetting_mainView)
    /*背景*/
    private val bg = rootView.findViewById<View>(R.id.playDisplaySetting_bg)

    /**
     * Entry order matches the seek bar rows (row i uses entries[i]), and each entry's name is
     * passed to setValueByName and getValueByName as the property name in data.
     */
    enum class ColorItemType {
        Brightness ,
        Contrast ,
        Saturation
    }

    data class ColorItemData(var type: ColorItemType , var label: TextView , var seekbar: AppCompatSeekBar ) {

    }

    private val colorItems = arrayListOf<ColorItemData>()

    /**
     * Entry order matches data.effect, which is used directly as an index into filterItems, so it
     * must stay within 0..5.
     */
    enum class FilterItemType {
        Normal ,
        Gray ,
        Nostalgic ,
        Pencil ,
        Art ,
        Stream
    }

    data class FilterItemData(var type: FilterItemType , var view: ViewGroup , var icon: ImageView , var label: TextView)

    private val filterItems = arrayListOf<FilterItemData>()

    private val resetBtn = rootView.findViewById<Button>(R.id.resetBtn)

    init {
        var params = (mainView.layoutParams as ConstraintLayout.LayoutParams)
        /**
         * Adds PlayerActivity.safeSpace to the right margin set in the layout.
         */
        params.rightMargin = PlayerActivity.safeSpace + params.rightMargin

        val group = rootView.findViewById<ViewGroup>(R.id.group)
        run {
            val colorGroup = group.getChildAt(0) as ViewGroup
            for (i in 0 until 3) {
                // Rows sit at even child indices, so odd children are skipped; for example, i = 2
                // reads child 4, the Saturation row.
                val row = colorGroup.getChildAt(i * 2) as ViewGroup
                val label = row.getChildAt(1) as TextView
                val seekBar = row.getChildAt(2) as AppCompatSeekBar

                seekBar.min = -100
                seekBar.max = 100
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // update also sets progress in code, which triggers this listener; without
                        // this check, each redraw would write data again and fire onChange again.
                        if (fromUser) {
                            label.text = progress.toString()
                            setValueByName(data , ColorItemType.entries[i].name , progress)
                            onChange(data)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }

                })
                colorItems.add(ColorItemData(ColorItemType.entries[i] , label , seekBar))
            }
        }

        /**
         * The single redraw path: it reads every value back from data, then clears all effect
         * highlights before marking only filterItems[data.effect].
         */
        val update = {
            colorItems.forEach {
                val value = getValueByName(data , it.type.name) as Int
                it.label.text = value.toString()
                it.seekbar.progress = value
            }

            filterItems.forEach {
                it.view.isSelected = false
                it.icon.setColorFilter(resColor(R.color.gray_1))
                it.label.setTextColor(resColor(R.color.text_title))
            }
            filterItems[data.effect].view.isSelected = true
            filterItems[data.effect].icon.setColorFilter(resColor(R.color.blue))
            filterItems[data.effect].label.setTextColor(resColor(R.color.blue))
        }

        run {
            // Group child 0 is the color section, so children 1 to 6 are the effect items; for
            // example, i = 3 sets effect 2, which is Nostalgic.
            for (i in 1 until 7) {
                val itemView = group.getChildAt(i) as ViewGroup
                val icon = itemView.getChildAt(0) as ImageView
                val label = itemView.getChildAt(1) as TextView
                itemView.setOnClickListener {
                    data.effect = (i - 1)
                    update()
                    onChange(data)
                }
                filterItems.add(FilterItemData(FilterItemType.entries[(i - 1)] , itemView , icon , label))
            }
        }

        /**
         * Tapping the background behind the panel closes it with the same animation as hide.
         */
        bg.setOnClickListener {
            hide()
        }

        resetBtn.text = resString(R.string.Reset)
        /**
         * Resets all three colour values to 0 and the effect to Normal, redraws, and sends a
         * single onChange for the whole reset.
         */
        resetBtn.setOnClickListener {
            data.Brightness = 0
            data.Saturation = 0
            data.Contrast = 0
            data.effect = 0
            update()
            onChange(data)
        }

        /**
         * Starts fully transparent so the panel stays hidden until show's tween fades it in.
         */
        mainView.alpha = 0F

        update()
    }

    /**
     * Fades in while sliding from dp2px(300) to 0 on X.
     */
    fun show() {
        parent.addView(rootView)

        val tween = Tween(mainView)
        tween.addProperty(Tween.PropertyType.Alpha , 0 , 1)
        tween.addProperty(Tween.PropertyType.X , dp2px(300) , 0)
        tween.start()
    }

    /**
     * Plays show's motion in reverse; detaching the view and calling onClose wait until the tween
     * ends, so the exit animation is still visible.
     */
    fun hide() {
        val tween = Tween(mainView)
        tween.addProperty(Tween.PropertyType.Alpha , 1 , 0)
        tween.addProperty(Tween.PropertyType.X ,  0 , dp2px(300))
        tween.setOnEnd {
            removeSelf(rootView)
            onClose()
        }
        tween.start()
    }
}

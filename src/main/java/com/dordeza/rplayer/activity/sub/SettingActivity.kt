/*
 * Builds a grouped settings screen on top of BaseListActivity: reloadData fills groupList with
 * titled groups of rows, the count and height overrides tell the base list how many groups and
 * children to lay out, and bindViewHolder fills each recycled row by its group and child index.
 * Every row except Reset shows one right-side control (a switch, a stepper, or an arrow, with a
 * value label beside the arrow for the two chooser rows), and that control writes straight back
 * into its UserDefault property when changed. Clickable rows open dialogs or choosers on topLayer,
 * and the final Reset row writes fixed values to every switch, stepper and chooser setting, then
 * rebuilds the list.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.utils.TutorialData
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.resDrawable
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.viewHolder.GamePadHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType
import com.dordeza.rplayer.widget.StepperView

class SettingActivity : BaseListActivity() {

    companion object {
        /**
         * Launches the screen with a plain Intent that carries no extras, so all state comes from
         * UserDefault when rows are bound.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    /**
     * One section of the list: title goes to the group header row and items become its child rows,
     * in list order.
     */
    private data class GroupData(val title: String, val items: List<ItemData>)
    /**
     * A child row; icon is a drawable resource id and type picks which branch of bindViewHolder
     * fills the row.
     */
    private data class ItemData(
        val icon: Int,
        val title: String,
        val type: ItemType,
    )
    /**
     * Each value maps to one branch in bindViewHolder; the declaration order does not matter,
     * since rows are ordered by reloadData.
     */
    private enum class ItemType {
        Hardware, Forward, Glasses, Progress, Mode, Speed, Fov, Web, WebShort, WebLow,
        Nod, Press, DoubleTaps, Help, CtrlTips, Tutorial, Recenter, NodLevel, Look, LookOri, LookDuration, BarAlpha, BarScale, Reset,
    }

    /**
     * Backing data for every list callback; groupIndex and childIndex from a view holder index
     * straight into it, so it must be rebuilt before the adapter is asked to reload.
     */
    private val groupList = mutableListOf<GroupData>()

    /**
     * Hides the base screen's first nav button and fills the list once.
     */
    override fun initOther() {
        navBtn1.visibility = View.GONE
        reloadData()
    }

    /**
     * Clears and rebuilds all groups from string resources, so calling it again (as Reset does)
     * gives the same seven groups rather than appending duplicates.
     */
    fun reloadData() {
        groupList.clear()
        groupList.add(GroupData(resString(R.string._Play), listOf(
            ItemData(R.drawable.setting_hevc, resString(R.string._Hardware_Decoder), ItemType.Hardware),
            ItemData(R.drawable.setting_forward, resString(R.string._Forward_Interval), ItemType.Forward),
            ItemData(R.drawable.setting_wait, resString(R.string._Place_VR_Interval), ItemType.Glasses),
            ItemData(R.drawable.player_recenter, resString(R.string.Place_VR_Recenter), ItemType.Recenter),
            ItemData(R.drawable.setting_progress, resString(R.string._Record_Playback_Progress), ItemType.Progress),
            ItemData(R.drawable.setting_mode, resString(R.string._Use_Last_Display_Mode), ItemType.Mode),
            ItemData(R.drawable.setting_speed, resString(R.string._Use_Last_Playback_Rate), ItemType.Speed),
            ItemData(R.drawable.setting_fov, resString(R.string._Use_Last_Field_Of_View), ItemType.Fov),
            ItemData(R.drawable.setting_info, resString(R.string._Show_Operation_Infos), ItemType.CtrlTips),
            ItemData(R.drawable.setting_tips, resString(R.string._Reset_Tutorial), ItemType.Tutorial),
        )))
        groupList.add(GroupData(resString(R.string.Head_ctrl), listOf(
            ItemData(R.drawable.setting_nod, resString(R.string.Setting_nod), ItemType.Nod),
            ItemData(R.drawable.setting_rule, resString(R.string.Head_sensitivity), ItemType.NodLevel),
            ItemData(R.drawable.setting_look, resString(R.string.Look_switch), ItemType.Look),
            ItemData(R.drawable.setting_ori, resString(R.string.Look_ori), ItemType.LookOri),
            ItemData(R.drawable.nav_history, resString(R.string.Look_duration), ItemType.LookDuration),
        )))
        groupList.add(GroupData(resString(R.string.Single_press), listOf(
            ItemData(R.drawable.setting_press, resString(R.string.Setting_press), ItemType.Press),
            ItemData(R.drawable.setting_double_taps, resString(R.string.Setting_double_taps), ItemType.DoubleTaps),
        )))
        groupList.add(GroupData(resString(R.string.Bar_setting), listOf(
            ItemData(R.drawable.setting_alpha, resString(R.string.Bar_alpha), ItemType.BarAlpha),
            ItemData(R.drawable.setting_scale, resString(R.string.Bar_scale), ItemType.BarScale),
        )))
        groupList.add(GroupData(resString(R.string.Setting_game_pad), listOf(
            ItemData(R.drawable.setting_game, resString(R.string.View_mapping), ItemType.Help),
        )))
        groupList.add(GroupData(resString(R.string._Web_Videos), listOf(
            ItemData(R.drawable.setting_web, resString(R.string._Continue_to_Last_Browse), ItemType.Web),
            ItemData(R.drawable.setting_short, resString(R.string._Block_Short_Videos), ItemType.WebShort),
            ItemData(R.drawable.setting_low, resString(R.string._Block_Low_quality_Videos), ItemType.WebLow),
        )))
        // Single-item group for the Reset button; having one item makes getCellBg give it the
        // standalone background, and its title and icon are overridden when bound.
        groupList.add(GroupData("", listOf(ItemData(0, "", ItemType.Reset))))
        // Tells the base adapter to re-read the counts and rows now that groupList is complete.
        adapter.reload()
    }

    override fun getColumn() = 1
    override fun getHeaderText() = resString(R.string._Settings)
    /**
     * Group headers get 38dp and every other row type 56dp.
     */
    override fun getItemHeight(type: CommonListViewType) =
        if (type == CommonListViewType.Group) dp2px(38) else dp2px(56)
    /**
     * The two count callbacks mirror groupList, so the list shape follows whatever reloadData last
     * built.
     */
    override fun numOfGroup() = groupList.size
    override fun numOfChild(groupIndex: Int) = groupList[groupIndex].items.size
    override fun getVerticalSpace() = 0
    override fun hasHeader() = true
    override fun hasSeparatorOfGroup(groupIndex: Int) = true
    /**
     * Left empty because clickable rows get their own click listeners in bindViewHolder.
     */
    override fun onClick(viewHolder: CommonListViewHolder) {}

    /**
     * Child rows use the setting_cell layout; any other type falls back to the group header
     * holder.
     */
    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        return if (type == CommonListViewType.Child) {
            CellViewHolder.create(parent)
        } else {
            GroupViewHolder.create(parent)
        }
    }

    /**
     * Rebinds a possibly recycled holder: it resets shared state first (enabled flag, background,
     * button style, listeners) and then lets the row type set only what it needs, so nothing from
     * the holder's previous row leaks through.
     */
    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            // Rows start disabled; only Tutorial, Help, NodLevel, LookOri and Reset turn it back
            // on, so only they react to presses on the whole row.
            viewHolder.itemView.isEnabled = false
            viewHolder.itemView.background = getCellBg(viewHolder.groupIndex, viewHolder.childIndex)
            val data = groupList[viewHolder.groupIndex].items[viewHolder.childIndex]
            val holder = viewHolder as CellViewHolder
            // Restores the normal row look, which makes every accessory visible; each branch then
            // calls showOnly to hide all but one.
            holder.setBtnStyle(false)
            holder.imageView.setImageResource(data.icon)
            holder.titleView.text = data.title
            // Both listeners are cleared before isChecked is set below, because setting isChecked
            // fires the checked-change listener and a recycled holder would otherwise write this
            // row's stored value into the previous row's setting.
            holder.itemView.setOnClickListener(null)
            holder.switchView.setOnCheckedChangeListener(null)
            when (data.type) {
                ItemType.Hardware -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.hardware
                    // Switch rows follow one pattern: read the UserDefault flag into the switch,
                    // then write any user toggle back to the same flag.
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.hardware = b }
                }
                ItemType.Forward -> {
                    holder.showOnly(holder.stepperView)
                    // Stepper rows pass the numbers 5, 60 and 5 with the stored value and a
                    // seconds label; Reset All writes 15 here.
                    holder.stepperView.setValue(5, 60, 5, UserDefault.settingForward, resString(R.string.Sec))
                    holder.stepperView.addChangeCall { n -> UserDefault.settingForward = n }
                }
                ItemType.Glasses -> {
                    holder.showOnly(holder.stepperView)
                    holder.stepperView.setValue(5, 30, 1, UserDefault.settingGlasses, resString(R.string.Sec))
                    holder.stepperView.addChangeCall { n -> UserDefault.settingGlasses = n }
                }
                ItemType.Recenter -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.autoRecenter
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.autoRecenter = b }
                }
                ItemType.Progress -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingProgress
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingProgress = b }
                }
                ItemType.Mode -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingMode
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingMode = b }
                }
                ItemType.Speed -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingSpeed
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingSpeed = b }
                }
                ItemType.Fov -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingFov
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingFov = b }
                }
                ItemType.CtrlTips -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingTips
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingTips = b }
                }
                // Action row: only the arrow shows, and the press opens a confirm dialog instead
                // of changing a value in place.
                ItemType.Tutorial -> {
                    viewHolder.itemView.isEnabled = true
                    holder.showOnly(holder.rightView)
                    holder.itemView.setOnClickListener {
                        // Only onConfirm is overridden, so choosing Cancel leaves the stored
                        // tutorial data untouched.
                        DialogManager.show(topLayer, R.drawable.alert_warn, resString(R.string._Reset_Tutorial), null, resString(R.string._OK), resString(R.string._Cancel), AlertManager.ColorType.Yellow, object :
                            DialogManager.DialogCall {
                            override fun onConfirm() {
                                // Replaces the whole stored tutorial state with a freshly
                                // constructed TutorialData; Reset All below does not touch it.
                                UserDefault.tutorialData = TutorialData()
                            }
                        })
                    }
                }
                ItemType.Nod -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingHead
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingHead = b }
                }
                ItemType.Press -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingPress
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingPress = b }
                }
                ItemType.DoubleTaps -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingDoubleTaps
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingDoubleTaps = b }
                }
                // Enabled action row that constructs a GamePadHolder on topLayer when pressed.
                ItemType.Help -> {
                    viewHolder.itemView.isEnabled = true
                    holder.showOnly(holder.rightView)
                    holder.itemView.setOnClickListener {
                        GamePadHolder(topLayer)
                    }
                }
                ItemType.Web -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingWeb
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingWeb = b }
                }
                ItemType.WebShort -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingShort
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingShort = b }
                }
                ItemType.WebLow -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingLow
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingLow = b }
                }
                // Chooser row: the stored setting is an index into the three-label list, so it
                // must stay in 0..2 or the lookup below throws; Reset writes 0, which shows the
                // High label.
                ItemType.NodLevel -> {
                    viewHolder.itemView.isEnabled = true
                    holder.showOnly(holder.rightView)
                    holder.rightTitleView.visibility = View.VISIBLE
                    val list = listOf(
                        resString(R.string.High),
                        resString(R.string.Medium),
                        resString(R.string.low),
                    )
                    // The label is set at bind time from the stored index, so it always reflects
                    // UserDefault when the row scrolls back into view.
                    holder.rightTitleView.text = list[UserDefault.settingNodLevel]
                    holder.itemView.setOnClickListener {
                        // The current index is passed as the preselected entry; the callback
                        // stores the picked index and refreshes the label on this same holder.
                        AlertManager.showChoose(topLayer, list, UserDefault.settingNodLevel) { i ->
                            holder.rightTitleView.text = list[i]
                            UserDefault.settingNodLevel = i
                            holder.rightTitleView.text = list[UserDefault.settingNodLevel]
                        }
                    }
                }
                ItemType.Look -> {
                    holder.showOnly(holder.switchView)
                    holder.switchView.isChecked = UserDefault.settingLook
                    holder.switchView.setOnCheckedChangeListener { _, b -> UserDefault.settingLook = b }
                }
                // Same chooser pattern as NodLevel with four labels, so the stored index must be
                // in 0..3; Reset writes 1, which shows the Right_up label.
                ItemType.LookOri -> {
                    viewHolder.itemView.isEnabled = true
                    holder.showOnly(holder.rightView)
                    holder.rightTitleView.visibility = View.VISIBLE
                    val list = listOf(
                        resString(R.string.Left_up),
                        resString(R.string.Right_up),
                        resString(R.string.Left_down),
                        resString(R.string.Right_down),
                    )
                    holder.rightTitleView.text = list[UserDefault.settingLookOri]
                    holder.itemView.setOnClickListener {
                        AlertManager.showChoose(topLayer, list, UserDefault.settingLookOri) { i ->
                            holder.rightTitleView.text = list[i]
                            UserDefault.settingLookOri = i
                            holder.rightTitleView.text = list[UserDefault.settingLookOri]
                        }
                    }
                }
                // Stepper bound to the numbers 1, 5 and 1 with a seconds label; Reset writes 2.
                ItemType.LookDuration -> {
                    holder.showOnly(holder.stepperView)
                    holder.stepperView.setValue(1, 5, 1, UserDefault.settingLookDuration, resString(R.string.Sec))
                    holder.stepperView.addChangeCall { n -> UserDefault.settingLookDuration = n }
                }
                // The two bar steppers use a percent label; both are reset to 100.
                ItemType.BarAlpha -> {
                    holder.showOnly(holder.stepperView)
                    holder.stepperView.setValue(10, 100, 10, UserDefault.settingBarAlpha, "%")
                    holder.stepperView.addChangeCall { n -> UserDefault.settingBarAlpha = n }
                }
                ItemType.BarScale -> {
                    holder.showOnly(holder.stepperView)
                    holder.stepperView.setValue(50, 100, 10, UserDefault.settingBarScale, "%")
                    holder.stepperView.addChangeCall { n -> UserDefault.settingBarScale = n }
                }
                // Switches the cell to its centered button style, which hides the icon and all
                // accessories, and replaces the blank title with the Reset All text.
                ItemType.Reset -> {
                    holder.setBtnStyle(true)
                    viewHolder.itemView.isEnabled = true
                    holder.titleView.text = resString(R.string.Reset_All)
                    holder.itemView.setOnClickListener {
                        // Writes a fixed value for each of the 21 switch, stepper and chooser
                        // settings; these must stay valid for their rows, e.g. the chooser indexes
                        // must fit their label lists.
                        UserDefault.hardware = true
                        UserDefault.settingForward = 15
                        UserDefault.settingGlasses = 10
                        UserDefault.autoRecenter = true
                        UserDefault.settingProgress = true
                        UserDefault.settingMode = true
                        UserDefault.settingSpeed = true
                        UserDefault.settingFov = true
                        UserDefault.settingTips = true
                        UserDefault.settingHead = true
                        UserDefault.settingNodLevel = 0
                        UserDefault.settingLook = true
                        UserDefault.settingLookOri = 1
                        UserDefault.settingLookDuration = 2
                        UserDefault.settingPress = true
                        UserDefault.settingDoubleTaps = true
                        UserDefault.settingBarAlpha = 100
                        UserDefault.settingBarScale = 100
                        UserDefault.settingWeb = false
                        UserDefault.settingShort = false
                        UserDefault.settingLow = false
                        // After the success alert's callback runs, the list is rebuilt so every
                        // visible row rebinds from the values just written.
                        AlertManager.showWithIcon(topLayer, resString(R.string.Reset_all_setting), R.drawable.alert_success_1, AlertManager.ColorType.Green_light) {
                            reloadData()
                            adapter.reload()
                        }
                    }
                }
            }
        } else if (viewHolder.itemType == CommonListViewType.Group) {
            val data = groupList[viewHolder.groupIndex]
            (viewHolder as GroupViewHolder).titleView.text = data.title
        }
    }

    /**
     * Picks a rounded background from the row's position in its group. In the Play group of 10
     * rows, child 0 gets the top shape, child 9 the bottom, and 1 to 8 the middle; the one-row
     * game pad and Reset groups get the standalone shape.
     */
    private fun getCellBg(groupId: Int, childId: Int): Drawable {
        val size = groupList[groupId].items.size
        // The size check comes first so a single row, which is both first and last, gets the
        // standalone shape rather than the top one.
        return when {
            size == 1 -> resDrawable(R.drawable.setting_cell_bg_alone)
            childId == 0 -> resDrawable(R.drawable.setting_cell_bg_top)
            childId == size - 1 -> resDrawable(R.drawable.setting_cell_bg_bottom)
            else -> resDrawable(R.drawable.setting_cell_bg_middle)
        }
    }

    // ViewHolder
    class CellViewHolder(itemView: View) : CommonListViewHolder(itemView) {
        companion object {
            /**
             * Inflates with attachToRoot false, so parent only supplies layout params and the list
             * attaches the view itself.
             */
            fun create(parent: ViewGroup): CommonListViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_cell, parent, false)
                return CellViewHolder(view)
            }
        }
        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val rightView = itemView.findViewById<ImageView>(R.id.rightView)
        val rightTitleView = itemView.findViewById<TextView>(R.id.rightTitleView)
        val switchView = itemView.findViewById<SwitchCompat>(R.id.switchView)
        val stepperView = itemView.findViewById<StepperView>(R.id.stepperView)
        /**
         * Hides all four right-side accessories and then shows the given one; passing null leaves
         * all four hidden. The icon and title are not touched.
         */
        fun showOnly(view: View?) {
            rightView.visibility = View.GONE
            switchView.visibility = View.GONE
            stepperView.visibility = View.GONE
            rightTitleView.visibility = View.GONE
            view?.visibility = View.VISIBLE
        }
        /**
         * The cell's root view must be a LinearLayout or this cast throws.
         */
        fun setBtnStyle(isButton: Boolean) {
            val layout = itemView as LinearLayout
            if (isButton) {
                // Button style tints the background with the blue button state colors and centers
                // the title, with everything else hidden.
                layout.backgroundTintList = ContextCompat.getColorStateList(
                    MainApplication.context,
                    R.color.text_blue_btn_bg_state
                )
                titleView.visibility = View.VISIBLE
                titleView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                imageView.visibility = View.GONE
                rightView.visibility = View.GONE
                rightTitleView.visibility = View.GONE
                switchView.visibility = View.GONE
                stepperView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
                titleView.visibility = View.VISIBLE
                rightView.visibility = View.VISIBLE
                rightTitleView.visibility = View.VISIBLE
                switchView.visibility = View.VISIBLE
                stepperView.visibility = View.VISIBLE
                layout.backgroundTintList = ContextCompat.getColorStateList(
                    MainApplication.context,
                    R.color.more_cell_bg_state
                )
                titleView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
        }
    }

    /**
     * Header row holder; it shows only the group title.
     */
    private class GroupViewHolder(itemView: View) : CommonListViewHolder(itemView) {
        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_group_cell, parent, false)
                return GroupViewHolder(view)
            }
        }
        /**
         * Filled with the GroupData title in bindViewHolder.
         */
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
    }

}

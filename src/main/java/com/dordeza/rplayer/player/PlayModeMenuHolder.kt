/*
 * Builds a slide-in side menu over a RelativeLayout where the user picks 3D or panoramic play
 * options, and edits the shared PlayModeMenuData in place. The constructor inflates the layout and
 * sets up a grouped RecyclerView through GroupListAdapter. Callbacks supply the group and row
 * counts, bind each row from data.playModeData and turn row taps into enum writes. Every change,
 * from a row tap, the header switch or a row switch, goes through callChanged, which posts a full
 * rebind and then reports the same data object to onChange. Callers construct the holder, call
 * show() once, and hide() animates out, detaches the views and then calls onClose.
 */
package com.dordeza.rplayer.player

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.Video3DType
import com.dordeza.rplayer.data.VideoPanoramicModeType
import com.dordeza.rplayer.data.VideoPanoramicType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.widget.GroupListAdapter
import com.dordeza.rplayer.widget.GroupListViewHolder
import com.dordeza.rplayer.widget.GroupListViewType
import com.dordeza.rplayer.widget.IGroupListAdapterCall

/**
 * data is not copied: taps and switches mutate data.playModeData directly, and onChange and
 * onClose both receive that same object. isVip is read only while binding, where it decides
 * whether the pro badge is shown.
 */
class PlayModeMenuHolder(private val parent: RelativeLayout, private val data: PlayModeMenuData, private val isVip: Boolean, private val onClose: (PlayModeMenuData) -> (Unit), private val onChange: (PlayModeMenuData) -> (Unit)) {

    private val context = parent.context
    /**
     * Inflated with attachToRoot false, so the menu stays off screen until show() adds rootView to
     * parent.
     */
    private val rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.player_play_mode_menu, parent, false)
    private val menuView: View = rootView.findViewById(R.id.playModeMenu_menuView)
    private val bg: View = rootView.findViewById(R.id.playModeMenu_bg)
    private val recyclerView: RecyclerView = menuView.findViewById(R.id.playModeMenu_recyclerView)
    private val titleLabel: TextView = menuView.findViewById(R.id.playModeMenu_title)
    private val switchView: SwitchCompat = menuView.findViewById(R.id.playModeMenu_switch)
    /**
     * Assigned in init before any listener is attached, so callChanged can always reach it.
     */
    private lateinit var adapter: GroupListAdapter

    init {
        // The params object is edited in place before the view is attached; += keeps the margin
        // from the layout XML and adds the activity's safeSpace to it.
        val params = menuView.layoutParams as RelativeLayout.LayoutParams
        params.rightMargin += PlayerActivity.safeSpace

        // Any menuType other than ThreeD gets the panoramic title.
        titleLabel.text = resString(if (data.menuType == VideoSourceType.ThreeD) R.string._Enabled_3D else R.string._Panoramic)

        // Tapping the dimmed background closes the menu; hide() clears this listener again.
        bg.setOnClickListener {
            hide()
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = GroupListAdapter(object : IGroupListAdapterCall {
            override fun numOfGroup(): Int {
                // Any non-ThreeD menu reports 2 groups, but numOfChild gives rows only for ThreeD
                // and Panoramic.
                return if (data.menuType == VideoSourceType.ThreeD) 3 else 2
            }

            // Row counts per group: ThreeD has 4, 5 and 3 (12 rows), Panoramic has 2 and 4 (6
            // rows). Any other menu type or group index yields 0 rows. These counts must stay in
            // step with the childIndex cases in onBindViewHolder and onChildClick.
            override fun numOfChild(groupIndex: Int): Int {
                if (data.menuType == VideoSourceType.ThreeD) {
                    if (groupIndex == 0) return 4
                    if (groupIndex == 1) return 5
                    if (groupIndex == 2) return 3
                }
                else if (data.menuType == VideoSourceType.Panoramic) {
                    if (groupIndex == 0) return 2
                    if (groupIndex == 1) return 4
                }
                return 0
            }

            // Only Group and Child rows are built here; any other view type throws a
            // NullPointerException through null!!, and hasHeader and hasFooter return false below.
            override fun onCreateViewHolder(type: GroupListViewType, parent: ViewGroup): GroupListViewHolder {
                return when (type) {
                    GroupListViewType.Group -> {
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.player_play_mode_menu_group_item, parent, false)
                        GroupHolder(view)
                    }
                    GroupListViewType.Child -> {
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.player_play_mode_menu_child_item, parent, false)
                        ChildHolder(view)
                    }
                    else -> null!!
                }
            }

            // The adapter calls this for both header and row holders, and itemType decides which
            // cast is valid. Because callChanged rebinds every row, this method is where
            // selection, enabled state and colours are recomputed after each change.
            override fun onBindViewHolder(viewHolder: GroupListViewHolder) {
                val type = viewHolder.itemType
                val groupIndex = viewHolder.groupIndex
                val childIndex = viewHolder.childIndex
                if (type == GroupListViewType.Group) {
                    val holder = viewHolder as GroupHolder
                    // ThreeD groups past index 1 all get the 3D options title; for Panoramic,
                    // every group other than 0 gets the format title.
                    var str = ""
                    if (data.menuType == VideoSourceType.ThreeD) {
                        when (groupIndex) {
                            0 -> str = resString(R.string.Locked)
                            1 -> str = resString(R.string.Tracking)
                            else -> str = resString(R.string._3D_Options)
                        }
                    }
                    else if (data.menuType == VideoSourceType.Panoramic) {
                        if (groupIndex == 0) str = resString(R.string._Mode)
                        else str = resString(R.string._Format)
                    }
                    holder.textView.text = str
                } else if (type == GroupListViewType.Child) {
                    val holder = viewHolder as ChildHolder
                    // These defaults are kept for any childIndex a when below does not match: an
                    // empty title, icon 0, not selected and disabled.
                    var showSwitch = false
                    var showSelected = false
                    var icon = 0
                    var str = ""
                    var selected = false
                    var enable = false
                    var showPro = false

                    if (data.menuType == VideoSourceType.ThreeD) {
                        // Rows are enabled only while the current source type matches this menu's
                        // type, so every row stays greyed until the header switch turns the mode
                        // on.
                        enable = data.playModeData.sourceType == VideoSourceType.ThreeD
                        if (groupIndex == 0) {
                            // Groups 0 and 1 both write threedSceneType, so their nine rows act as
                            // one radio set. For example, picking Mars in group 1 clears the check
                            // on Cinema in group 0.
                            showSelected =  true
                            when (childIndex) {
                                0 -> {
                                    str = resString(R.string._Normal)
                                    icon = R.drawable.player_menu_normal
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Normal
                                    showPro = false
                                }
                                1 -> {
                                    str = resString(R.string._Cinema)
                                    icon = R.drawable.player_menu_cinema
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Cinema
                                    showPro = false
                                }
                                2 -> {
                                    str = resString(R.string._Living_room)
                                    icon = R.drawable.player_menu_living
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.LivingRoom
                                    // The pro badge appears for non-VIP users on LivingRoom,
                                    // Outdoors and all five group-1 scenes; Normal and Cinema
                                    // never show it.
                                    showPro = !isVip
                                }
                                3 -> {
                                    str = resString(R.string._Outdoors)
                                    icon = R.drawable.player_menu_outside
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Outdoors
                                    showPro = !isVip
                                }
                            }
                        } else if (groupIndex == 1) {
                            showSelected =  true
                            when (childIndex) {
                                0 -> {
                                    str = resString(R.string._Full_Screen)
                                    icon = R.drawable.player_menu_full
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Full
                                    showPro = !isVip
                                }
                                1 -> {
                                    str = resString(R.string.Theater)
                                    icon = R.drawable.player_menu_theater
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Theater
                                    showPro = !isVip
                                }
                                2 -> {
                                    str = resString(R.string.Mars)
                                    icon = R.drawable.player_menu_mars
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Mars
                                    showPro = !isVip
                                }
                                3 -> {
                                    str = resString(R.string.Spaceship)
                                    icon = R.drawable.player_menu_ship
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Ship
                                    showPro = !isVip
                                }
                                4 -> {
                                    str = resString(R.string.Bedroom)
                                    icon = R.drawable.player_menu_bed
                                    selected = data.playModeData.threedSceneType == Video3DSceneType.Bedroom
                                    showPro = !isVip
                                }
                            }
                        } else {
                            // The third group picks threedType, which is separate from the scene
                            // choice, so one row here and one scene row are checked at the same
                            // time.
                            showSelected = true
                            when (childIndex) {
                                0 -> {
                                    str = resString(R.string._2D_to_3D)
                                    icon = R.drawable.player_menu_single
                                    selected = data.playModeData.threedType == Video3DType.Normal
                                }
                                1 -> {
                                    str = resString(R.string._Side_by_Side)
                                    icon = R.drawable.player_menu_lr
                                    selected = data.playModeData.threedType == Video3DType.LR
                                }
                                2 -> {
                                    str = resString(R.string._Stacked)
                                    icon = R.drawable.player_menu_tb
                                    selected = data.playModeData.threedType == Video3DType.TB
                                }
                            }
                        }
                    } else if (data.menuType == VideoSourceType.Panoramic) {
                        enable = data.playModeData.sourceType == VideoSourceType.Panoramic
                        if (groupIndex == 0) {
                            showSelected = true
                            when (childIndex) {
                                0 -> {
                                    str = "180°"
                                    icon = R.drawable.player_menu_180
                                    selected = data.playModeData.panoramicModeType == VideoPanoramicModeType.T180
                                    showPro = !isVip
                                }
                                1 -> {
                                    str = "360°"
                                    icon = R.drawable.player_menu_360
                                    selected = data.playModeData.panoramicModeType == VideoPanoramicModeType.T360
                                }
                            }
                        } else if (groupIndex == 1) {
                            // Row 0 is an on/off switch and rows 1–3 form a radio set. Rows 1–3
                            // are also disabled while panoramicType is Normal. For example, with
                            // Normal the switch is unchecked and Single, Side by Side and Stacked
                            // all turn gray_2.
                            when (childIndex) {
                                0 -> {
                                    showSwitch = true
                                    str = resString(R.string._VR_Glasses)
                                    icon = R.drawable.player_menu_glasses
                                    // Any panoramicType other than Normal counts as VR glasses on.
                                    selected = data.playModeData.panoramicType != VideoPanoramicType.Normal
                                    showPro = !isVip
                                }
                                1 -> {
                                    showSelected = true
                                    str = resString(R.string._Single)
                                    icon = R.drawable.player_menu_single
                                    selected = data.playModeData.panoramicType == VideoPanoramicType.N2LR
                                    enable = enable && data.playModeData.panoramicType != VideoPanoramicType.Normal
                                }
                                2 -> {
                                    showSelected = true
                                    str = resString(R.string._Side_by_Side)
                                    icon = R.drawable.player_menu_lr
                                    selected = data.playModeData.panoramicType == VideoPanoramicType.LR2LR
                                    enable = enable && data.playModeData.panoramicType != VideoPanoramicType.Normal
                                }
                                3 -> {
                                    showSelected = true
                                    str = resString(R.string._Stacked)
                                    icon = R.drawable.player_menu_tb
                                    selected = data.playModeData.panoramicType == VideoPanoramicType.TB2LR
                                    enable = enable && data.playModeData.panoramicType != VideoPanoramicType.Normal
                                }
                            }
                        }
                    }

                    holder.titleView.text = str
                    // Selection is shown either by the switch or by the check mark, never both,
                    // since only panoramic group 1 row 0 sets showSwitch.
                    holder.switch.visibility = if (showSwitch) View.VISIBLE else View.GONE
                    holder.selectedIcon.visibility = if (showSelected) View.VISIBLE else View.GONE
                    if (showSwitch) {
                        holder.switch.isChecked = selected
                        holder.switch.isEnabled = enable
                    }
                    // This narrows the visibility set two lines up, so the check mark appears only
                    // on the selected row of a radio set.
                    if (showSelected) holder.selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
                    holder.vipView.visibility = if (showPro) View.VISIBLE else View.GONE

                    // Stored on the holder so the switch listener in ChildHolder can ignore
                    // changes on disabled rows.
                    holder.enabled = enable

                    // Later assignments win, so disabled beats selected and selected beats
                    // default. For example, a selected row in a mode that is switched off is drawn
                    // gray_2, not blue.
                    var color = resColor(R.color.gray_0)
                    if (selected) color = resColor(R.color.blue)
                    if (!enable) color = resColor(R.color.gray_2)

                    holder.titleView.setTextColor(color)

                    // The icon and check mark take the same tint as the title, so a whole row
                    // changes colour together.
                    holder.icon.setImageDrawable(resTintDrawable(icon, color))
                    holder.selectedIcon.setImageDrawable(resTintDrawable(R.drawable.player_menu_selected, color))
                }
            }

            // Maps the tapped group and child to one enum value in data.playModeData, then
            // refreshes. Panoramic group 1 row 0 has no case here because its switch listener in
            // ChildHolder handles it.
            override fun onChildClick(viewHolder: GroupListViewHolder) {
                val holder = viewHolder as ChildHolder
                val type = viewHolder.itemType
                val groupIndex = viewHolder.groupIndex
                val childIndex = viewHolder.childIndex
                if (data.menuType == VideoSourceType.ThreeD) {
                    if (groupIndex == 0) {
                        when (childIndex) {
                            0 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Normal
                            }
                            1 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Cinema
                            }
                            2 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.LivingRoom
                            }
                            3 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Outdoors
                            }
                        }
                    } else if (groupIndex == 1) {
                        when (childIndex) {
                            0 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Full
                            }
                            1 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Theater
                            }
                            2 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Mars
                            }
                            3 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Ship
                            }
                            4 -> {
                                data.playModeData.threedSceneType = Video3DSceneType.Bedroom
                            }
                        }
                    } else {
                        when (childIndex) {
                            0 -> {
                                data.playModeData.threedType = Video3DType.Normal
                            }
                            1 -> {
                                data.playModeData.threedType = Video3DType.LR
                            }
                            2 -> {
                                data.playModeData.threedType = Video3DType.TB
                            }
                        }
                    }
                }
                else if (data.menuType == VideoSourceType.Panoramic) {
                    if (groupIndex == 0) {
                        when (childIndex) {
                            0 -> {
                                data.playModeData.panoramicModeType = VideoPanoramicModeType.T180
                            }
                            1 -> {
                                data.playModeData.panoramicModeType = VideoPanoramicModeType.T360
                            }
                        }
                    } else if (groupIndex == 1) {
                        when (childIndex) {
                            1 -> {
                                data.playModeData.panoramicType = VideoPanoramicType.N2LR
                            }
                            2 -> {
                                data.playModeData.panoramicType = VideoPanoramicType.LR2LR
                            }
                            3 -> {
                                data.playModeData.panoramicType = VideoPanoramicType.TB2LR
                            }
                        }
                    }
                }

                // Runs after every tap, even when no case matched, so the menu always rebinds and
                // onChange always fires.
                callChanged()
            }

            override fun hasHeader(): Boolean {
                return false
            }

            override fun hasGroup(): Boolean {
                return true
            }

            override fun hasFooter(): Boolean {
                return false
            }
        })
        recyclerView.adapter = adapter

        // Set before the listener is attached, so this first assignment does not call callChanged.
        switchView.isChecked = data.menuType == data.playModeData.sourceType
        // Turning the switch off sets sourceType to Normal in either menu. After the refresh,
        // enable is false for every row. For example, in a ThreeD menu, switching off makes all 12
        // rows gray_2.
        switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            if (data.menuType == VideoSourceType.ThreeD) {
                data.playModeData.sourceType = if (isChecked) VideoSourceType.ThreeD else VideoSourceType.Normal
            }
            else {
                data.playModeData.sourceType = if (isChecked) VideoSourceType.Panoramic else VideoSourceType.Normal
            }
            callChanged()
        }

        // Starts invisible so nothing flashes before show() fades the menu in.
        menuView.alpha = 0f
    }

    /**
     * Posting runs the refresh on the next main-loop pass, after the click or check-change
     * callback has returned. notifyDataSetChanged rebinds every row from the mutated data, and
     * only then does onChange receive it.
     */
    private fun callChanged() {
        Handler(Looper.getMainLooper()).post {
            log("notifyDataSetChanged")
            adapter.notifyDataSetChanged()
            onChange(data)
        }
    }

    /**
     * Call this once per holder: adding rootView while it already has a parent makes addView throw
     * an IllegalStateException.
     */
    fun show() {
        parent.addView(rootView)
        val tween = Tween(menuView)
        tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
        // Fades in and moves X from dp2px(100) to 0; hide() plays the same values in reverse.
        tween.addProperty(Tween.PropertyType.X, dp2px(100), 0)
        tween.start()
    }

    /**
     * Removal and onClose wait for the tween to end, so the menu stays visible and animating until
     * then.
     */
    fun hide() {
        // A second tap on the background during the exit must not close the menu twice.
        bg.setOnClickListener(null)
        val tween = Tween(menuView)
        tween.addProperty(Tween.PropertyType.Alpha, 1, 0)
        tween.addProperty(Tween.PropertyType.X, 0, dp2px(100))
        tween.setOnEnd {
            // The view is detached before onClose runs, so the callback sees the menu already gone
            // from parent.
            rootView.removeSelf()
            onClose(data)
        }
        tween.start()
    }

    /**
     * Holder for a group header row; it only needs the title text.
     */
    inner class GroupHolder(itemView: View) : GroupListViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.playModeMenu_menuView_group_item_textView)
    }

    /**
     * Holder for one option row. It is an inner class so its switch listener can reach data and
     * callChanged directly.
     */
    inner class ChildHolder(itemView: View) : GroupListViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.playModeMenu_menuView_child_item_icon)
        val titleView: TextView = itemView.findViewById(R.id.playModeMenu_menuView_child_item_textView)
        val switch: SwitchCompat = itemView.findViewById(R.id.playModeMenu_menuView_child_item_switch)
        val selectedIcon: ImageView = itemView.findViewById(R.id.playModeMenu_menuView_child_item_selected)
        val vipView: ImageView = itemView.findViewById(R.id.playModeMenu_menuView_child_item_pro)

        init {
            // Attached once per holder. groupIndex and childIndex are read when the event fires,
            // so a recycled holder acts on the row it currently shows.
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (enabled && buttonView.isPressed && data.menuType == VideoSourceType.Panoramic) {
                    // Only the VR glasses row writes here. Checking it picks N2LR (Single), and
                    // unchecking it returns to Normal, which greys rows 1–3 after the refresh.
                    if (groupIndex == 1 && childIndex == 0) {
                        data.playModeData.panoramicType = if (isChecked) VideoPanoramicType.N2LR else VideoPanoramicType.Normal
                    }
                    callChanged()
                }
            }
        }
    }

}

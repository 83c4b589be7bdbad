/*
 * Builds a settings-style "More" screen on top of BaseListActivity, which asks this class for
 * group counts, child counts, row heights, view holders and binding through overridden callbacks.
 * reloadData fills groupList with grouped menu rows and then reloads the adapter, so every
 * callback that indexes groupList sees the same snapshot. Some rows depend on the remote feedback
 * flag and on login state. A banner row shows account and membership state, and a footer shows the
 * version text. onClick maps each row's ItemType to a screen, dialog, share sheet or data reset,
 * and onResume either refreshes membership and recreates the activity or just rebuilds the rows.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ShareCompat

import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.activity.sub.FeedbackActivity
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.activity.sub.LoginActivity
import com.dordeza.rplayer.activity.sub.SettingActivity
import com.dordeza.rplayer.activity.sub.WebViewActivity
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlaylistManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.manager.WebHistoryManager
import com.dordeza.rplayer.utils.copyToClipboard
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getVersion
import com.dordeza.rplayer.utils.gotoStore
import com.dordeza.rplayer.utils.resDrawable
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.utils.toast
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType

class MoreActivity : BaseListActivity() {

    companion object {
        /**
         * Launches this screen from any Context; it takes no extras, so its content depends only
         * on global state read at bind time.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MoreActivity::class.java))
        }
    }

    /**
     * One menu row: a drawable id, display text, the action key checked in onClick, and an ARGB
     * tint held as a Long because hex literals above Int.MAX_VALUE are Long in Kotlin.
     */
    private data class ItemData(val icon: Int, val title: String, val type: ItemType, val color: Long)
    /**
     * Outer list is groups (separated sections) and inner lists are rows; numOfGroup, numOfChild,
     * bindViewHolder, getCellBg and onClick all index into it, so it must only change inside
     * reloadData before adapter.reload.
     */
    private val groupList = mutableListOf<List<ItemData>>()

    override fun initOther() {
        /**
         * The base class's first navigation button is unused here.
         */
        navBtn1.visibility = View.GONE
        reloadData()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the async status update, so a second onResume arriving first
        // rebuilds the rows instead of starting another update.
        if (GlobalValues.needRefreshVip) {
            GlobalValues.needRefreshVip = false
            UserManager.updateVipStatus {
                // Recreating rebuilds the whole activity, so the banner and the login-dependent
                // Exit group reflect the refreshed membership status.
                recreate()
            }
        } else {
            // Rebuilt on every plain resume because login state or the feedback flag may have
            // changed while another screen was on top.
            reloadData()
        }
    }

    private fun reloadData() {
        // Cleared first so repeated calls replace the groups rather than append duplicates.
        groupList.clear()

        var list = listOf(
            ItemData(R.drawable.setting_setting, resString(R.string._Settings), ItemType.Setting, 0xFFA6A6A6),
        )
        groupList.add(list)

        // Mutable because the feedback row is added only when the remote config enables it, making
        // this group five or six rows long.
        var list2 = mutableListOf(
            ItemData(R.drawable.setting_pingjia, resString(R.string._Write_a_Review), ItemType.Review, 0xFF5756CE)
        )

        list2.add(
            ItemData(R.drawable.more_share, resString(R.string._Tell_a_Friend), ItemType.Share, 0xFFFF3399)
        )
        if (GlobalValues.configData.feedback.enabled) {
            list2.add(ItemData(R.drawable.nav_more, "意见反馈", ItemType.Feedback, 0xFF66CC33))
        }

        list2.add(ItemData(R.drawable.setting_lianxi, resString(R.string._Contact_us), ItemType.Contact, 0xFF3478F6))
        list2.add(ItemData(R.drawable.setting_tips, "会员常见问题", ItemType.QA, 0xFFFFCC00))
        list2.add(ItemData(R.drawable.db_reset, "重置数据库", ItemType.Reset, 0xFF00A1D6))
        groupList.add(list2)

        // Reuses the var from the first group; that group's list is already stored in groupList,
        // so reassigning does not change it.
        list = listOf(
            ItemData(R.drawable.setting_tiaokuan, resString(R.string._Privacy_Policy), ItemType.Service, 0xFF00D1CA),
            ItemData(R.drawable.setting_yinsi, resString(R.string.TermsofUse), ItemType.Privacy, 0xFFF09A37),
            ItemData(R.drawable.more_note, "会员服务协议", ItemType.VIPService, 0xFF5DC466),
        )
        groupList.add(list)

        // The Exit group exists only for a logged-in user, so the group count is 3 when logged out
        // and 4 when logged in.
        if (UserDefault.userInfo.isLogin()) {
            list = listOf(
                ItemData(R.drawable.more_exit, "退出登录", ItemType.Exit, 0xFFFF0066)
            )
            groupList.add(list)
        }

        // Must run after groupList is complete, since the adapter immediately asks for counts and
        // binds rows from it.
        adapter.reload()
    }

    override fun getHeaderText(): String {
        return resString(R.string._More)
    }

    override fun getColumn(): Int {
        return 1
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        if (type == CommonListViewType.Group) {
            return dp2px(24)
        } else if (type == CommonListViewType.Child) {
            return dp2px(56)
        } else if (type == CommonListViewType.Footer) {
            return dp2px(80)
        }
        // Every other type, which includes the banner, gets a height that depends on membership:
        // the non-VIP banner is taller, 184dp against 82dp.
        return dp2px(if (UserManager.isVip) 82 else 184)
    }

    override fun numOfChild(groupIndex: Int): Int {
        val list = groupList[groupIndex]
        return list.count()
    }

    override fun numOfGroup(): Int {
        return groupList.count()
    }

    /**
     * Any type other than Child, Group or Footer falls back to the banner holder, matching the
     * fallback in getItemHeight.
     */
    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        if (type == CommonListViewType.Child) {
            return CellViewHolder.create(parent)
        } else if (type == CommonListViewType.Group) {
            return GroupViewHolder.create(parent)
        } else if (type == CommonListViewType.Footer) {
            return FooterViewHolder.create(parent)
        }
        return BannerViewHolder.create(parent)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            // The background depends on the row's position within its group, so it is set on every
            // bind, not once at creation.
            viewHolder.itemView.background = getCellBg(viewHolder.groupIndex, viewHolder.childIndex)
            val data = groupList[viewHolder.groupIndex][viewHolder.childIndex]
            viewHolder as CellViewHolder
            // The Long colour is narrowed to the Int that Android colours use. For example,
            // 0xFFA6A6A6 keeps its 32 bits and becomes the negative Int -5855578, which still
            // reads as opaque grey.
            viewHolder.imageView.setImageDrawable(resTintDrawable(data.icon, data.color.toInt()))
            viewHolder.titleView.text = data.title
        } else if (viewHolder.itemType == CommonListViewType.Group) {
        } else if (viewHolder.itemType == CommonListViewType.Banner) {
            // Holders are reused, so every banner field and listener below is reassigned on each
            // bind.
            viewHolder as BannerViewHolder
            val userInfo = UserDefault.userInfo
            val rplayerData = UserManager.rplayerData
            viewHolder.titleView.text = "ID: ${userInfo.uid}"

            // Subtitle: membership kind, or the expiry date when one is known
            var subtitle = if (UserManager.isVip) "VIP会员" else "普通用户"
            // Only the text before the first space is shown. For example, a value of the form "day
            // time" displays just "day".
            var subtitleTemp: String? = rplayerData.expire_time
            if (!subtitleTemp.isNullOrBlank()) {
                subtitle = "有效期至: ${subtitleTemp!!.split(" ")[0]}"
                // For a non-VIP user with a stored expiry, the label is kept without a date, and
                // extIcon is made visible further down.
                if (!UserManager.isVip) {
                    subtitle = "有效期至: "
                }
            }
            // A lifetime membership overrides every earlier subtitle choice.
            val lifetime = UserManager.isLifetime
            if (lifetime) {
                subtitle = "永久会员"
            }
            viewHolder.subtitleView.text = subtitle
            viewHolder.extIcon.visibility = View.GONE
            if (!UserManager.isVip) {
                if (!rplayerData.expire_time.isNullOrBlank()) {
                    viewHolder.extIcon.visibility = View.VISIBLE
                }
            }
            // Every view is reset to visible first because a recycled holder may still carry the
            // visibility left by an earlier state.
            viewHolder.noLoginView.visibility = View.VISIBLE
            viewHolder.loginView.visibility = View.VISIBLE
            viewHolder.bannerView.visibility = View.VISIBLE
            viewHolder.titleView.visibility = View.VISIBLE
            viewHolder.subtitleView.visibility = View.VISIBLE
            viewHolder.copyBtn.visibility = View.VISIBLE
            viewHolder.vipIcon.visibility = View.VISIBLE
            viewHolder.buyBtn.visibility = View.VISIBLE
            // Logged-in VIP hides the login prompt and the promo banner, and lifetime members also
            // lose the buy button. Logged-in non-VIP hides the buy button and the VIP icon. Logged
            // out hides the account view.
            if (userInfo.isLogin()) {
                viewHolder.noLoginView.visibility = View.GONE
                if (UserManager.isVip) {
                    viewHolder.bannerView.visibility = View.GONE
                    if (lifetime) {
                        viewHolder.buyBtn.visibility = View.GONE
                    }
                } else {
                    viewHolder.buyBtn.visibility = View.GONE
                    viewHolder.vipIcon.visibility = View.GONE
                }
            } else {
                viewHolder.loginView.visibility = View.GONE
            }

            // Captured so the click lambdas refer to the activity rather than to the listener.
            val activity = this
            viewHolder.copyBtn.setOnClickListener {
                // Copies the uid read at bind time. A later login without a rebind would still
                // copy the old value, but login or logout paths here recreate or reload the list.
                activity.copyToClipboard(userInfo.uid.toString())
                activity.toast(resString(R.string.Copied))
            }

            viewHolder.buyBtn.setOnClickListener {
                IAPActivity.start(activity)
            }
            viewHolder.noLoginView.setOnClickListener {
                LoginActivity.start(activity)
            }
            viewHolder.bannerView.setOnClickListener {
                IAPActivity.start(activity)
            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            // The clicked row is looked up from the current groupList, so the holder indices must
            // match the last reloadData.
            val type = groupList[viewHolder.groupIndex][viewHolder.childIndex].type
            when (type) {
                ItemType.Setting -> {
                    SettingActivity.start(this)
                }
                ItemType.Review -> {
                    // Any exception from opening the store is swallowed, so the tap then does
                    // nothing.
                    try {
                        this.gotoStore()
                    } catch (e: Exception) {
                    }
                }
                ItemType.Share -> {
                    // Opens the system share chooser with plain text, which lets the user pick any
                    // app that accepts text/plain.
                    ShareCompat.IntentBuilder(this)
                        .setType("text/plain")
                        .setChooserTitle("rPlayer: 强大的VR看片神器")
                        .setText("https://www.product.example/")
                        .startChooser()
                }
                ItemType.Feedback -> {
                    FeedbackActivity.start(this)
                }
                ItemType.Contact -> {
                    DialogManager.show(
                        topLayer, R.drawable.mail,
                        resString(R.string._Contact_us),
                        "请将您的问题或建议邮件发送至:\n" +
                                "contact@mail.example\n ",
                        resString(R.string._OK), null
                    )
                }
                ItemType.Service -> {
                    WebViewActivity.start(this, "file:///android_asset/html/yszc.html", resString(R.string._Privacy_Policy))
                }
                ItemType.Privacy -> {
                    WebViewActivity.start(this, "file:///android_asset/html/yhxy.html", resString(R.string.TermsofUse))
                }
                ItemType.Exit -> {
                    // A confirm-and-cancel dialog; only onConfirm is overridden, so cancelling
                    // does nothing.
                    DialogManager.show(
                        topLayer, -1,
                        "退出登录",
                        "如果您已经是我们的VIP会员，退出后所有VIP权益将无法继续使用。如果您想找回您的权益，请重新登录",
                        "确定", "取消",
                        AlertManager.ColorType.Yellow,
                        object : DialogManager.DialogCall {
                            override fun onConfirm() {
                                UserManager.logout()
                                // Recreating removes the Exit group and switches the banner to the
                                // logged-out layout.
                                recreate()
                            }
                        }
                    )
                }
                ItemType.QA -> {
                    WebViewActivity.start(this, "file:///android_asset/html/hybz.html", "会员常见问题")
                }
                ItemType.Reset -> {
                    DialogManager.show(
                        topLayer, -1,
                        "重置数据库",
                        "所有观看记录将会被移除，是否继续？",
                        "确定", "取消",
                        AlertManager.ColorType.Yellow,
                        object : DialogManager.DialogCall {
                            override fun onConfirm() {
                                // Clears all five stores one after another with no rollback, so a
                                // failure partway leaves the earlier ones cleared. The menu rows
                                // are unaffected, so the list is not reloaded.
                                FavoriteManager.clearAll()
                                HistoryManager.clearAll()
                                PlaylistManager.clearAll()
                                WebHistoryManager.clearAll()
                                VideoInfoManager.clearAll()
                                // The success alert's callback is empty; the screen stays as it
                                // is.
                                AlertManager.showWithIcon(
                                    topLayer, "重置完成", R.drawable.alert_success_1, AlertManager.ColorType.Green_light) {}
                            }
                        }
                    )
                }
                ItemType.VIPService -> {
                    WebViewActivity.start(this, "file:///android_asset/html/hyfw.html", "rPlayer会员服务协议")
                }
                else -> {}
            }
        } else if (viewHolder.itemType == CommonListViewType.Banner) {
        } else if (viewHolder.itemType == CommonListViewType.Footer) {
            // Footer opens the ICP registration site
            var uri = Uri.parse("https://beian.miit.gov.cn/")
            var intent = Intent(Intent.ACTION_VIEW, uri)
            this.startActivity(intent)
        }
    }

    /**
     * Chooses rounded-corner backgrounds by position. In the five-row group, index 0 is top,
     * indices 1 to 3 are middle and index 4 is bottom, while the single-row groups get the alone
     * shape.
     */
    private fun getCellBg(groupId: Int, childId: Int): Drawable {
        val count = groupList[groupId].count()
        if (count == 1) {
            return resDrawable(R.drawable.setting_cell_bg_alone)
        }
        if (childId == 0) {
            return resDrawable(R.drawable.setting_cell_bg_top)
        }
        if (childId == count - 1) {
            return resDrawable(R.drawable.setting_cell_bg_bottom)
        }
        return resDrawable(R.drawable.setting_cell_bg_middle)
    }

    override fun getVerticalSpace(): Int {
        return 0
    }

    override fun hasSeparatorOfGroup(groupIndex: Int): Boolean {
        return true
    }

    override fun hasBanner(): Boolean {
        return true
    }

    override fun hasFooter(): Boolean {
        return true
    }

    override fun hasHeader(): Boolean {
        return true
    }



    /**
     * Only some of these values are produced by reloadData; the others fall through to the empty
     * else branch in onClick.
     */
    private enum class ItemType {
        Setting,
        Unlock,
        Restore,
        Review,
        Share,
        Contact,
        Service,
        Privacy,
        Exit,
        QA,
        VIPService,
        Feedback,
        Reset,
    }

    private class CellViewHolder(itemView: View): CommonListViewHolder(itemView) {
        /**
         * Both views must exist in the more_cell layout, or the lookup fails when a holder is
         * created.
         */
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val titleView: TextView = itemView.findViewById(R.id.titleView)

        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.more_cell, parent, false)
                return CellViewHolder(itemView)
            }
        }
    }

    private class GroupViewHolder(itemView: View): CommonListViewHolder(itemView) {
        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                // Group separators have no content; a bare View with fixed layout params is
                // enough, and bindViewHolder leaves it untouched.
                val itemView = View(parent.context)
                itemView.layoutParams = ViewGroup.LayoutParams(20, 20)
                return GroupViewHolder(itemView)
            }
        }
    }

    /**
     * Every id below must exist in the more_header layout, because the lookups run when the holder
     * is constructed.
     */
    private class BannerViewHolder(itemView: View): CommonListViewHolder(itemView) {
        val noLoginView: View = itemView.findViewById(R.id.noLoginView)
        val loginView: View = itemView.findViewById(R.id.loginView)
        val bannerView: View = itemView.findViewById(R.id.banner)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val extIcon: TextView = itemView.findViewById(R.id.extIcon)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val copyBtn: ImageView = itemView.findViewById(R.id.copyBtn)
        val vipIcon: ImageView = itemView.findViewById(R.id.vipIcon)
        val buyBtn: ImageView = itemView.findViewById(R.id.buyBtn)

        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.more_header, parent, false)
                return BannerViewHolder(itemView)
            }
        }
    }

    private class FooterViewHolder(itemView: View): CommonListViewHolder(itemView) {
        init {
            // The cast requires more_footer's root view to be a TextView. The text is set once
            // here, since bindViewHolder never touches footers.
            var text = itemView as TextView
            var version = getVersion(text.context)
            text.text = "Version $version\n示例企业 版权所有\nICP备00000000号"
        }
        companion object {
            fun create(parent: ViewGroup): CommonListViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.more_footer, parent, false)
                return FooterViewHolder(itemView)
            }
        }
    }
}

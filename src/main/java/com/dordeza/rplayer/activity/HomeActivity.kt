/*
 * Runs the app's home screen: a two-column list of ten fixed entries that open video sources and
 * libraries, the startup prompts, and playback of content shared into the app. The activity feeds
 * the base list through numOfChild, getViewHolder and bindViewHolder, and routes taps by row
 * index, so the order of dataList, the count cases in bindViewHolder and the targets in onClick
 * must stay aligned. Playback starts by filling PlayerContext with source type, list and index
 * (plus the uri for shared content) before PlayerActivity.start. Delayed startup work is scheduled
 * in initOther and its returned cleanup functions run in onDestroy. isLiving, toggled by onResume
 * and onPause, gates the delayed alert chain.
 */
package com.dordeza.rplayer.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseListActivity
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.DocVideoManager
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.NetworkStatusMonitor
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.getChannel
import com.dordeza.rplayer.utils.getValueByName
import com.dordeza.rplayer.utils.getVersion
import com.dordeza.rplayer.utils.gotoStore
import com.dordeza.rplayer.utils.hasNetwork
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resTintDrawable
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.viewHolder.FirstAlertViewHolder
import com.dordeza.rplayer.viewHolder.WelcomeViewHolder
import com.dordeza.rplayer.widget.CommonListViewHolder
import com.dordeza.rplayer.widget.CommonListViewType

class HomeActivity : BaseListActivity() {
    private data class ItemData(val title: String, var subtitle: String, val icon: Drawable)
    /**
     * Caches the title, subtitle and icon views of one home_cell row so binding does no lookups.
     */
    private class ChildViewHolder(itemView: View): CommonListViewHolder(itemView)  {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.titleView)
        val subtitleView: TextView = itemView.findViewById<TextView>(R.id.subtitleView)
        val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView)
    }

    /**
     * Compared with the stored UserDefault.privacyVer; raising this number makes the privacy alert
     * appear again for users who accepted a lower value.
     */
    private val privacyVer = 3

    private var dataList = listOf<ItemData>()
    /**
     * Collects the function returned by each callDelay in initOther; onDestroy invokes every
     * entry.
     */
    private val cleanCalls = mutableListOf<() -> Unit>()
    /**
     * Starts true and is then set by onResume and onPause; the 500 ms startup callback checks it
     * so the alert chain does not start while the screen is paused.
     */
    private var isLiving = true

    var networkMonitor: NetworkStatusMonitor? = null

    override fun numOfChild(groupIndex: Int): Int {
        return dataList.size
    }

    override fun hasBanner(): Boolean {
        return false
    }

    override fun getColumn(): Int {
        return 2
    }

    override fun initUI() {
        super.initUI()
        navBackBtn.visibility = View.GONE
        navBtn1.visibility = View.VISIBLE
        navBtn1.setImageResource(R.drawable.nav_setting_android)
        navBtn1.setOnClickListener {
            MoreActivity.start(this)
        }
        iapTextView.setOnClickListener { 
            IAPActivity.start(this)
        }
        iapTextView.visibility = View.GONE
        refreshTitleBar()
    }

    private fun refreshTitleBar() {
        // Applies the cached UserManager.isVip: VIP users get a centered title with equal side
        // margins and no purchase label, others get a start-aligned title with zero margins and a
        // visible purchase label.
        val refreshFunc = {
            val lp = navTitleView.layoutParams as RelativeLayout.LayoutParams
            if (UserManager.isVip) {
                lp.marginStart = resValue(R.dimen.space_very_large_x2).toInt()
                lp.marginEnd = resValue(R.dimen.space_very_large_x2).toInt()
                navTitleView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                iapTextView.visibility = View.GONE
            } else {
                lp.marginStart = 0
                lp.marginEnd = 0
                navTitleView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                iapTextView.visibility = View.VISIBLE
            }
            navTitleView.layoutParams = lp
        }

        // The flag is cleared before the asynchronous update, so each time it is set only one
        // status request is made, and the layout waits for updateVipStatus to call back.
        if (GlobalValues.needRefreshVip) {
            GlobalValues.needRefreshVip = false
            UserManager.updateVipStatus {
                refreshFunc()
            }
        } else {
            refreshFunc()
        }
    }

    override fun initOther() {
        // Row order is relied on by index: 0 Album, 1 Storage, 2 Files app, 3 Website, 4 URL, 5
        // Local, 6 Playlist, 7 Favorite, 8 History, 9 Tips.
        dataList = listOf(
            ItemData(resString(R.string._Album), resString(R.string._Videos_of_Album), resTintDrawable(R.drawable.icon_album, 0xFF64CDF6.toInt())),
            ItemData(resString(R.string._Storage), resString(R.string._Videos_of_Storage), resTintDrawable(R.drawable.icon_folder, 0xFFF27695.toInt())),
            ItemData(resString(R.string._Files_App), resString(R.string.From_file_app), resTintDrawable(R.drawable.icon_doc, 0xFFA2C300.toInt())),
            ItemData(resString(R.string._Website), resString(R.string._Web_Videos), resTintDrawable(R.drawable.icon_safari, 0xFF9896D1.toInt())),
            ItemData(resString(R.string._URL), resString(R.string._Video_With_URL), resTintDrawable(R.drawable.icon_link, 0xFFFBAB36.toInt())),
            ItemData(resString(R.string._Local), resString(R.string._Videos_of_Local), resTintDrawable(R.drawable.icon_local, 0xFFFEF389.toInt())),
            ItemData(resString(R.string._PlayList), resString(R.string._View_Playlist), resTintDrawable(R.drawable.icon_playlist1, 0xFF77CCCC.toInt())),
            ItemData(resString(R.string._Favorite), resString(R.string._Videos_you_like), resTintDrawable(R.drawable.icon_favorite, 0xFF58BB5F.toInt())),
            ItemData(resString(R.string._History), resString(R.string._Play_Record), resTintDrawable(R.drawable.icon_history, 0xFFF47C27.toInt())),
            ItemData(resString(R.string._Tips), resString(R.string._Learn_more), resTintDrawable(R.drawable.icon_tips, 0xFF7EB0DE.toInt()))
        )
        // Reloads after dataList is assigned, so numOfChild now reports ten rows.
        adapter.reload()
        // Incremented before the 500 ms alert check runs, so needIAP sees this launch's count.
        UserDefault.appLaunchCount += 1
        cleanCalls.add(callDelay(500) {
            if (!isLiving) return@callDelay
            showAlertIfNeed()
        })
        // After three seconds, a VIP user who is offline gets a network monitor; on its first
        // callback the monitor is stopped and VIP status is refreshed on the UI thread with an
        // empty completion.
        cleanCalls.add(callDelay(3000) {
            if (!hasNetwork() && UserManager.isVip) {
                networkMonitor = NetworkStatusMonitor()
                networkMonitor!!.startMonitoring {
                    networkMonitor!!.stopMonitoring()
                    runOnUiThread {
                        UserManager.updateVipStatus {  }
                    }
                }
            }
        })
    }

    override fun getHeaderText(): String {
        return resString(R.string._Library)
    }

    override fun getHeaderSubText(): String {
        return resString(R.string._Browse_your_videos)
    }

    override fun getItemHeight(type: CommonListViewType): Int {
        return resValue(R.dimen.home_cell_height).toInt()
    }

    override fun getViewHolder(type: CommonListViewType, parent: ViewGroup): CommonListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_cell, parent, false)
        return ChildViewHolder(view)
    }

    override fun bindViewHolder(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            val itemData = dataList[viewHolder.childIndex]
            val holder = viewHolder as ChildViewHolder
            holder.imageView.setImageDrawable(itemData.icon)
            holder.titleView.text = itemData.title
            holder.subtitleView.text = itemData.subtitle

            // Counts are recomputed from the managers on every bind; rows 2, 3, 4 and 9 have no
            // case, so count stays 0 and the resource subtitle remains. Example: with three
            // favorites, row 7 shows "3 " followed by the _items string.
            val allVideos = VideoInfoManager.getAll()
            var count = 0
            when (holder.childIndex) {
                0 -> count = allVideos.filter { it.type == PlayVideoType.Album }.size
                1 -> count = allVideos.filter { it.type == PlayVideoType.File }.size
                5 -> count = allVideos.filter { it.type == PlayVideoType.Local }.size
                6 -> count = PlaylistManager.list.size
                7 -> count = FavoriteManager.list.size
                8 -> count = HistoryManager.list.size
            }
            if (count > 0) {
                holder.subtitleView.text = "$count ${resString(R.string._items)}"
            }
        }
    }

    override fun onClick(viewHolder: CommonListViewHolder) {
        if (viewHolder.itemType == CommonListViewType.Child) {
            when (viewHolder.childIndex) {
                0 -> AlbumActivity.start(this)
                1 -> FileMainActivity.start(this)
                2 -> DocVideoManager.pick(this)
                3 -> WebActivity.start(this)
                4 -> InputActivity.start(this)
                5 -> LocalActivity.start(this)
                6 -> PlaylistActivity.start(this)
                7 -> FavoriteActivity.start(this)
                8 -> HistoryActivity.start(this)
                // The Tips row reopens the welcome view with an empty completion.
                9 -> {
                    WelcomeViewHolder(topLayer) {

                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a view or share intent that launched the activity; onNewIntent covers intents
        // delivered to an instance that already exists.
        receiveActionSend(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { receiveActionSend(it) }
    }

    override fun onResume() {
        super.onResume()
        isLiving = true
        refreshTitleBar()
    }

    override fun onPause() {
        super.onPause()
        isLiving = false
    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds from the first visible row with a large count, so the item counts reflect
        // changes made on other screens while this one was stopped.
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        adapter.notifyItemRangeChanged(firstVisibleItemPosition, 100000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs every cleanup function returned by callDelay in initOther.
        cleanCalls.forEach { it.invoke() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only answers the picker opened by row 2 through DocVideoManager.pick, and only on
        // RESULT_OK; cancelled picks do nothing.
        if (requestCode == DocVideoManager.REQUEST_CODE_VIDEO_PICK && resultCode == Activity.RESULT_OK) {
            DocVideoManager.result(this, data) { info ->
                if (info == null) {
                    // A pick that yields no VideoInfo shows a yellow warning instead of opening
                    // the player.
                    AlertManager.showWithIcon(topLayer, resString(R.string._Playback_failed), R.drawable.alert_warn, AlertManager.ColorType.Yellow) {
                    }
                    return@result
                }

                // Plays the picked file as a one-item list starting at index 0, tagged as a
                // Document source.
                PlayerContext.playFromType = PlayFromType.Document
                PlayerContext.playList = listOf(info)
                PlayerContext.playIndex = 0
                if (PlayerContext.playList.isNotEmpty()) {
                    PlayerActivity.start(this)
                }
            }
        }
    }

    fun receiveActionSend(intent: Intent) {
        val action = intent.action
        val type = intent.type

        // Requires a MIME type and the VIEW or SEND action; other intents, such as a plain
        // launcher start, leave the screen unchanged.
        if (type != null) {
            if (Intent.ACTION_VIEW == action || Intent.ACTION_SEND == action) {
                // 首先尝试从 data 中获取
                var uri = intent.data
                if (uri == null) {
                    // 如果 data 为空，尝试从 EXTRA_STREAM 中获取
                    uri = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_STREAM)
                    }
                    if (uri == null) {
                        DialogManager.show(topLayer, R.drawable.alert_warn, resString(R.string._Playback_failed), null, resString(R.string._OK), null)
                        return
                    }
                }

                PlayerContext.playFromType = PlayFromType.External
                // The player gets a one-entry list with empty fields and type URL; the content to
                // play travels as externalUri, with playFromType External.
                PlayerContext.playList = listOf(VideoInfo("",PlayVideoType.URL,"", "", "",0, 0, ""))
                PlayerContext.playIndex = 0
                PlayerContext.externalUri = uri
                if (PlayerContext.playList.isNotEmpty()) {
                    PlayerActivity.start(this)
                }
            }
        }
    }

    private fun showAlertIfNeed() {
        // Only the first true condition in the chain below acts per call, in the order privacy,
        // welcome, update, purchase, review.
        val needPrivacy = UserDefault.privacyVer < privacyVer
        val needWelcome = UserDefault.showHomeTips
        val needUpdate = needShowUpdate()
        // Example: with iapLaunchPopupLimit 5, a non-VIP user whose info has loaded sees the
        // purchase screen on launches 5, 10, 15 and so on.
        val needIAP = GlobalValues.userInfoIsLoaded
        && !UserManager.isVip
        && UserDefault.appLaunchCount > 0
        && UserDefault.appLaunchCount % GlobalValues.configData.iapLaunchPopupLimit == 0
        // Review asks only VIP users who finished more videos than gradeLimit and have not yet
        // reviewed.
        val needReview = UserManager.isVip && UserManager.getVideoFinishCount() > GlobalValues.configData.gradeLimit && !UserDefault.hasReviewed

        if (needPrivacy) {
            // Once the privacy alert completes, the accepted version is stored and the chain
            // re-runs, so the next pending prompt can appear in the same session.
            FirstAlertViewHolder(topLayer) {
                UserDefault.privacyVer = privacyVer
                showAlertIfNeed()
            }
        } else if (needWelcome) {
            WelcomeViewHolder(topLayer) {
            }
            // Cleared as soon as the view is shown, so the welcome appears once, however it is
            // dismissed.
            UserDefault.showHomeTips = false
        } else if (needUpdate) {
            DialogManager.show(topLayer,
                R.drawable.blank_update,
                "发现新版本",
                "新的版本已经上线, 请立即前往应用商店下载更新",
                "立即更新",
                "暂不更新", AlertManager.ColorType.Green, object : DialogManager.DialogCall {
                    override fun onConfirm() {
                        gotoStore(this@HomeActivity)
                    }
                    override fun onCancel() {
                        // Declining stores the channel's advertised version, so needShowUpdate
                        // returns false until the config advertises a different one.
                        ignoreVersion(getValueByName(GlobalValues.configData.versions, getChannel()) as String)
                    }
                })
        } else if (needIAP) {
            IAPActivity.start(this)
        } else if (needReview) {
            DialogManager.show(topLayer,
                R.drawable.alert_review,
                resString(R.string._Write_a_Review),
                resString(R.string.Thank_you_for_your_support_Your_feedback_will_help_us_improve_the_user_experience),
                resString(R.string.Review_ok),
                resString(R.string.Review_cancel), AlertManager.ColorType.Green, object : DialogManager.DialogCall {
                    override fun onConfirm() {
                        gotoStore(this@HomeActivity)
                        UserDefault.hasReviewed = true
                    }
                    // Closing also marks the review done, so the prompt does not return whichever
                    // way it ends.
                    override fun onClose() {
                        UserDefault.hasReviewed = true
                    }
                })
        }
    }
    private fun needShowUpdate(): Boolean {
        try {
            // Reads the version advertised for the install channel; a missing advertised or
            // installed version, an empty string, an ignored version or unloaded config all give
            // false.
            val newVer = getValueByName(GlobalValues.configData.versions, getChannel()) as String? ?: return false
            val currentVer = getVersion(this) ?: return false
            val ignoreVers = UserDefault.ignoreVersions.split(",").filter { it.isNotBlank() }.toMutableList()
            if (newVer.isEmpty() || currentVer.isEmpty()) return false
            if (ignoreVers.contains(newVer)) return false
            if (!GlobalValues.configIsLoaded) return false
            // A non-numeric segment throws here and the catch below turns it into false.
            val newParts = newVer.split(".").map { it.toInt() }
            val currentParts = currentVer.split(".").map { it.toInt() }
            val maxLength = maxOf(newParts.size, currentParts.size)
            // Segments compare numerically, with missing ones padded as 0. Example: "1.2.10"
            // against "1.2.9" first differ at index 2, 10 > 9 gives true; "1.2" against "1.2.0"
            // never differ, so the loop ends and false is returned.
            for (i in 0 until maxLength) {
                val new = if (i in newParts.indices) newParts[i] else 0
                val old = if (i in currentParts.indices) currentParts[i] else 0
                if (new != old) {
                    return new > old
                }
            }
        } catch (e: Exception) {

        }

        return false
    }
    private fun ignoreVersion(ver: String) {
        // Keeps the stored value a comma-separated list, the same format needShowUpdate splits;
        // blank segments are dropped when it is read back.
        val ignoreVers = UserDefault.ignoreVersions.split(",").filter { it.isNotBlank() }.toMutableList()
        ignoreVers.add(ver)
        val newIgnoreVers = ignoreVers.joinToString(",")
        UserDefault.ignoreVersions = newIgnoreVers
    }
}

/*
 * Builds a placeholder view for screens that have nothing to show. It inflates one shared layout
 * and fills its header, icon, title, optional subtitle and optional action button according to an
 * EmptyViewType. The caller passes the parent, the type, an optional header text and an optional
 * click callback. The view is added to the parent before it is returned, so callers must not add
 * it again. A single when block picks the content for each type, and the subtitle's alignment is
 * settled only after its first layout pass.
 */
package com.dordeza.rplayer.viewHolder

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.resString

object EmptyViewHolder {

    /**
     * Selects which icon, texts and button a placeholder shows. Several entries resolve to the
     * same title; Empty and EmptyVideo both use _Nothing_in_here_, for example. Only Album, File,
     * Lan, Web, EmptyLocal, Playlist and PlaylistItem set hasBtn.
     */
    enum class EmptyViewType {
        Album,      //相册
        File,       //本地
        Wifi,       //无wifi
        Lan,        //局域网
        Web,        //浏览器
        EmptyLocal, //无本地文件
        Empty,
        Favorite,       //收藏
        Playlist,
        PlaylistItem,
        EmptyVideo,
    }

    fun showWithType(
        parent: ViewGroup,
        type: EmptyViewType,
        headerLabel: String?,
        actionCall: (() -> Unit)? = null,
    ): View {
        // attachToRoot is false so the layout params are resolved against parent while the
        // explicit addView at the end does the attaching.
        val rootView = LayoutInflater.from(parent.context).inflate(
            R.layout.empty_view,
            parent,
            false
        )
        val headerView = rootView.findViewById<TextView>(R.id.headerView)
        val imageView = rootView.findViewById<ImageView>(R.id.imageView)
        val titleView = rootView.findViewById<TextView>(R.id.titleView)
        val subtitleView = rootView.findViewById<TextView>(R.id.subtitleView)
        val button = rootView.findViewById<Button>(R.id.button)

        // Defaults for the when block below. A subtitle left empty, or hasBtn left false, means
        // that part is hidden further down.
        var imageRes = -1
        var title = ""
        var subtitle = ""
        var btnText = ""
        var hasBtn = false
        when (type) {
            EmptyViewType.Album -> {
                imageRes = R.drawable.icon_album
                title = resString(R.string._Please_Allow_Photo_Access_)
                subtitle =
                    resString(R.string._rPlayer_needs_permission_to_access_your_Photos_library_)
                btnText = resString(R.string._Open_Settings)
                hasBtn = true
            }
            EmptyViewType.File -> {
                imageRes = R.drawable.icon_local
                title = resString(R.string._Please_Allow_Photo_Access_)
                subtitle =
                    resString(R.string._rPlayer_needs_permission_to_access_your_Photos_library_)
                btnText = resString(R.string._Open_Settings)
                hasBtn = true
            }
            EmptyViewType.Lan -> {
                imageRes = R.drawable.blank_server
                title = resString(R.string._Please_allow_access_to_LAN)
                subtitle =
                    resString(R.string._rPlayer_needs_permission_to_access_your_LAN_)
                btnText = resString(R.string._Open_Settings)
                hasBtn = true
            }
            // Wifi sets no button, so the button is hidden even if the caller passes actionCall.
            EmptyViewType.Wifi -> {
                imageRes = R.drawable.blank_wifi
                title = resString(R.string._Not_connected_to_WI_FI)
                subtitle = resString(R.string._Please_confirm_that_you_are_using_WI_FI_)
            }
            EmptyViewType.Web -> {
                imageRes = R.drawable.blank_web
                title = resString(R.string._Browse_video_sites)
                subtitle =
                    resString(R.string._Automatically_detect_the_video_in_the_webpage__and_then_use_rPlayer_to_play_it_)
                btnText = resString(R.string._View_Tutorial)
                hasBtn = true
            }
            // EmptyLocal sets no subtitle, so only the icon, title and (with a callback) the Add
            // video button remain.
            EmptyViewType.EmptyLocal -> {
                imageRes = R.drawable.blank_empty
                title = resString(R.string._No_local_video)
                btnText = resString(R.string._Add_video)
                hasBtn = true
            }
            EmptyViewType.Empty -> {
                imageRes = R.drawable.blank_glasses
                title = resString(R.string._Nothing_in_here_)
            }
            EmptyViewType.Favorite -> {
                imageRes = R.drawable.icon_favorite
                title = resString(R.string._How_to_favorite_videos_)
                subtitle = resString(R.string._You_can_favorite_videos_during_playback)
            }
            EmptyViewType.Playlist -> {
                imageRes = R.drawable.blank_playlist
                title = resString(R.string._Empty_PlayList)
                subtitle = resString(R.string._You_can_create_multiple_playlists)
                btnText = resString(R.string._Create_Now)
                hasBtn = true
            }
            EmptyViewType.PlaylistItem -> {
                imageRes = R.drawable.blank_playlist_add
                title = resString(R.string._Empty_Videos)
                subtitle = resString(R.string._Add_your_videos_to_this_list)
                btnText = resString(R.string._Add_Now)
                hasBtn = true
            }
            EmptyViewType.EmptyVideo -> {
                imageRes = R.drawable.blank_empty
                title = resString(R.string._Nothing_in_here_)
            }
        }

        //header
        headerView.text = headerLabel ?: ""

        //icon
        imageView.setImageResource(imageRes)

        //title
        titleView.text = title

        //subTitle
        if (subtitle.isNotEmpty()) {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
            //如果只有一行的时候，居中显示
            subtitleView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Runs once after the first layout, when lineCount reflects the real measured
                // width. The listener removes itself first so later layouts don't run it again. A
                // one-line subtitle is centred horizontally, and a wrapped one is aligned to the
                // start edge.
                override fun onGlobalLayout() {
                    subtitleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (subtitleView.lineCount <= 1) {
                        subtitleView.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    } else {
                        subtitleView.gravity = Gravity.TOP or Gravity.START
                    }
                }

            })
        } else {
            // With no subtitle the view is GONE, so it takes no space in the layout.
            subtitleView.visibility = View.GONE
        }

        //button
        if (hasBtn && actionCall != null) {
            // The button is wired only when the type wants one and a callback was supplied.
            // Playlist with a null actionCall still hides it.
            button.text = btnText
            button.setOnClickListener {
                actionCall()
            }
        } else {
            button.visibility = View.GONE
        }

        // Attaching happens here rather than in inflate, so the returned view is already a child
        // of parent.
        parent.addView(rootView)
        return rootView
    }
}

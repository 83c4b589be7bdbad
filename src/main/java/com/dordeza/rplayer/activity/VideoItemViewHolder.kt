/*
 * Shows a stack of video rows pinned to the bottom of the given parent, one row per VideoInfo. A
 * single vertical strip is built once and attached to the parent on the first add. Each add
 * inflates a row, fills it and appends it to the strip. A row's close button removes that row and
 * detaches the strip once it is empty, while clean empties and detaches the strip at once. Tapping
 * a row passes its VideoInfo to onClick.
 */
package com.dordeza.rplayer.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.utils.getVideoQualityString
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.timeFormatted

class VideoItemViewHolder(val parent: ViewGroup, val onClick: ((VideoInfo) -> Unit)) {
    /**
     * Lazy, so the same strip is reused after it has been detached, and add can attach it again.
     */
    private val linearLayout: LinearLayout by lazy {
        LinearLayout(parent.context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Keeps the strip at the bottom only when the parent is a RelativeLayout.
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            orientation = LinearLayout.VERTICAL
            setPadding(0, resValue(R.dimen.space_small).toInt(), 0, resValue(R.dimen.space_small).toInt())
            setBackgroundColor(resColor(R.color.dark_bg_1))
        }
    }

    fun add(videoInfo: VideoInfo) {
        // Attaches only while the strip is detached, because adding a view that already has a
        // parent throws.
        if(linearLayout.parent==null){
            parent.addView(linearLayout)
        }
        // The parent is passed only to resolve the row's layout params, and attachToRoot is false
        // because the row belongs in the strip.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.web_video_item_view, parent, false)
        val imageView=view.findViewById<ImageView>(R.id.imageView)
        val timeView=view.findViewById<TextView>(R.id.timeView)
        val titleView=view.findViewById<TextView>(R.id.titleView)
        val subtitleView=view.findViewById<TextView>(R.id.subtitleView)
        val closeBtn=view.findViewById<View>(R.id.closeBtn)

        imageView.setImageBitmap(ImageManager.getCacheBitmap(videoInfo.imagePath))
        timeView.text=videoInfo.duration.timeFormatted()
        titleView.text=videoInfo.name
        subtitleView.text=getVideoQualityString(videoInfo.videoWidth,videoInfo.videoHeight)
        closeBtn.setOnClickListener {
            view.removeSelf()
            // This runs after the row is removed, so closing the last row leaves a count of 0 and
            // detaches the strip.
            if(linearLayout.childCount<=0){
                linearLayout.removeSelf()
            }
            linearLayout.requestLayout()
        }
        view.setOnClickListener {
            onClick(videoInfo)
        }
        linearLayout.addView(view)
        linearLayout.requestLayout()
    }
    /**
     * Drops every row and detaches the strip, and a later add rebuilds from an empty strip.
     */
    fun clean(){
        linearLayout.removeAllViews()
        linearLayout.removeSelf()
    }



}

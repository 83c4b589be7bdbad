package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.ViewGroup
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf

/**
 * A loading overlay over parent; the returned function removes it.
 */
object LoadingViewHolder {
    fun show(parent: ViewGroup): () -> Unit {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.loading_view, parent, false)
        parent.addView(rootView)
        return { rootView.removeSelf() }
    }
}

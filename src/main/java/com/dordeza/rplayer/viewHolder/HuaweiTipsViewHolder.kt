package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.ViewGroup
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf

/**
 * Tells why storage access is asked while the permission request is pending; the returned function
 * removes it.
 */
object HuaweiTipsViewHolder {
    fun show(parent: ViewGroup): () -> Unit {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.tips_huawei_permission, parent, false)
        parent.addView(rootView)
        return { rootView.removeSelf() }
    }
}

/*
 * Displays a dismissible tips overlay over parent. It inflates the layout, swaps in the Chinese
 * tips image when isSimpleChinese() is true, and adds itself to parent. It then fades in and
 * scales up from 0.95. The close button runs the reverse animation and removes the view in the
 * tween's end callback. Nothing is kept after init, so the overlay is controlled only through its
 * own close button.
 */
package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.isSimpleChinese
import com.dordeza.rplayer.utils.removeSelf

class GamePadHolder(parent: ViewGroup) {
    init {
        val rootView = LayoutInflater.from(parent.context).inflate(
            R.layout.game_pad_view,
            parent,
            false
        )
        if (isSimpleChinese()) {
            rootView.findViewById<ImageView>(R.id.imageView)
                .setImageResource(R.drawable.game_tips_android_cn_v)
        }

        rootView.findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            val tween1 = Tween(rootView)
            tween1.addProperty(Tween.PropertyType.Alpha, 1, 0)
            tween1.addProperty(Tween.PropertyType.ScaleX, 1, 0.95)
            tween1.addProperty(Tween.PropertyType.ScaleY, 1, 0.95)
            tween1.start()
            tween1.setOnEnd {
                rootView.removeSelf()
            }
        }
        parent.addView(rootView)

        // The entrance tween starts after addView, so the view is attached when it animates from
        // transparent and slightly shrunk to full size.
        val tween = Tween(rootView)
        tween.addProperty(Tween.PropertyType.Alpha, 0, 1)
        tween.addProperty(Tween.PropertyType.ScaleX, 0.95, 1)
        tween.addProperty(Tween.PropertyType.ScaleY, 0.95, 1)
        tween.start()

    }
}

/*
 * Builds the welcome overlay at construction and adds it to parent once it is wired up. A single
 * close lambda is shared by the top close button and the last page's confirm button, so both
 * remove the overlay before calling onClose. The ViewPager adapter inflates a page when the pager
 * asks for it and removes it when the pager lets it go.
 */
package com.dordeza.rplayer.viewHolder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dordeza.rplayer.R
import com.dordeza.rplayer.utils.removeSelf

/**
 * The welcome tips: pages of pictures to swipe, the last one with a button. Closing removes the
 * overlay and then calls onClose.
 */
class WelcomeViewHolder(parent: ViewGroup, onClose: () -> Unit) {
    /**
     * The list order is the page order, and its last entry is shown with the welcome_page_4
     * layout.
     */
    private val images = listOf(R.drawable.welcome_android_1, R.drawable.welcome_android_2, R.drawable.welcome_android_3, R.drawable.welcome_android_4)

    init {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.welcome_view, parent, false)
        // The overlay is removed first, so onClose runs with it already gone.
        val close = {
            rootView.removeSelf()
            onClose()
        }
        rootView.findViewById<View>(R.id.closeBtn).setOnClickListener { close() }
        rootView.findViewById<ViewPager>(R.id.viewPager).adapter = object : PagerAdapter() {
            override fun getCount(): Int = images.size

            // The page view itself serves as the adapter's key object, so identity comparison is
            // enough.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // With four images, only position 3 is last.
                val last = position == images.size - 1
                // Pages are inflated unattached and then added by hand, since the adapter must put
                // the page into the container itself.
                val page = inflater.inflate(if (last) R.layout.welcome_page_4 else R.layout.welcome_view_item, container, false)
                page.findViewById<ImageView>(R.id.imageView).setImageResource(images[position])
                if (last) page.findViewById<View>(R.id.confirmBtn).setOnClickListener { close() }
                container.addView(page)
                return page
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Removes exactly the view that instantiateItem returned for this position.
                container.removeView(obj as View)
            }
        }
        parent.addView(rootView)
    }
}

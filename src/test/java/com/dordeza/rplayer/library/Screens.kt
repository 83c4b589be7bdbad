package com.dordeza.rplayer.library

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.Calendar

/** Steps the library screen tests share: start from Home, follow started intents, read and tap list rows. */
object Screens {
    val clip = File("src/test/resources/media/clip.mp4")

    /** Copies the test clip to f, dated noon of the given day of March 2024. */
    fun video(f: File, day: Int = 5): File {
        f.parentFile!!.mkdirs()
        clip.copyTo(f, true)
        f.setLastModified(Calendar.getInstance().apply { set(2024, 2, day, 12, 0, 0) }.timeInMillis)
        return f
    }

    /** Home as the launcher starts it, with its row (0 = Album) tapped; returns the screen that tap started. */
    fun fromHome(row: Int): Activity = next(homeTapped(row))

    fun homeTapped(row: Int): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { click(it, row + 1) }

    /** The activity that `from` last asked Android to start, built and shown. */
    @Suppress("UNCHECKED_CAST")
    fun started(from: Activity): ActivityController<Activity> {
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    fun next(from: Activity): Activity = started(from).get()

    /** The screen's list, laid out on a tall screen so every row is bound. */
    fun list(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.recyclerView).apply {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
    }

    /** The visible texts of each row, in adapter order. */
    fun rows(a: Activity): List<String> {
        val l = list(a)
        return (0 until l.adapter!!.itemCount).map { texts(l.findViewHolderForAdapterPosition(it)!!.itemView).joinToString(" | ") }
    }

    fun click(a: Activity, position: Int) {
        list(a).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps the first row whose texts contain text. */
    fun click(a: Activity, text: String) = click(a, rows(a).indexOfFirst { it.contains(text) })

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The path bar's crumbs (the bar sits under the nav bar). */
    fun crumbs(a: Activity): ViewGroup =
        ((a.findViewById<View>(R.id.contentView).parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup

    /** Lets overlay animations (300 ms) end and their callbacks run. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

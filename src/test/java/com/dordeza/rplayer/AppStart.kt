/*
 * Runs the app's start in Robolectric and prints what appears, with no assertions. Before the
 * class, StandIn starts its server and sets the host properties. The test then starts the launcher
 * activity named in the manifest and waits on the main looper until the config is loaded. It
 * prints the config and VIP state, lays out the home list and prints the texts of each row, then
 * moves the clock on and prints the texts in the top layer.
 */
package com.dordeza.rplayer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.dordeza.rplayer.activity.base.BaseActivity
import java.time.Duration

/**
 * The start command (README): the stand-in server runs, Android's part is played by Robolectric: the
 * launcher activity the manifest names is started as Android would, and the home screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        /**
         * Runs before Robolectric creates the application, so the host properties are set before
         * the app reads them.
         */
        @BeforeClass @JvmStatic
        fun server() {
            println("stand-in server: " + StandIn.start())
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Throws here if the manifest names no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Runs the main looper so background config loading can post back; it fails after five
        // seconds.
        StandIn.idleUntil { GlobalValues.configIsLoaded }
        println("${home.javaClass.simpleName}, config loaded: ${GlobalValues.configIsLoaded}, VIP: ${com.dordeza.rplayer.manager.UserManager.isVip}")
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView makes no child rows until it is measured and laid out; 1080 by 4000 px
        // leaves room for many rows.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        for (i in 0 until list.childCount) println("  " + texts(list.getChildAt(i)).joinToString(" | "))
        // Moves the main clock 600 ms so tasks posted with a delay within that time run before
        // topLayer is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        println("start-up prompt: " + texts((home as BaseActivity).topLayer).joinToString(" | "))
    }

    /**
     * Collects the non-empty TextView texts depth-first, in child order.
     */
    private fun texts(v: View): List<String> = when {
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

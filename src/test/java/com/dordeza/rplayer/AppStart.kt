package com.dordeza.rplayer

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        for (i in 0 until list.childCount) {
            val v = list.getChildAt(i)
            val texts = mutableListOf<String>()
            fun walk(x: android.view.View) { if (x is TextView && x.text.isNotEmpty()) texts.add(x.text.toString()); if (x is android.view.ViewGroup) for (j in 0 until x.childCount) walk(x.getChildAt(j)) }
            walk(v)
            println(texts.joinToString(" / "))
        }
    }
}

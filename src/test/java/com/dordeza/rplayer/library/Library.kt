package com.dordeza.rplayer.library

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.HomeActivity
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistManager
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.manager.WebHistoryManager
import com.dordeza.rplayer.utils.fileToVideoInfo
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** Shared steps of the library screen tests: Home's rows, list rows, the stores, served media. */
object Library {
    val clip: ByteArray = javaClass.getResourceAsStream("/media/clip.mp4")!!.readBytes()

    /** A local HTTP server for the tests: /clip.mp4 and any *.mp4 is the test clip, else 404. */
    val server: String by lazy {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".mp4")) clip else null
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        http.start()
        "http://127.0.0.1:${http.address.port}"
    }

    /** The manager objects outlive a test in this JVM: empty what an earlier test left in them. */
    fun clearStores() {
        VideoInfoManager.clearAll()
        PlaylistManager.clearAll()
        FavoriteManager.clearAll()
        HistoryManager.clearAll()
        WebHistoryManager.clearAll()
        PlayerContext.playList = emptyList()
    }

    /** Starts Home as the launcher does and taps its row [index]; returns the screen the tap starts. */
    fun fromHome(index: Int): ActivityController<Activity> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tap(home.findViewById(R.id.recyclerView), 1 + index)
        return next(home)
    }

    /** Builds and starts the activity [from] started last, with the Intent it started it with. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): ActivityController<Activity> {
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Lays the list out and gives the texts of its rows, one string per row. */
    fun rows(list: RecyclerView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    fun tap(list: RecyclerView, position: Int) {
        rows(list)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Texts on the whole screen, overlays included. */
    fun screen(a: Activity): List<String> = texts(a.window.decorView)

    /** Clicks [id] in the overlay or screen and lets its closing animation end. */
    fun click(a: Activity, id: Int) {
        a.window.decorView.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The player was started, on the given list. */
    fun assertPlayerStarted(from: Activity) {
        assertEquals(PlayerActivity::class.java.name, shadowOf(from).nextStartedActivity.component!!.className)
    }

    fun file(dir: File, name: String): File = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(clip) }

    /** A video whose info a list screen has read and stored, as the player finds it. */
    fun saved(name: String, type: PlayVideoType): VideoInfo =
        fileToVideoInfo(file(RuntimeEnvironment.getApplication().filesDir, name), type).apply {
            duration = 4000; videoWidth = 64; videoHeight = 48; save()
        }

    /** Taps the row whose texts begin with [text]. */
    fun tap(list: RecyclerView, text: String) {
        rows(list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).firstOrNull() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the input dialog and confirms it. */
    fun enter(a: Activity, text: String) {
        a.window.decorView.findViewById<EditText>(R.id.inputView).setText(text)
        click(a, R.id.confirmBtn)
    }
}

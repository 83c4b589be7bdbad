package com.dordeza.rplayer.library

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.dordeza.rplayer.R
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /** Rows of the screen's list once posted work has run (texts per row, joined by " | "). */
    fun rows(a: Activity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return Screens.rows(a)
    }

    /** Taps the row at [position], or the first row whose texts contain [text], and runs what it posts. */
    fun tap(a: Activity, position: Int) {
        rows(a)
        Screens.click(a, position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(a: Activity, text: String) = tap(a, rows(a).indexOfFirst { text in it })

    /** Texts on the whole screen, overlays included. */
    fun screen(a: Activity): List<String> = Screens.texts(a.window.decorView)

    /** Clicks [id] in the overlay or screen and lets its closing animation end. */
    fun click(a: Activity, id: Int) {
        a.window.decorView.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The screen started the player. */
    fun assertPlayerStarted(from: Activity) {
        assertEquals(PlayerActivity::class.java.name, shadowOf(from).nextStartedActivity.component!!.className)
    }

    fun file(dir: File, name: String): File = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(clip) }

    /** A video whose info a list screen has read and stored, as the player finds it. */
    fun saved(name: String, type: PlayVideoType): VideoInfo =
        fileToVideoInfo(file(RuntimeEnvironment.getApplication().filesDir, name), type).apply {
            duration = 4000; videoWidth = 64; videoHeight = 48; save()
        }

    /** Types [text] into the input dialog and confirms it. */
    fun enter(a: Activity, text: String) {
        a.window.decorView.findViewById<EditText>(R.id.inputView).setText(text)
        click(a, R.id.confirmBtn)
    }
}

package com.dordeza.rplayer.player

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.fileToVideoInfo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.charset.Charset
import java.time.Duration
import kotlin.io.path.createTempDirectory

/** Opens the player on the test clip as a list screen does, and plays the host's part in it. */
object PlayerHost {
    lateinit var controller: ActivityController<PlayerActivity>

    fun open(): PlayerActivity {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "videos/clip.mp4")
        file.parentFile!!.mkdirs()
        javaClass.getResourceAsStream("/media/clip.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val info = fileToVideoInfo(file, PlayVideoType.Local)
        VideoInfoManager.saveInfo(info)
        PlayerContext.playList = listOf(info)
        PlayerContext.playIndex = 0
        PlayerContext.playFromType = PlayFromType.Local
        // Settings, Hardware Decoder off: the software engine (the ijkplayer stand-in) plays.
        UserDefault.hardware = false
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerActivity.start(list)
        controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val player = controller.get()
        // Robolectric gives a TextureView no surface: hand the engine's view one, as the window would.
        val view = player.findViewById<ViewGroup>(R.id.videoView).getChildAt(0) as TextureView
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        StandIn.idleUntil { player.playerHolder.isPlaying() }
        return player
    }

    /** Ends the player, so its progress timer stops writing into the next test's videos. */
    fun close() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /** A value the engine was last given (the ijkplayer stand-in keeps them in fields). */
    fun engine(player: PlayerActivity, name: String): Any? {
        val ijk = field(player.playerHolder, "mPlayer")!!
        return field(ijk, name)
    }

    fun field(obj: Any, name: String): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(obj) }
            c = c.superclass
        }
        error("no field $name")
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The play-mode menu's row with this title. */
    fun menuRow(player: PlayerActivity, title: String): View {
        val list = player.findViewById<ViewGroup>(R.id.playModeMenu_recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.playModeMenu_menuView_child_item_textView)?.text == title
        }
    }
}

/** A finger tapped on the seek bar at the given fraction of its width (0 = start, 1 = end). */
fun SeekBar.tapAt(fraction: Float) {
    val t = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, width * fraction, height / 2f, 0))
    }
}

/** Stand-in for the document provider behind the system picker: serves the test's files by name. */
class PickedDocuments : ContentProvider() {
    companion object {
        val dir: File = createTempDirectory("picked").toFile()

        /** What the picker returns when the user picks a file with this name and text. */
        fun pick(name: String, text: String, charset: Charset = Charsets.UTF_8): Intent {
            File(dir, name).writeText(text, charset)
            Robolectric.setupContentProvider(PickedDocuments::class.java, "picked")
            return Intent().setData(Uri.parse("content://picked/$name"))
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/*
 * Covers the Files app path. Home tile 3 starts a document picker, the test answers it with a
 * document served by ClipDocuments, and the screen reads that document, keeps access to it, stores
 * its info and starts the player. ClipDocuments answers every query with one row and every open
 * with the test clip, whatever the URI. stored reaches VideoInfoManager's lazily created database
 * through its Kotlin delegate field by reflection and returns all rows.
 */
package com.dordeza.rplayer.library

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.HomeActivity
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.db.VideoInfoDB
import com.dordeza.rplayer.library.Screens.click
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The picker's side: a documents provider that holds the test clip as one document. */
class ClipDocuments : ContentProvider() {
    override fun onCreate() = true
    /**
     * Metadata of the single document, keyed by column. The last-modified value comes back as the
     * video's date.
     */
    private val columns = mapOf(Document.COLUMN_DISPLAY_NAME to "holiday.mp4", Document.COLUMN_LAST_MODIFIED to 1700000000000L, Document.COLUMN_MIME_TYPE to "video/mp4")
    /**
     * Builds one row in the order of the requested projection, with null for a column not in the
     * map. A null projection fails on the !!.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(projection!!.map { columns[it] }) }
    /**
     * Opens the clip read-only for any URI and mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(Screens.clip.absoluteFile, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FilesAppTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    @Test
    fun pickedDocumentIsReadKeptAndPlayed() {
        // Registers the provider under the authority used in doc, so resolver calls on doc reach
        // ClipDocuments.
        Robolectric.setupContentProvider(ClipDocuments::class.java, "test.documents")
        val doc = Uri.parse("content://test.documents/document/holiday")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        click(home, 3)
        // The picker is started for a result, and its intent must open a document of any video
        // type.
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertEquals("video/*", pick.intent.type)

        // Hands doc back as the picked document.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        StandIn.idleUntil { PlayerContext.playFromType == PlayFromType.Document && PlayerContext.playList.firstOrNull()?.url == doc.toString() }
        val info = PlayerContext.playList.single()
        // Name and date come from the provider columns. The 4000 ms duration and the 64×48 size
        // are read from the clip itself.
        assertEquals(listOf("holiday.mp4", PlayVideoType.Document, 1700000000000L, 4000L, 64, 48), listOf(info.name, info.type, info.date, info.duration, info.videoWidth, info.videoHeight))
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // A persisted permission is held on doc.
        assertEquals(listOf(doc), home.contentResolver.persistedUriPermissions.map { it.uri })
        // A stored row contains the video's vid in double quotes.
        assertTrue(stored().any { it.contains("\"${info.vid}\"") })
    }

    /** The rows of the database VideoInfoManager writes. */
    private fun stored(): List<String> =
        (VideoInfoManager::class.java.getDeclaredField("db\$delegate").apply { isAccessible = true }.get(VideoInfoManager) as Lazy<*>).value.let { (it as VideoInfoDB).getAll() }
}

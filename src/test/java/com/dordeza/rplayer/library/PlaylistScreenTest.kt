/*
 * Drives the playlist screens reached from Home row 6 with real taps under Robolectric, then
 * checks both the rows on screen and what PlaylistManager.db holds. StandIn.start() runs once for
 * the class, and Library.clearStores() runs before each test. names and stored are the two
 * read-backs: names gives the row titles on screen, and stored decodes the persisted JSON into
 * PlaylistData the way the manager reads it back. addFrom and drag act as a user would. addFrom
 * walks the Add flow through one source screen and back, and drag feeds ItemTouchHelper a long
 * press, four moves and a release.
 */
package com.dordeza.rplayer.library

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.PlaylistData
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.PlaylistContext
import com.dordeza.rplayer.manager.PlaylistManager
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.GsonTools
import com.dordeza.rplayer.utils.resString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Home's Playlist row: playlists are made, renamed and deleted; videos are added from the library, reordered, removed, played. */
@RunWith(RobolectricTestRunner::class)
class PlaylistScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    /**
     * Each test starts from the same cleared stores, so playlists, favorites and history made by
     * one test never reach the next.
     */
    @Before
    fun clear() = Library.clearStores()

    /**
     * Row 0 is dropped because it is not a playlist entry: an empty store gives no names. Each
     * remaining row keeps only its text before the first " | ", so a row "x | y" gives "x".
     */
    private fun names(a: Activity) = Library.rows(a).drop(1).map { it.substringBefore(" | ") }

    /** What the store holds, read back as the manager reads it on the next start. */
    private fun stored() = PlaylistManager.db.getAll().map { GsonTools.gson.fromJson(it, PlaylistData::class.java) }

    @Test
    fun playlistIsCreatedRenamedAndDeleted() {
        // While no playlist exists the screen shows the empty-state text, and R.id.button opens
        // the name prompt.
        var playlists = Screens.fromHome(6)
        assertTrue(resString(R.string._Empty_PlayList) in Library.screen(playlists))
        playlists.findViewById<View>(R.id.button).performClick()
        // The name is entered with spaces around it and comes back trimmed, as the next assertion
        // shows.
        Library.enter(playlists, " Trips ")
        assertEquals(listOf("Trips"), names(playlists))

        // After nav_btn1, tapping row 1 offers renameBtn and deleteBtn instead of opening the
        // playlist; the last test clicks nav_btn1 again to leave that mode.
        playlists.findViewById<View>(R.id.nav_btn1).performClick()
        Library.tap(playlists, 1)
        Library.click(playlists, R.id.renameBtn)
        Library.enter(playlists, "Holidays")
        assertEquals(listOf("Holidays"), names(playlists))
        // Finishing and reopening the screen shows that the rename is read back from storage and
        // not only held in the open screen's adapter.
        playlists.finish()
        playlists = Screens.fromHome(6)
        assertEquals(listOf("Holidays"), names(playlists))
        assertEquals(listOf("Holidays"), stored().map { it.name })

        playlists.findViewById<View>(R.id.nav_btn1).performClick()
        Library.tap(playlists, 1)
        Library.click(playlists, R.id.deleteBtn)
        // Delete asks first; only after confirmBtn are both the rows and the stored list empty.
        Library.click(playlists, R.id.confirmBtn)
        assertTrue(names(playlists).isEmpty() && stored().isEmpty())
    }

    @Test
    fun emptyOrTakenNameIsRefused() {
        val playlists = Screens.fromHome(6)
        // nav_btn2 opens the same name prompt as the empty state's button, once for each name.
        for (name in listOf("Trips", "Walks")) {
            playlists.findViewById<View>(R.id.nav_btn2).performClick()
            Library.enter(playlists, name)
        }
        playlists.findViewById<View>(R.id.nav_btn2).performClick()
        // A blank name is refused with the "can not be empty" text and the prompt stays open, so
        // the next enter goes into the same prompt.
        Library.enter(playlists, "  ")
        assertTrue(resString(R.string._Can_not_be_empty) in Library.screen(playlists))
        // "Trips" is already taken, so it is refused too; cancelBtn then closes the prompt without
        // adding anything.
        Library.enter(playlists, "Trips")
        assertTrue(resString(R.string._The_name_already_exists) in Library.screen(playlists))
        Library.click(playlists, R.id.cancelBtn)

        playlists.findViewById<View>(R.id.nav_btn1).performClick()
        // Row 2 is "Walks"; renaming it to the taken "Trips" is refused the same way as creating
        // it.
        Library.tap(playlists, 2)
        Library.click(playlists, R.id.renameBtn)
        Library.enter(playlists, "Trips")
        assertTrue(resString(R.string._The_name_already_exists) in Library.screen(playlists))
        Library.click(playlists, R.id.cancelBtn)
        // Neither the refused create nor the refused rename changed storage.
        assertEquals(listOf("Trips", "Walks"), stored().map { it.name })
    }

    /** From the playlist's screen: Add, the source row, then the video's row in that source (playlist mode). */
    private fun addFrom(items: Activity, source: Int, title: String) {
        // nav_btn2 on the playlist's own screen starts the source list; source 0 sits at row 1, so
        // source 4 is row 5.
        items.findViewById<View>(R.id.nav_btn2).performClick()
        val category = Screens.next(items)
        Library.tap(category, 1 + source)
        val screen = Screens.next(category)
        // Source rows fill in once the videos have been read, so the tap waits until the title's
        // row shows the clip's "00:04" duration.
        StandIn.idleUntil { Library.rows(screen).any { it.startsWith("$title | 00:04") } }
        Library.tap(screen, title)
        // Both screens opened here are finished, so each call begins again from the playlist's
        // screen.
        screen.finish()
        category.finish()
    }

    @Test
    fun videosAreAddedFromEverySource() {
        val app = RuntimeEnvironment.getApplication()
        // Reading DCIM and external storage needs READ_MEDIA_VIDEO. The next five lines put one
        // video in each source, in the order the source rows list them: album, storage root, the
        // app's videos folder, a favorite and a history entry.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        Library.file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "album.mp4")
        Library.file(Environment.getExternalStorageDirectory(), "storage.mp4")
        Library.file(File(app.filesDir, "videos"), "local.mp4")
        FavoriteManager.add(Library.saved("liked.mp4", PlayVideoType.URL).vid)
        HistoryManager.add(Library.saved("seen.mp4", PlayVideoType.Web).vid)

        val playlists = Screens.fromHome(6)
        playlists.findViewById<View>(R.id.nav_btn2).performClick()
        Library.enter(playlists, "Mix")
        Library.tap(playlists, 1)
        // The playlist's screen is started through a controller so that it can be stopped while
        // the five Add flows run and restarted after them; on return it must list all five in the
        // order they were added.
        val controller: ActivityController<Activity> = Screens.started(playlists)
        val items = controller.get()
        controller.pause().stop()
        listOf("album", "storage", "local", "liked", "seen").forEachIndexed { source, title -> addFrom(items, source, title) }
        controller.restart()
        assertEquals(listOf("album", "storage", "local", "liked", "seen"), names(items))
        // All five items land in the single stored playlist.
        assertEquals(5, stored().single().items.size)
    }

    /** A long press on row [from], then a drag over row [to] and a release, as ItemTouchHelper reads them. */
    private fun drag(a: Activity, from: Int, to: Int) {
        Library.rows(a)
        val list = Screens.list(a)
        // Screens.list lays the list out 8000 px tall, so both rows have view holders.
        val start = list.findViewHolderForAdapterPosition(from)!!.itemView
        val end = list.findViewHolderForAdapterPosition(to)!!.itemView
        val down = SystemClock.uptimeMillis()
        val x = start.width / 2f
        val y0 = (start.top + start.bottom) / 2f
        // The release point lies 2 px past the target row's far edge, measured from the start
        // row's centre. With 100 px rows, dragging 1 to 2 gives y0 = 150 and y1 = 150 + (300 -
        // 200) + 2 = 252. Dragging 1 to 0 gives y1 = 150 + (0 - 100) - 2 = 48.
        val y1 = y0 + if (to > from) end.bottom - start.bottom + 2 else end.top - start.top - 2
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0))
        // Holding still past the long-press timeout lets ItemTouchHelper start the drag before the
        // first move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        // no idling while the finger is down: past the list's top edge ItemTouchHelper scrolls on every frame
        for (i in 1..4) list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0))
        // One second of main-looper time lets the drop finish before the rows are read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun itemsAreReorderedRemovedAndPlayed() {
        // The playlist and its three items are put in through the managers instead of the Add
        // flow; the screen then opens row 1, the only playlist.
        PlaylistManager.add("Mix")
        PlaylistContext.data = PlaylistManager.list.single()
        listOf("a.mp4", "b.mp4", "c.mp4").forEach { PlaylistContext.add(Library.saved(it, PlayVideoType.Local).vid) }
        val playlists = Screens.fromHome(6)
        Library.tap(playlists, 1)
        val items = Screens.next(playlists)
        assertEquals(listOf("a", "b", "c"), names(items))

        // Adapter positions run one ahead of names: position 1 is "a" and 2 is "b", so dragging 1
        // past 2 gives b, a, c.
        drag(items, 1, 2)
        assertEquals(listOf("b", "a", "c"), names(items))
        // Position 0 is the row that names drops; dragging "b" onto it leaves the order unchanged.
        drag(items, 1, 0)
        assertEquals(listOf("b", "a", "c"), names(items))
        // The stored item ids, looked up through VideoInfoManager, follow the new order.
        assertEquals(listOf("b", "a", "c"), stored().single().items.map { VideoInfoManager.getInfo(it)!!.name.removeSuffix(".mp4") })

        items.findViewById<View>(R.id.nav_btn1).performClick()
        // In nav_btn1's mode row 2 is now "a", so deleting it leaves b and c.
        Library.tap(items, 2)
        Library.click(items, R.id.deleteBtn)
        Library.click(items, R.id.confirmBtn)
        assertEquals(listOf("b", "c"), names(items))
        assertEquals(2, stored().single().items.size)
        items.findViewById<View>(R.id.nav_btn1).performClick()

        // Out of that mode, tapping row 2 plays "c": the player gets the whole playlist b, c with
        // index 1 and PlayFromType.Playlist.
        Library.tap(items, 2)
        Library.assertPlayerStarted(items)
        assertEquals(listOf("b.mp4", "c.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(1, PlayerContext.playIndex)
        assertEquals(PlayFromType.Playlist, PlayerContext.playFromType)
    }
}

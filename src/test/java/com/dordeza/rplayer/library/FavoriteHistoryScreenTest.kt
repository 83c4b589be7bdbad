/*
 * Fills the Favorite and History stores as the player would, opens them from Home tiles 7 and 8,
 * and checks grouping, order, deletion and playing. Each test starts from emptied stores. titles
 * reads the first text of each row. delete goes through edit mode, selection and confirmation, and
 * returns the texts on screen before confirming. After a delete the screen is finished and opened
 * again, so the list read is what the store now holds.
 */
package com.dordeza.rplayer.library

import android.app.Activity
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.utils.getDateString
import com.dordeza.rplayer.utils.resString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's Favorite and History rows: what the player stored, grouped; delete; play. */
@RunWith(RobolectricTestRunner::class)
class FavoriteHistoryScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    @Before
    fun clear() = Library.clearStores()

    /**
     * Library.rows runs posted work first, so a view holder exists for every row index.
     */
    private fun titles(a: Activity) = Library.rows(a).let { rows -> Screens.list(a).let { rv -> rows.indices.map { Screens.texts(rv.findViewHolderForAdapterPosition(it)!!.itemView).first() } } }

    /** Stores videos one after another, as the player does while they are played: [add] per video. */
    private fun played(add: (String) -> Unit, vararg videos: Pair<String, PlayVideoType>) =
        videos.forEach { (name, type) -> add(Library.saved(name, type).vid); Thread.sleep(5) }

    /** Edit mode, select the row titled [title], delete and confirm; the dialog's title is given back. */
    private fun delete(a: Activity, title: String): List<String> {
        a.findViewById<View>(R.id.nav_btn1).performClick()
        Library.tap(a, title)
        Library.click(a, R.id.deleteBtn)
        // Read before confirming, since confirming closes the dialog.
        val dialog = Library.screen(a)
        Library.click(a, R.id.confirmBtn)
        return dialog
    }

    @Test
    fun favoritesAreGroupedByKindDeletedAndPlayed() {
        // Groups come in a fixed kind order (Album, Local, Files app) whatever the add order, and
        // newest first inside a group, so a2 comes before a1. The 5 ms sleeps in played keep the
        // add times apart.
        played(FavoriteManager::add, "a1.mp4" to PlayVideoType.Album, "doc.mp4" to PlayVideoType.Document,
            "mine.mp4" to PlayVideoType.Local, "a2.mp4" to PlayVideoType.Album)
        var favorites = Screens.fromHome(7)
        assertEquals(listOf("Favorite", "Album", "a2", "a1", "Local", "mine", "Files app", "doc"), titles(favorites))

        assertTrue(resString(R.string._Delete_favorite) in delete(favorites, "a1"))
        favorites.finish()
        favorites = Screens.fromHome(7)
        assertEquals(listOf("Favorite", "Album", "a2", "Local", "mine", "Files app", "doc"), titles(favorites))

        Library.tap(favorites, "mine")
        Library.assertPlayerStarted(favorites)
        // Tapping mine plays every favorite in screen order across groups, with mine at index 1.
        assertEquals(listOf("a2.mp4", "mine.mp4", "doc.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(1, PlayerContext.playIndex)
        assertEquals(PlayFromType.Favorite, PlayerContext.playFromType)
    }

    @Test
    fun historyIsGroupedByDayDeletedAndPlayed() {
        // Album, URL and Web videos played today share one day header with their count, and rows
        // are newest first.
        played(HistoryManager::add, "first.mp4" to PlayVideoType.Album, "link.mp4" to PlayVideoType.URL, "last.mp4" to PlayVideoType.Web)
        var history = Screens.fromHome(8)
        val today = getDateString(System.currentTimeMillis())
        assertEquals(listOf("History", "$today  |  3 ${resString(R.string._items)}", "last", "link", "first"), titles(history))

        assertTrue(resString(R.string._Delete_history) in delete(history, "link"))
        history.finish()
        history = Screens.fromHome(8)
        assertEquals(listOf("History", "$today  |  2 ${resString(R.string._items)}", "last", "first"), titles(history))

        Library.tap(history, "first")
        Library.assertPlayerStarted(history)
        // After link is deleted, the play list holds the two left, and first is at index 1.
        assertEquals(listOf("last.mp4", "first.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(1, PlayerContext.playIndex)
        assertEquals(PlayFromType.History, PlayerContext.playFromType)
    }
}

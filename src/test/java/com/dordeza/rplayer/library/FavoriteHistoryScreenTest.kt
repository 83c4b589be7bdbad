package com.dordeza.rplayer.library

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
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

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun titles(a: Activity) = list(a).let { rv -> Library.rows(rv); (0 until rv.childCount).map { Library.texts(rv.getChildAt(it)).first() } }

    /** Stores videos one after another, as the player does while they are played: [add] per video. */
    private fun played(add: (String) -> Unit, vararg videos: Pair<String, PlayVideoType>) =
        videos.forEach { (name, type) -> add(Library.saved(name, type).vid); Thread.sleep(5) }

    /** Edit mode, select the row titled [title], delete and confirm; the dialog's title is given back. */
    private fun delete(a: Activity, title: String): List<String> {
        a.findViewById<View>(R.id.nav_btn1).performClick()
        Library.tap(list(a), title)
        Library.click(a, R.id.deleteBtn)
        val dialog = Library.screen(a)
        Library.click(a, R.id.confirmBtn)
        return dialog
    }

    @Test
    fun favoritesAreGroupedByKindDeletedAndPlayed() {
        played(FavoriteManager::add, "a1.mp4" to PlayVideoType.Album, "doc.mp4" to PlayVideoType.Document,
            "mine.mp4" to PlayVideoType.Local, "a2.mp4" to PlayVideoType.Album)
        var favorites = Library.fromHome(7).get()
        assertEquals(listOf("Favorite", "Album", "a2", "a1", "Local", "mine", "Files app", "doc"), titles(favorites))

        assertTrue(resString(R.string._Delete_favorite) in delete(favorites, "a1"))
        favorites.finish()
        favorites = Library.fromHome(7).get()
        assertEquals(listOf("Favorite", "Album", "a2", "Local", "mine", "Files app", "doc"), titles(favorites))

        Library.tap(list(favorites), "mine")
        Library.assertPlayerStarted(favorites)
        assertEquals(listOf("a2.mp4", "mine.mp4", "doc.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(1, PlayerContext.playIndex)
        assertEquals(PlayFromType.Favorite, PlayerContext.playFromType)
    }

    @Test
    fun historyIsGroupedByDayDeletedAndPlayed() {
        played(HistoryManager::add, "first.mp4" to PlayVideoType.Album, "link.mp4" to PlayVideoType.URL, "last.mp4" to PlayVideoType.Web)
        var history = Library.fromHome(8).get()
        val today = getDateString(System.currentTimeMillis())
        assertEquals(listOf("History", "$today  |  3 ${resString(R.string._items)}", "last", "link", "first"), titles(history))

        assertTrue(resString(R.string._Delete_history) in delete(history, "link"))
        history.finish()
        history = Library.fromHome(8).get()
        assertEquals(listOf("History", "$today  |  2 ${resString(R.string._items)}", "last", "first"), titles(history))

        Library.tap(list(history), "first")
        Library.assertPlayerStarted(history)
        assertEquals(listOf("last.mp4", "first.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(1, PlayerContext.playIndex)
        assertEquals(PlayFromType.History, PlayerContext.playFromType)
    }
}

/*
 * Checks that FavoriteManager and HistoryManager keep an entry only once the video's info has been
 * saved, and that listing, updating and removing then work. The test writes a small file into the
 * app's files directory and turns it into video info. Each step relies on the stored state left by
 * the step before it.
 */
package com.dordeza.rplayer.manager

import android.os.Looper
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.utils.fileToVideoInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Favourites and history kept in SQLite through the managers, the way the player stores them. */
@RunWith(RobolectricTestRunner::class)
class FavoriteHistoryTest {
    @Test
    fun favouritesAndHistoryAreAddedListedAndRemoved() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "videos/a.mp4")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(16))
        val info = fileToVideoInfo(file, PlayVideoType.Local)
        FavoriteManager.add(info.vid)
        assertFalse(FavoriteManager.has(info.vid)) // a video without stored info is not kept
        // Once saved, the info lets the next add be kept.
        info.save()

        FavoriteManager.add(info.vid)
        assertTrue(FavoriteManager.list.any { it.vid == info.vid })
        FavoriteManager.remove(info.vid)
        assertFalse(FavoriteManager.has(info.vid))

        HistoryManager.add(info.vid)
        val first = HistoryManager.get(info.vid)!!.date
        // The assertion below needs the updated date to be strictly later than the one add
        // recorded, so one second of looper time passes between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        HistoryManager.update(info.vid)
        assertTrue(HistoryManager.list.single { it.vid == info.vid }.date > first)
        // removes takes stored history records rather than ids, so the entry is fetched again
        // first.
        HistoryManager.removes(listOf(HistoryManager.get(info.vid)!!))
        assertFalse(HistoryManager.has(info.vid))
    }
}

/*
 * Tests the player's list controls: looping, random play, A-B loop, previous and next, and moving
 * on after an error. Each test opens PlayerActivity through PlayerHost on copies of the test clip,
 * drives it with taps, button clicks and stepped time, and checks PlayerContext, UserDefault and
 * view state. The StandIn server is started once for the class.
 */
package com.dordeza.rplayer.activity

import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.utils.UserDefault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerListTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            StandIn.start()
        }
    }

    /**
     * Destroys the player opened by each test, so its progress timer cannot write into the next
     * test's play list.
     */
    @After
    fun close() = PlayerHost.closeLast()

    @Test
    fun loopButtonCyclesLoopRandomSequenceAndLoopReplays() {
        val p = PlayerHost().open()
        p.touch()
        p.click(R.id.player_btn_loop)
        assertTrue(p.videos[0].isLoop)
        assertEquals(p.activity.getString(R.string.Player_loop_alert), p.text(R.id.toast_item_textView))
        // Playing on with progress below 4000 ms after 5000 ms means playback went back to the
        // start.
        p.run(5000)
        assertTrue(p.activity.playerHolder.isPlaying())
        assertTrue(p.progress < 4000)
        p.touch()
        p.click(R.id.player_btn_loop)
        assertTrue(UserDefault.randomPlay)
        p.click(R.id.player_btn_loop)
        assertFalse(UserDefault.randomPlay || p.videos[0].isLoop)
        assertFalse(p.activity.findViewById<View>(R.id.player_btn_loop).isSelected)
    }

    @Test
    fun randomPlayPicksAnotherVideoAtTheEnd() {
        UserDefault.randomPlay = true
        val p = PlayerHost(3).open()
        // The index changes before the next video plays, hence the two separate waits.
        p.until { PlayerContext.playIndex != 0 }
        p.until { p.activity.playerHolder.isPlaying() }
        p.touch()
        assertEquals(p.videos[PlayerContext.playIndex].name, p.text(R.id.title_label))
    }

    @Test
    fun abLoopKeepsPlaybackBetweenAAndB() {
        val p = PlayerHost().open()
        p.touch()
        p.click(R.id.player_btn_loop)
        p.run(300)
        p.click(R.id.player_btn_loop_a)
        p.run(700)
        p.click(R.id.player_btn_loop_b)
        val a = p.videos[0].loopStart
        val b = p.videos[0].loopEnd
        // B must come at least 300 ms after A, and the run requires A above 0 and B at most 2500
        // ms.
        assertTrue("$a..$b", a > 0 && b in a + 300..2500)
        assertEquals(View.VISIBLE, p.activity.findViewById<View>(R.id.player_view_abLoop).visibility)
        repeat(30) {
            p.run(100)
            // The margins allow for the 100 ms steps and the jump back to A. For example, with a =
            // 300 and b = 1000, progress must stay within 200..1800.
            assertTrue(p.progress in a - 100..b + 800)
        }
    }

    @Test
    fun nextAndPreviousMoveThroughTheList() {
        val p = PlayerHost(2).open()
        p.until { PlayerContext.playIndex == 1 }
        p.until { p.activity.playerHolder.isPlaying() }
        p.touch()
        assertEquals("clip2.mp4", p.text(R.id.title_label))
        assertFalse(p.activity.findViewById<View>(R.id.player_btn_next).isEnabled)
        p.click(R.id.player_btn_prev)
        p.until { p.activity.playerHolder.isPlaying() }
        assertEquals(0, PlayerContext.playIndex)
        assertEquals("clip1.mp4", p.text(R.id.title_label))
        p.click(R.id.player_btn_next)
        // Checked straight after the click, so the index changes before the next video starts
        // playing.
        assertEquals(1, PlayerContext.playIndex)
    }

    @Test
    fun softwareEngineErrorShowsToastThenPlaysTheNextVideo() {
        // Choosing the software engine and deleting the first file makes that file fail. The error
        // toast appears within 500 ms while the index stays at 0, and within the next 3000 ms the
        // player moves on to index 1.
        UserDefault.hardware = false
        val p = PlayerHost(2)
        File(p.videos[0].url).delete()
        p.open(wait = false)
        p.run(500)
        assertEquals(p.activity.getString(R.string._Playback_failed), p.text(R.id.toast_item_textView))
        assertEquals(0, PlayerContext.playIndex)
        p.run(3000)
        assertEquals(1, PlayerContext.playIndex)
        p.until { p.activity.playerHolder.isPlaying() }
    }
}

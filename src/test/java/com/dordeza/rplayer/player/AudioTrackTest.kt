/*
 * Opens the player on the test clip through PlayerHost, with the StandIn server started once for
 * the class. It picks the second row of the track panel's audio list and checks the engine's
 * current track, the stored video info and the check icons. It then stores an audio index the
 * engine has no stream for, reopens the player, and expects the engine's first track with playback
 * running. After every test the player is closed.
 */
package com.dordeza.rplayer.player

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.player.PlayerHost.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioTrackTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    @After fun close() = PlayerHost.close()

    @Test
    fun secondAudioTrackIsChosenFromTheTrackPanel() {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_track).performClick()
        idle(500)
        // Only children that hold a title view count as track rows, and other children of the list
        // are skipped.
        val rows = player.findViewById<ViewGroup>(R.id.audioView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.title) != null }
        }
        assertEquals(listOf("en", "fr"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The expected index comes from the engine's own track list instead of being assumed equal
        // to the row position.
        val fra = player.playerHolder.getAudioTracks()[1].index
        rows[1].performClick()
        idle(600)
        assertEquals(fra, player.playerHolder.getCurAudioIndex())
        assertEquals(fra, player.videoInfo.audio)
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.icon).visibility)
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.icon).visibility)
        assertTrue(player.playerHolder.isPlaying())

        // ExoPlayer stores its own id for a second track (group 2, track 0); this engine has no such
        // stream, so reopening the video keeps the track the engine chose.
        player.videoInfo.audio = 2000
        PlayerHost.close()
        val again = PlayerHost.open()
        idle(600)
        assertEquals(again.playerHolder.getAudioTracks()[0].index, again.playerHolder.getCurAudioIndex())
        assertTrue(again.playerHolder.isPlaying())
    }
}

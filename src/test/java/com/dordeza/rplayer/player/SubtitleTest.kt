package com.dordeza.rplayer.player

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.player.PlayerHost.engine
import com.dordeza.rplayer.player.PlayerHost.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class SubtitleTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    @After fun close() = PlayerHost.close()

    /** Track panel, Choose subtitle: the system picker returns the user's file. */
    private fun choose(player: PlayerActivity, name: String, text: String) {
        player.findViewById<View>(R.id.player_btn_track).performClick()
        idle(500)
        player.findViewById<View>(R.id.button).performClick()
        val picker = shadowOf(player).nextStartedActivityForResult
        shadowOf(player).receiveResult(picker.intent, Activity.RESULT_OK, PickedDocuments.pick(name, text))
        idle()
    }

    /** Lets the playback clock run to about the given time and the progress callback report it a few times. */
    private fun playTo(player: PlayerActivity, ms: Long) {
        idle(maxOf(0, ms - player.playerHolder.getProgress()))
        repeat(4) { Thread.sleep(300); idle() }
    }

    private fun line(player: PlayerActivity, id: Int): String {
        val text = player.findViewById<View>(R.id.player_video_layer).findViewById<TextView>(id)
        return if ((text.parent.parent as View).visibility == View.VISIBLE) text.text.toString() else ""
    }

    @Test
    fun srtIsStoredAndShownAtItsTimesWithDelayScaleAndPosition() {
        val player = PlayerHost.open()
        choose(player, "clip.srt", "1\n00:00:00,500 --> 00:00:02,000\nHello\n\n2\n00:00:02,200 --> 00:00:03,900\n" +
            "<i>World</i>\nagain\n\n3\n00:00:06,000 --> 00:00:09,900\nLater\n")
        assertTrue(File(player.filesDir, "subtitle/${player.videoInfo.vid}.json").exists())
        playTo(player, 1000)
        assertEquals("Hello", line(player, R.id.textView_a))
        playTo(player, 2600)
        assertEquals("World" to "again", line(player, R.id.textView_a) to line(player, R.id.textView_b))

        // Delay +5 s: at about 3 s the cue from 6 s is due.
        player.findViewById<SeekBar>(R.id.delaySeekbar).tapAt(1f)
        playTo(player, 0)
        assertEquals("Later", line(player, R.id.textView_a))
        player.findViewById<SeekBar>(R.id.scaleSeekbar).tapAt(1f)
        player.findViewById<SeekBar>(R.id.posSeekbar).tapAt(0f)
        idle()
        val text = player.findViewById<View>(R.id.player_video_layer).findViewById<TextView>(R.id.textView_a)
        val box = text.parent.parent as View
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21f, player.resources.displayMetrics), text.textSize, 0.01f)
        assertEquals(box.height - (text.parent as View).height, box.paddingTop)
    }

    @Test
    fun assIsShownWithItsSecondLine() {
        val player = PlayerHost.open()
        choose(player, "clip.ass", "[Script Info]\nTitle: clip\n\n[Events]\n" +
            "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
            "Dialogue: 0,0:00:00.50,0:00:02.50,Default,,0,0,0,,{\\b1}Bonjour\\Nle monde, encore\n")
        playTo(player, 1000)
        assertEquals("Bonjour" to "le monde, encore", line(player, R.id.textView_a) to line(player, R.id.textView_b))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the texture's pixels are drawn
    fun inATrackingSceneTheCueGoesToTheRendererAsTexture() {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_3d).performClick()
        idle(500)
        PlayerHost.menuRow(player, "Theater").performClick()
        idle()
        player.findViewById<View>(R.id.playModeMenu_bg).performClick()
        idle(500)
        // The menu's animations have let about 3 s of the clip pass.
        choose(player, "clip.srt", "1\n00:00:00,500 --> 00:00:09,000\nHello\n")
        playTo(player, 0)
        Thread.sleep(300); idle()
        val texture = engine(player, "subtitle") as ByteBuffer
        assertEquals(1, engine(player, "showSubtitle"))
        assertTrue((0 until texture.capacity()).any { texture.get(it).toInt() != 0 })
        assertEquals("", line(player, R.id.textView_a))
        // Show subtitle switched off in the track panel: the renderer stops drawing it.
        player.findViewById<View>(R.id.switchView).performClick()
        playTo(player, 0)
        assertEquals(0, engine(player, "showSubtitle"))
    }

    @Test
    fun aFileThatIsNoSubtitleShowsTheFailure() {
        val player = PlayerHost.open()
        for ((name, text) in listOf("notes.txt" to "1\n00:00:01,000 --> 00:00:02,000\nHello\n", "clip.srt" to "no cues here\n")) {
            choose(player, name, text)
            val alert = player.topLayer.findViewById<TextView>(R.id.textView)
            assertEquals("Failed to load the subtitle", alert.text)
            idle(3500)
            assertFalse(player.videoInfo.hasSubtitle)
        }
    }
}

/*
 * Drives the player's subtitle handling through its UI under Robolectric. Each test opens a player
 * with PlayerHost.open and loads a file through choose, which answers the track panel's picker
 * with a document built by PickedDocuments. It then advances playback with playTo and reads the
 * overlay lines through line, or the renderer's values through engine. PlayerHost.close runs after
 * every test, and StandIn starts once for the class.
 */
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
import unnamed.CoreTextImageManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class SubtitleTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    @After fun close() = PlayerHost.close()

    /** Track panel, Choose subtitle: the system picker returns the user's file. */
    private fun choose(player: PlayerActivity, name: String, text: String, charset: Charset = Charsets.UTF_8) {
        player.findViewById<View>(R.id.player_btn_track).performClick()
        idle(500)
        player.findViewById<View>(R.id.button).performClick()
        // Robolectric records the picker the player started for a result. Sending its intent back
        // with RESULT_OK and the built document makes the player read that file as if the user had
        // picked it.
        val picker = shadowOf(player).nextStartedActivityForResult
        shadowOf(player).receiveResult(picker.intent, Activity.RESULT_OK, PickedDocuments.pick(name, text, charset))
        idle()
    }

    /** Lets the playback clock run to about the given time and the progress callback report it a few times. */
    private fun playTo(player: PlayerActivity, ms: Long) {
        // Idles only the gap between the target and the current progress, never below zero. With
        // progress at 400 and ms at 1000 it idles 600, while a target of 0 idles nothing here.
        idle(maxOf(0, ms - player.playerHolder.getProgress()))
        // Four real 300 ms sleeps, each followed by idle, let work tied to wall-clock time run and
        // its posted updates be handled.
        repeat(4) { Thread.sleep(300); idle() }
    }

    private fun line(player: PlayerActivity, id: Int): String {
        val text = player.findViewById<View>(R.id.player_video_layer).findViewById<TextView>(id)
        // A line counts only while its grandparent box is visible, so a hidden box reads as an
        // empty string even if the TextView still holds old text.
        return if ((text.parent.parent as View).visibility == View.VISIBLE) text.text.toString() else ""
    }

    @Test
    fun srtIsStoredAndShownAtItsTimesWithDelayScaleAndPosition() {
        val player = PlayerHost.open()
        // Cues run from 0.5 to 2.0 s, from 2.2 to 3.9 s with an italic first line and a second
        // line, and from 6.0 to 9.9 s.
        choose(player, "clip.srt", "1\n00:00:00,500 --> 00:00:02,000\nHello\n\n2\n00:00:02,200 --> 00:00:03,900\n" +
            "<i>World</i>\nagain\n\n3\n00:00:06,000 --> 00:00:09,900\nLater\n")
        assertTrue(File(player.filesDir, "subtitle/${player.videoInfo.vid}.json").exists())
        playTo(player, 1000)
        assertEquals("Hello", line(player, R.id.textView_a))
        playTo(player, 2600)
        // The italic tag must be stripped, and the cue's second line goes to textView_b.
        assertEquals("World" to "again", line(player, R.id.textView_a) to line(player, R.id.textView_b))

        // Delay +5 s: at about 3 s the cue from 6 s is due.
        player.findViewById<SeekBar>(R.id.delaySeekbar).tapAt(1f)
        playTo(player, 0)
        assertEquals("Later", line(player, R.id.textView_a))
        // Scale goes to its maximum and position to its minimum. The text size is then 21 sp in
        // this display's pixels, and position 0 leaves all free space above the line's container
        // as top padding.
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
        // The {\b1} override is dropped and \N splits the text into two lines. The comma stays in
        // the text because Text is the last field of the Format.
        choose(player, "clip.ass", "[Script Info]\nTitle: clip\n\n[Events]\n" +
            "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
            "Dialogue: 0,0:00:00.50,0:00:02.50,Default,,0,0,0,,{\\b1}Bonjour\\Nle monde, encore\n")
        playTo(player, 1000)
        assertEquals("Bonjour" to "le monde, encore", line(player, R.id.textView_a) to line(player, R.id.textView_b))
    }

    @Test
    fun aGbkFileIsShownInItsOwnLetters() {
        val player = PlayerHost.open()
        // The expected text only appears if the loader decodes these bytes as GBK rather than
        // UTF-8.
        choose(player, "clip.srt", "1\n00:00:00,500 --> 00:00:03,500\n你好，世界\n", Charset.forName("GBK"))
        playTo(player, 1000)
        assertEquals("你好，世界", line(player, R.id.textView_a))
    }

    /** 3D, Theater: a tracking scene, where subtitles are drawn into a texture. */
    private fun theater(player: PlayerActivity) {
        // Each tap is followed by an idle, so the menu's animations finish before the next tap.
        player.findViewById<View>(R.id.player_btn_3d).performClick()
        idle(500)
        PlayerHost.menuRow(player, "Theater").performClick()
        idle()
        player.findViewById<View>(R.id.playModeMenu_bg).performClick()
        idle(500)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the texture's pixels are drawn
    fun inATrackingSceneTheCueGoesToTheRendererAsTexture() {
        val player = PlayerHost.open()
        theater(player)
        // The menu's animations have let about 3 s of the clip pass.
        choose(player, "clip.srt", "1\n00:00:00,500 --> 00:00:09,000\nHello\n")
        playTo(player, 0)
        Thread.sleep(300); idle()
        // In a tracking scene the cue must reach the renderer as a buffer with some non-zero byte,
        // while the overlay line stays empty.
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTextureCueTooLongForItsBoxWrapsInsideIt() {
        val player = PlayerHost.open()
        theater(player)
        choose(player, "clip.srt", "1\n00:00:00,500 --> 00:00:09,000\n" +
            "This line of the subtitle runs on well past the width of the box that the texture gives the text to sit in\n")
        playTo(player, 0)
        Thread.sleep(300); idle()
        // Bounds (left, top, right, bottom) of all drawn pixels and of the white text's pixels.
        val texture = engine(player, "subtitle") as ByteBuffer
        // Bounds start inverted, so the first drawn pixel sets all four; a right bound still at -1
        // means no pixel was found.
        val all = intArrayOf(Int.MAX_VALUE, Int.MAX_VALUE, -1, -1)
        val text = all.copyOf()
        // Each pixel has four bytes, and rows are DEFAULT_TEXTURE_WIDTH wide: pixel p = width + 3
        // lies at x 3, y 1.
        for (p in 0 until texture.capacity() / 4) {
            val x = p % CoreTextImageManager.DEFAULT_TEXTURE_WIDTH
            val y = p / CoreTextImageManager.DEFAULT_TEXTURE_WIDTH
            // A non-zero fourth byte marks a pixel as drawn at all, and a non-zero first byte
            // marks it as text.
            for ((bounds, drawn) in listOf(all to (texture.get(4 * p + 3).toInt() != 0), text to (texture.get(4 * p).toInt() != 0))) {
                if (drawn) { bounds[0] = minOf(bounds[0], x); bounds[1] = minOf(bounds[1], y); bounds[2] = maxOf(bounds[2], x); bounds[3] = maxOf(bounds[3], y) }
            }
        }
        assertTrue(text[2] >= 0)
        // Strict inequalities on every side keep the wrapped text inside the drawn box with a
        // margin.
        assertTrue("text ${text.toList()} box ${all.toList()}", text[0] > all[0] && text[1] > all[1] && text[2] < all[2] && text[3] < all[3])
    }

    @Test
    fun aFileThatIsNoSubtitleShowsTheFailure() {
        val player = PlayerHost.open()
        // The first file has valid cues under a .txt name, the second an .srt name with no cues,
        // and each must be refused.
        for ((name, text) in listOf("notes.txt" to "1\n00:00:01,000 --> 00:00:02,000\nHello\n", "clip.srt" to "no cues here\n")) {
            choose(player, name, text)
            val alert = player.topLayer.findViewById<TextView>(R.id.textView)
            assertEquals("Failed to load the subtitle", alert.text)
            idle(3500)
            assertFalse(player.videoInfo.hasSubtitle)
        }
    }
}

/*
 * Feeds SRT text straight to SubtitleManager.parseContent, hosted by a bare activity and layout
 * with no-op callbacks. It then reads the private datas list by reflection and compares it with
 * SubtitleData values. The first test covers a byte order mark, CRLF endings, short millisecond
 * fields, tags, dot separators and a zero-length cue. The second covers runs of blank and
 * space-only lines between cues.
 */
package com.dordeza.rplayer.manager

import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.io.path.createTempFile
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** SubtitleManager turns an SRT file into cues through its own parser, with no player screen. */
@RunWith(RobolectricTestRunner::class)
class SubtitleParseTest {
    @Test
    fun srtFileBecomesCues() {
        val file = createTempFile(suffix = ".srt")
        // The start 00:01:02,5 is expected as 62.5 s, so a one-digit fraction counts as tenths.
        // Lines after a cue's first text line fill the second field, joined by newlines. The cue
        // from 65.000 to 65.000 is absent from the expected list.
        file.writeText("\uFEFF1\r\n00:01:02,5 --> 00:01:04,250\r\n<b>First</b> line\r\n{\\an8}second\r\nthird\r\n\r\n" +
            "2\r\n00:01:05,000 --> 00:01:05,000\r\nempty span\r\n\r\n3\r\n01:00:00.100 --> 01:00:01.000\r\nLast\r\n")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val manager = SubtitleManager(host, RelativeLayout(host), {}, {}, {})
        assertTrue(manager.parseContent(file.readText()))
        // datas is private and is read by reflection, so renaming that field breaks both tests.
        val cues = SubtitleManager::class.java.getDeclaredField("datas").apply { isAccessible = true }.get(manager)
        assertEquals(listOf(
            SubtitleData(62.5, 64.25, "First line", "second\nthird"),
            SubtitleData(3600.1, 3601.0, "Last", ""),
        ), cues)
    }

    @Test
    fun extraBlankLinesBetweenCuesKeepEveryCue() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val manager = SubtitleManager(host, RelativeLayout(host), {}, {}, {})
        // Three empty lines, then an empty line and a line holding one space, separate the cues,
        // and all three cues must still come out.
        assertTrue(manager.parseContent("1\n00:00:01,000 --> 00:00:02,000\nOne\n\n\n\n2\n00:00:03,000 --> 00:00:04,000\nTwo\n\n \n" +
            "3\n00:00:05,000 --> 00:00:06,000\nThree\n"))
        val cues = SubtitleManager::class.java.getDeclaredField("datas").apply { isAccessible = true }.get(manager)
        assertEquals(listOf(SubtitleData(1.0, 2.0, "One", ""), SubtitleData(3.0, 4.0, "Two", ""), SubtitleData(5.0, 6.0, "Three", "")), cues)
    }
}

/*
 * Checks the Local video screen, opened from Home tile 5, over a videos folder in the app's files
 * directory. It covers browsing folders, playing, reopening where it left off, creating and
 * renaming with name checks, and moving through the folder picker and deleting. Video rows read
 * "name | duration | height P | size" and folder rows "name | n items". enter returns the prompt's
 * message, so a refused name can be told from an accepted one.
 */
package com.dordeza.rplayer.library

import android.app.Activity
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.library.Screens.click
import com.dordeza.rplayer.library.Screens.fromHome
import com.dordeza.rplayer.library.Screens.rows
import com.dordeza.rplayer.library.Screens.settle
import com.dordeza.rplayer.library.Screens.video
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.utils.UserDefault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    private val videos = File(RuntimeEnvironment.getApplication().filesDir, "videos")
    /**
     * Everything after the name in a row for the test clip.
     */
    private val clipText by lazy { "00:04  |  48P  |  " + Formatter.formatShortFileSize(RuntimeEnvironment.getApplication(), Screens.clip.length()) }

    /** Types text into the open name prompt and confirms; returns the message the prompt shows ("" when it closed). */
    private fun enter(a: Activity, text: String): String {
        // The prompt lives in the activity's top layer, not in its content view.
        val prompt = (a as BaseActivity).topLayer
        prompt.findViewById<EditText>(R.id.inputView).setText(text)
        prompt.findViewById<View>(R.id.confirmBtn).performClick()
        settle()
        // A missing message view means the prompt has closed, and "" is returned.
        return prompt.findViewById<TextView>(R.id.subtitleView)?.text?.toString() ?: ""
    }

    @Test
    fun browsesPlaysAndReopensInTheSameFolder() {
        video(File(videos, "top.mp4"))
        video(File(videos, "Trip/a.mp4"))
        val local = fromHome(5)
        // The root lists the file and the folder; only which rows appear is checked, not their
        // order.
        StandIn.idleUntil { rows(local).toSet() == setOf("top | $clipText", "Trip | 1 items") }
        click(local, "Trip")
        StandIn.idleUntil { rows(local) == listOf("a | $clipText") }
        // Breadcrumbs name the root and each opened folder, each followed by "›".
        assertEquals(listOf("Local video", "›", "Trip", "›"), Screens.texts(Screens.crumbs(local)))

        click(local, 0)
        assertEquals(listOf("a.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(PlayFromType.Local, PlayerContext.playFromType)
        assertEquals(PlayerActivity::class.java.name, shadowOf(local).nextStartedActivity.component!!.className)
        // The folder is saved relative to the root, and a new Local screen opens straight into it.
        assertEquals("Trip", UserDefault.lastLocalPath)
        val again = fromHome(5)
        StandIn.idleUntil { rows(again) == listOf("a | $clipText") }
    }

    @Test
    fun makesAndRenamesWithNameChecks() {
        video(File(videos, "clip.mp4"))
        File(videos, "Trip").mkdirs()
        val local = fromHome(5)
        StandIn.idleUntil { rows(local).size == 2 }
        // nav_btn3 opens the new-folder prompt. An existing name and an all-space name are
        // refused; "New" is accepted and shows with 0 items.
        local.findViewById<View>(R.id.nav_btn3).performClick()
        assertEquals("The name already exists", enter(local, "Trip"))
        assertEquals("Can not be empty", enter(local, "  "))
        assertEquals("", enter(local, "New"))
        StandIn.idleUntil { rows(local).contains("New | 0 items") }

        // In edit mode, rename opens with the name without its extension. The same name is
        // refused, and "Renamed" keeps .mp4 on disk.
        local.findViewById<View>(R.id.nav_btn2).performClick()
        click(local, "clip")
        local.findViewById<View>(R.id.renameBtn).performClick()
        assertEquals("clip", (local as BaseActivity).topLayer.findViewById<EditText>(R.id.inputView).text.toString())
        assertEquals("The name already exists", enter(local, "clip"))
        assertEquals("", enter(local, "Renamed"))
        assertEquals(setOf("Renamed.mp4", "Trip", "New"), videos.list()!!.toSet())
        StandIn.idleUntil { rows(local).contains("Renamed | $clipText") }
    }

    @Test
    fun movesThroughTheFolderPickerAndDeletes() {
        video(File(videos, "clip.mp4"))
        File(videos, "Trip").mkdirs()
        // Started from Home and kept as a controller, so the screen can be taken through stop and
        // restart after the picker returns.
        val home = Screens.homeTapped(5)
        val controller = Screens.started(home)
        val local = controller.get()
        StandIn.idleUntil { rows(local).size == 2 }
        local.findViewById<View>(R.id.nav_btn2).performClick()
        click(local, "clip")
        local.findViewById<View>(R.id.moveBtn).performClick()
        val picker = Screens.next(local)
        // The picker lists only the folder, not the clip, and its move button stays disabled until
        // a folder is chosen.
        StandIn.idleUntil { rows(picker) == listOf("Trip | 0 items") }
        assertFalse(picker.findViewById<View>(R.id.moveBtn).isEnabled)
        click(picker, "Trip")
        StandIn.idleUntil { picker.findViewById<View>(R.id.moveBtn).isEnabled }
        picker.findViewById<View>(R.id.moveBtn).performClick()
        // Moving finishes the picker.
        assertTrue(picker.isFinishing)
        // After the restart the file is in Trip, and the screen shows Trip holding one item.
        controller.pause().stop().restart().resume()
        assertTrue(File(videos, "Trip/clip.mp4").exists())
        StandIn.idleUntil { rows(local) == listOf("Trip | 1 items") }

        // Deleting the folder with the clip inside leaves the root empty, and the screen shows its
        // empty text.
        local.findViewById<View>(R.id.nav_btn2).performClick()
        click(local, "Trip")
        local.findViewById<View>(R.id.deleteBtn).performClick()
        (local as BaseActivity).topLayer.findViewById<View>(R.id.confirmBtn).performClick()
        settle()
        assertEquals(emptyList<String>(), videos.list()!!.toList())
        StandIn.idleUntil { Screens.texts(local.findViewById(R.id.contentView)).contains("No local video") }
    }
}

/*
 * Walks the storage screen from Home row 1 with video access granted. The test covers the four
 * root rows, folder-by-folder browsing under a path bar of crumbs, playing a file, and the browsed
 * folder coming back as a recent row on the next visit. A second test denies the permission
 * request, grants it later, and expects the roots to appear on resume. Listings fill in
 * asynchronously, so row checks wait with StandIn.idleUntil.
 */
package com.dordeza.rplayer.library

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.library.Screens.click
import com.dordeza.rplayer.library.Screens.fromHome
import com.dordeza.rplayer.library.Screens.next
import com.dordeza.rplayer.library.Screens.rows
import com.dordeza.rplayer.library.Screens.video
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.utils.UserDefault
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    @Test
    fun browsesFolderByFolderPlaysAndKeepsTheFolderAsRecent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // Trips holds the clip, an empty Day1 folder and a text file; its row counts "2 items", so
        // readme.txt is not counted.
        video(File(movies, "Trips/clip.mp4"))
        File(movies, "Trips/Day1").mkdirs()
        File(movies, "Trips/readme.txt").writeText("-")
        val main = fromHome(1)
        assertEquals(listOf("Storage", "All videos", "Movies", "Downloads"), rows(main).map { it.substringBefore(" | ") })

        click(main, "Movies")
        val files = next(main)
        StandIn.idleUntil { rows(files) == listOf("Trips | 2 items") }
        // Each crumb is followed by "›"; at the first level only Movies is shown.
        assertEquals(listOf("Movies", "›"), Screens.texts(Screens.crumbs(files)))
        click(files, 0)
        // A video row reads name, duration, height as "48P" and the size as Android's Formatter
        // writes it; Day1 shows "0 items".
        StandIn.idleUntil { rows(files) == listOf("clip | 00:04  |  48P  |  ${android.text.format.Formatter.formatShortFileSize(files, Screens.clip.length())}", "Day1 | 0 items") }
        assertEquals(listOf("Movies", "›", "Trips", "›"), Screens.texts(Screens.crumbs(files)))
        assertEquals("Trips", files.findViewById<TextView>(R.id.nav_titleView).text)

        click(files, 0)
        assertEquals(listOf("clip.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(PlayFromType.FileApp, PlayerContext.playFromType)
        assertEquals(PlayerActivity::class.java.name, shadowOf(files).nextStartedActivity.component!!.className)
        // Playing a file records its folder's path in UserDefault.lastStoragePaths.
        assertEquals(listOf(File(movies, "Trips").path), UserDefault.lastStoragePaths)

        // Child 0 of the crumbs is "Movies", so tapping it goes back one level.
        Screens.crumbs(files).getChildAt(0).performClick()
        StandIn.idleUntil { rows(files) == listOf("Trips | 2 items") }
        // into Trips and straight back: the late Trips listing is not added to the Movies rows
        click(files, 0)
        Screens.crumbs(files).getChildAt(0).performClick()
        StandIn.idleUntil { rows(files) == listOf("Trips | 2 items") }

        val again = fromHome(1)
        // On the next visit row 4 is the "Browsing history" header and row 5 the recent folder,
        // named from its root as "Movies/Trips".
        assertEquals(listOf("Browsing history", "Movies/Trips"), rows(again).drop(4).map { it.substringBefore(" | ") })
        click(again, 5)
        val recent = next(again)
        // The recent row opens straight into Trips: its two entries and the full crumb path.
        StandIn.idleUntil { rows(recent).size == 2 }
        assertEquals(listOf("Movies", "›", "Trips", "›"), Screens.texts(Screens.crumbs(recent)))
    }

    @Test
    fun permissionDeniedThenGrantedInSettingsShowsTheRoots() {
        val controller = Screens.started(Screens.homeTapped(1))
        val main = controller.get()
        // R.id.button asks for the permission; denying it and resuming keeps the button.
        main.findViewById<Button>(R.id.button).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        controller.pause().resume() // granted in the system settings the panel sends to
        // Once the permission is granted before a resume, the button is gone and the four root
        // rows show.
        assertEquals(null, main.findViewById<Button>(R.id.button))
        assertEquals(4, rows(main).size)
    }
}

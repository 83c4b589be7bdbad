/*
 * Checks the Album screen opened from Home tile 0: DCIM videos grouped by day, the list and grid
 * layouts, playing from a cell, and the permission flow. Screens.video writes the test clip at a
 * path with a given day, and each check waits with StandIn.idleUntil until the rows match.
 */
package com.dordeza.rplayer.library

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.text.format.Formatter
import android.widget.Button
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.AlbumActivity
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.library.Screens.click
import com.dordeza.rplayer.library.Screens.fromHome
import com.dordeza.rplayer.library.Screens.rows
import com.dordeza.rplayer.library.Screens.video
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.utils.UserDefault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    @Test
    fun listsDcimVideosByDayInGridOrListAndPlays() {
        // With the permission granted, videos directly in DCIM and in a subfolder are listed. The
        // .thumbnails folder's video and the text file are not.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        video(File(dcim, "Camera/a.mp4"), day = 5)
        video(File(dcim, "b.mp4"), day = 6)
        video(File(dcim, ".thumbnails/c.mp4"))
        File(dcim, "notes.txt").writeText("no video")
        val album = fromHome(0)
        val size = Formatter.formatShortFileSize(app, Screens.clip.length())
        // Rows start with the title. Then each day has a header with its item count, the later day
        // first, followed by its "name | duration | height P | size" rows.
        val listed = listOf("Album", "2024-03-06  |  1 items", "b | 00:04  |  48P  |  $size", "2024-03-05  |  1 items", "a | 00:04  |  48P  |  $size")
        StandIn.idleUntil { rows(album) == listed }

        // The layout button sets listCellStyle to 0, and on reopening the grid cells show only the
        // duration.
        album.findViewById<android.view.View>(R.id.nav_btn1).performClick()
        assertEquals(0, UserDefault.listCellStyle)
        val grid = fromHome(0)
        StandIn.idleUntil { rows(grid) == listOf("Album", "2024-03-06  |  1 items", "00:04", "2024-03-05  |  1 items", "00:04") }

        // Position 4 counts the title and both headers, so it is the a.mp4 cell. The play list
        // keeps screen order, which puts it at index 1.
        click(grid, 4)
        assertEquals(listOf("b.mp4", "a.mp4"), PlayerContext.playList.map { it.name })
        assertEquals(1, PlayerContext.playIndex)
        assertEquals(PlayFromType.Album, PlayerContext.playFromType)
        // The duration is read from the clip as 4000 ms.
        assertEquals(4000L, PlayerContext.playList[1].duration)
        assertEquals(PlayerActivity::class.java.name, shadowOf(grid).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutPermissionShowsTheEmptyViewWhoseButtonAsks() {
        // Without the grant, the screen shows the request text right after its title.
        video(File(dcim, "a.mp4"))
        val album = fromHome(0) as AlbumActivity
        assertEquals(listOf("Album", "Please allow photo access."), Screens.texts(album.findViewById(R.id.contentView)).take(2))

        // The button asks for READ_MEDIA_VIDEO only, and a denial leaves the button shown.
        album.findViewById<Button>(R.id.button).performClick()
        val asked = shadowOf(album).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), asked.requestedPermissions.toList())
        album.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(album.findViewById<Button>(R.id.button).isShown)

        // After granting and reporting it, the list loads and the button is gone from the screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        album.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        StandIn.idleUntil { rows(album).getOrNull(2)?.startsWith("a | 00:04") == true }
        assertEquals(null, album.findViewById<Button>(R.id.button))
    }
}

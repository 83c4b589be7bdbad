/*
 * Tests HomeActivity under Robolectric against StandIn. It checks the grid's rows, counts and
 * target screens built from the managers' data, and the order of start-up prompts across repeated
 * launches. It also checks that VIEW and SEND intents from other apps fill PlayerContext and start
 * PlayerActivity. The start-up test relies on values that earlier launches stored, such as
 * privacyVer and ignoreVersions. UserManager.logout runs after every test.
 */
package com.dordeza.rplayer.screens

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.*
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.*
import com.dordeza.rplayer.utils.RPlayerData
import com.dordeza.rplayer.utils.UserDefault
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    @After
    fun signOut() = UserManager.logout()

    @Test
    fun gridShowsCountsAndEachRowOpensItsScreen() {
        // Every list is emptied first, so the counts below depend only on the data added here.
        VideoInfoManager.clearAll(); FavoriteManager.clearAll(); HistoryManager.clearAll(); PlaylistManager.clearAll()
        // Four videos: one Album, one File, which Home counts under Storage, and two Local, giving
        // counts of 1, 1 and 2.
        listOf(PlayVideoType.Album, PlayVideoType.File, PlayVideoType.Local, PlayVideoType.Local).forEachIndexed { i, t ->
            VideoInfoManager.saveInfo(VideoInfo("v$i", t, "v$i.mp4", "mp4", "/v$i.mp4", 0, 0, ""))
        }
        PlaylistManager.add("Trips"); FavoriteManager.add("v0"); HistoryManager.add("v1"); HistoryManager.add("v2")

        val app = RuntimeEnvironment.getApplication()
        val controller = start<HomeActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val home = controller.get()
        // The first row is not a grid cell and is left out.
        val cells = rows(home).drop(1)
        assertEquals(listOf("Album | 1 items", "Storage | 1 items", "Files app | From the Files app", "Website | Web videos",
            "URL | Video with URL", "Local | 2 items", "Playlist | 1 items", "Favorite | 1 items", "History | 2 items", "Tips | Learn more"),
            cells.map { texts(it).joinToString(" | ") })
        assertEquals(2, (home.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager).spanCount)
        // The first two cells share a top edge, with the first to the left, which confirms the two
        // columns.
        assertTrue(cells[0].top == cells[1].top && cells[0].left < cells[1].left)

        // Each row must start the screen mapped to its title.
        mapOf("Album" to AlbumActivity::class, "Storage" to FileMainActivity::class, "Website" to WebActivity::class,
            "URL" to InputActivity::class, "Local" to LocalActivity::class, "Playlist" to PlaylistActivity::class,
            "Favorite" to FavoriteActivity::class, "History" to HistoryActivity::class
        ).forEach { (title, screen) -> assertEquals(title, screen.java.name, tap(home, row(home, title))!!.component!!.className) }
        val picker = tap(home, row(home, "Files app"))!!
        // The Files app row opens the system document picker for videos.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "video/*", picker.action to picker.type)
        tap(home, row(home, "Tips"))
        assertNotNull(home.topLayer.findViewById<ViewPager>(R.id.viewPager))
        assertEquals(MoreActivity::class.java.name, tap(home, home.findViewById(R.id.nav_btn1))!!.component!!.className)
        assertEquals(IAPActivity::class.java.name, tap(home, home.findViewById(R.id.iapTextView))!!.component!!.className)
        // Back on Home, the counts are read again.
        FavoriteManager.add("v1")
        // A full stop and restart reaches onResume again, where Home must pick up the favorite
        // count that changed in the meantime.
        controller.pause().stop().restart().start().resume()
        assertEquals(listOf("Favorite", "2 items"), texts(row(home, "Favorite")))
    }

    @Test
    fun startUpPromptsComeInTheirOrder() {
        val app = RuntimeEnvironment.getApplication()
        // This build is older than the 1.0.0 the config offers.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9.0"
        // Each launch waits until the config and user info have loaded, then 600 ms more for the
        // prompts to show.
        fun launched() = launch().also { StandIn.idleUntil { GlobalValues.configIsLoaded && GlobalValues.userInfoIsLoaded }; idle(600) }

        // On the first launch, Disagree starts the home screen intent and leaves the privacy
        // prompt up. Agree stores version 3 and shows the tutorial pager.
        var home = launched()
        assertTrue(shown(home).any { "《隐私政策》" in it })
        val away = tap(home, find(home.topLayer, "Disagree")!!)!!
        assertTrue(away.hasCategory(Intent.CATEGORY_HOME) && shown(home).any { "《隐私政策》" in it })
        find(home.topLayer, "Agree")!!.performClick(); idle(500)
        assertEquals(3, UserDefault.privacyVer)
        assertNotNull(home.topLayer.findViewById<ViewPager>(R.id.viewPager))
        home.topLayer.findViewById<View>(R.id.closeBtn).performClick()
        assertEquals(listOf<String>(), shown(home))

        // On the second launch the update prompt shows, and declining stores the offered version
        // in ignoreVersions.
        home = launched()
        assertTrue("发现新版本" in shown(home))
        find(home.topLayer, "暂不更新")!!.performClick(); idle(500)
        assertEquals("1.0.0", UserDefault.ignoreVersions)

        // On the third launch no prompt shows and no screen is started.
        home = launched()
        assertEquals(listOf<String>(), shown(home))
        assertNull(shadowOf(home).nextStartedActivity)

        // The fourth launch starts IAPActivity without any tap.
        home = launched()
        assertEquals(IAPActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // With a member record set through setMember and six finished videos, the purchase entry
        // hides and the review prompt shows. Confirming opens the store page and sets hasReviewed.
        setMember(RPlayerData(false, "2024-01-01 00:00:00", "2025-01-01 00:00:00"))
        UserDefault.videoFinishCount = 6
        home = launched()
        assertEquals(View.GONE, home.findViewById<View>(R.id.iapTextView).visibility)
        assertTrue(app.getString(R.string.Thank_you_for_your_support_Your_feedback_will_help_us_improve_the_user_experience) in shown(home))
        home.topLayer.findViewById<View>(R.id.confirmBtn).performClick(); idle(500)
        assertEquals("market://details?id=${app.packageName}", shadowOf(home).nextStartedActivity.dataString)
        assertTrue(UserDefault.hasReviewed)
    }

    @Test
    fun videoSentFromAnotherAppReachesThePlayer() {
        val app = RuntimeEnvironment.getApplication()
        val video = Uri.parse("content://media/external/video/media/7")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4")
        // The component is the activity the package manager resolves for this VIEW intent, so open
        // starts what the system would start.
        view.component = app.packageManager.resolveActivity(view, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
        val home = open<HomeActivity>(view)
        assertEquals(PlayFromType.External to video, PlayerContext.playFromType to PlayerContext.externalUri)
        // The external video becomes a one-item play list at index 0.
        assertEquals(1 to 0, PlayerContext.playList.size to PlayerContext.playIndex)
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // A running app gets the next one through onNewIntent.
        val shared = Uri.parse("content://downloads/clip.mp4")
        // setup brings this Home to resumed before the SEND intent arrives.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, shared))
        assertEquals(shared, PlayerContext.externalUri)
        assertEquals(PlayerActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        // A share without a stream: the app says it can't play it.
        val empty = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_SEND).setType("video/mp4")).setup().get()
        assertTrue(app.getString(R.string._Playback_failed) in shown(empty))
        assertNull(shadowOf(empty).nextStartedActivity)
    }
}

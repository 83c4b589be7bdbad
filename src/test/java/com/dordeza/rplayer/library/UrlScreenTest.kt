/*
 * Types addresses into the URL screen, Home row 4, which must be an InputActivity. A readable
 * video address has to be played and stored, while empty, malformed, unreadable or offline ones
 * are refused. Each test starts online with cleared stores.
 */
package com.dordeza.rplayer.library

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.EditText
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.InputActivity
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.resString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Home's URL row: a typed URL is checked, read and played. */
@RunWith(RobolectricTestRunner::class)
class UrlScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    private lateinit var input: Activity

    @Before
    fun open() {
        Library.clearStores()
        online(true)
        input = Screens.fromHome(4)
        assertTrue(input is InputActivity)
    }

    /**
     * Sets the default network's active flag; when on, it also gives the active network the
     * internet capability, so going offline only turns the flag off.
     */
    private fun online(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(on)
        if (on) shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    private fun play(text: String) {
        input.findViewById<EditText>(R.id.inputView).setText(text)
        input.findViewById<android.view.View>(R.id.playBtn).performClick()
    }

    @Test
    fun typedUrlIsReadStoredAndPlayed() {
        val url = Library.server + "/media/clip.mp4"
        // The address is typed with spaces and a newline around it; the played and stored url is
        // the trimmed one.
        play("  $url \n")
        // The player starts only once the address has been read, so the test waits for the started
        // activity.
        StandIn.idleUntil { shadowOf(input).peekNextStartedActivity() != null }
        Library.assertPlayerStarted(input)
        val info = PlayerContext.playList.single()
        assertEquals(listOf(url, "127.0.0.1", "mp4"), listOf(info.url, info.name, info.ext))
        // Duration is in milliseconds, so 4000 ms gives 4; the clip is 64 by 48.
        assertEquals(listOf(4L, 64L, 48L), listOf(info.duration / 1000, info.videoWidth.toLong(), info.videoHeight.toLong()))
        assertEquals(0, PlayerContext.playIndex)
        assertEquals(PlayFromType.InputUrl, PlayerContext.playFromType)
        assertEquals(url, VideoInfoManager.getInfo(info.vid)!!.url)
    }

    @Test
    fun emptyMalformedUnreadableOrOfflineUrlIsRefused() {
        // These are refused in turn: nothing typed, no scheme, no host, and a page that is not a
        // video. Each shows the invalid-URL prompt, which close_btn dismisses before the next one.
        for (text in listOf("", "example.com/clip.mp4", "http://", Library.server + "/page.html")) {
            play(text)
            StandIn.idleUntil { resString(R.string._Invalid_URL) in Library.screen(input) }
            Library.click(input, R.id.close_btn)
        }
        online(false)
        play(Library.server + "/media/clip.mp4")
        // Offline, the refusal shows at once with no waiting, and nothing is started or stored.
        assertTrue(resString(R.string._No_internet_connection) in Library.screen(input))
        assertNull(shadowOf(input).peekNextStartedActivity())
        assertTrue(VideoInfoManager.getAll().isEmpty())
    }
}

/*
 * Checks what a player session does around playback: the keep countdown, the favorite toggle, what
 * going back stores, resuming from that, and the tutorial tip. Setup matches the playback tests:
 * StandIn.start once for the class, and the last PlayerHost closed after each test.
 */
package com.dordeza.rplayer.activity

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoSourceType
import com.dordeza.rplayer.manager.FavoriteManager
import com.dordeza.rplayer.manager.HistoryManager
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.player.VolumeHelper
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.fileToVideoInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerSessionTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            StandIn.start()
        }
    }

    @After
    fun close() = PlayerHost.closeLast()

    @Test
    fun keepCountdownPausesThenResumes() {
        // A 5 s setting. At 4800 ms the wait view and the pause still hold; by 5200 ms both have
        // ended.
        UserDefault.settingGlasses = 5
        val p = PlayerHost().open()
        p.touch()
        p.click(R.id.player_btn_keep)
        assertFalse(p.activity.playerHolder.isPlaying())
        assertNotNull(p.activity.findViewById(R.id.player_wait_phone))
        p.run(4800)
        assertFalse(p.activity.playerHolder.isPlaying())
        p.run(400)
        assertNull(p.activity.findViewById(R.id.player_wait_phone))
        assertTrue(p.activity.playerHolder.isPlaying())
    }

    @Test
    fun favoriteButtonAddsAndRemoves() {
        val p = PlayerHost().open()
        p.touch()
        // Each click toggles. The first adds the video, selects the button and shows the added
        // toast; the second removes the video and clears the selection.
        p.click(R.id.player_btn_favorite)
        assertTrue(FavoriteManager.has(p.videos[0].vid))
        assertTrue(p.activity.findViewById<View>(R.id.player_btn_favorite).isSelected)
        assertEquals(p.activity.getString(R.string._Added_to_Favorites), p.text(R.id.toast_item_textView))
        p.click(R.id.player_btn_favorite)
        assertFalse(FavoriteManager.has(p.videos[0].vid))
        assertFalse(p.activity.findViewById<View>(R.id.player_btn_favorite).isSelected)
    }

    @Test
    fun backStoresProgressHistoryAndModeAndPlaybackResumes() {
        // Two videos, the first in Normal source mode, play for 2000 ms before back is pressed.
        val p = PlayerHost(2).also { it.videos[0].playMode = PlayModeData(VideoSourceType.Normal) }.open()
        p.run(2000)
        val decor = p.activity.window.decorView
        // Down then up, as a real key press sends them.
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(p.activity.isFinishing)
        // Takes the finishing activity through pause, stop and destroy before the stores and
        // receivers are read.
        p.controller.pause().stop().destroy()
        // The closed player listens for volume changes no more.
        assertTrue(shadowOf(p.host.application).getReceiversForIntent(Intent(VolumeHelper.VOLUME_CHANGE_ACTION)).isEmpty())
        val vid = p.videos[0].vid
        // The stored first time matches the 2000 ms played (1500..2500). The video is in history,
        // and Normal becomes the last play mode.
        assertTrue(VideoInfoManager.getInfo(vid)!!.firstTime in 1500..2500)
        assertTrue(HistoryManager.has(vid))
        assertEquals(VideoSourceType.Normal, UserDefault.lastPlayModeData.sourceType)

        // The play list is rebuilt from the same files as Local videos before reopening, and the
        // first video then starts at the stored position.
        PlayerContext.playList = p.videos.map { fileToVideoInfo(File(it.url), PlayVideoType.Local) }
        p.open()
        assertTrue(p.progress in 1500..2500)
        // Next moves to the second video. Once it plays, the controls show and the keep button
        // stays hidden.
        p.click(R.id.player_btn_next)
        p.until { p.activity.playerHolder.isPlaying() }
        assertTrue(p.activity.ctrlHolder.isShow)
        assertEquals(View.GONE, p.activity.findViewById<View>(R.id.player_btn_keep).visibility)
    }

    @Test
    fun tutorialTipShowsUntilTheUserTriesIt() {
        val p = PlayerHost().open()
        // 800 ms after the touch the display-options tip is shown. Opening settings marks the
        // style tutorial done and removes the tip view.
        p.touch(wait = 800)
        val tip = p.activity.getString(R.string._Tap_here_to_set_more_display_options)
        assertEquals(tip, p.text(R.id.textView))
        p.click(R.id.player_btn_setting)
        assertTrue(UserDefault.tutorialData.style)
        assertNull(p.activity.findViewById(R.id.textView))
    }
}

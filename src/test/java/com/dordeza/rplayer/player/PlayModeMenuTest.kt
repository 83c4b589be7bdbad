package com.dordeza.rplayer.player

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.player.PlayerHost.engine
import com.dordeza.rplayer.player.PlayerHost.idle
import com.dordeza.rplayer.utils.RPlayerData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayModeMenuTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    private fun setVip(vip: Boolean) {
        // Stored the way UserManager stores a member answer from the server.
        val setter = UserManager::class.java.getDeclaredMethod("setRplayerData", RPlayerData::class.java)
        setter.isAccessible = true
        setter.invoke(UserManager, RPlayerData(!vip, "2024-01-01", "2099-01-01"))
    }

    /** Opens the 3D menu from the control bar, picks the Living room scene and closes the menu. */
    private fun pickLivingRoom(): PlayerActivity {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_3d).performClick()
        idle(500)
        val list = player.findViewById<RecyclerView>(R.id.playModeMenu_recyclerView)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.playModeMenu_menuView_child_item_textView)?.text == "Living room"
        }
        row.performClick()
        idle()
        player.findViewById<View>(R.id.playModeMenu_bg).performClick()
        idle(500)
        return player
    }

    @Test
    fun nonVipGetsPurchasePromptAndDefaultModeOnReturn() {
        setVip(false)
        val player = pickLivingRoom()
        assertEquals(listOf(2, 0, 0, 3, 1), (engine(player, "videoMode") as IntArray).toList())
        assertEquals(1, engine(player, "renderScene"))
        idle(60_000)
        assertEquals(IAPActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        PlayerHost.controller.pause().stop().restart().start().resume()
        idle()
        assertEquals(listOf(2, 0, 0, 0, 1), (engine(player, "videoMode") as IntArray).toList())
    }

    @Test
    fun vipKeepsVipMode() {
        setVip(true)
        val player = pickLivingRoom()
        idle(60_000)
        assertNull(shadowOf(player).nextStartedActivity)
        PlayerHost.controller.pause().stop().restart().start().resume()
        idle()
        assertEquals(listOf(2, 0, 0, 3, 1), (engine(player, "videoMode") as IntArray).toList())
        setVip(false)
    }
}

/*
 * Exercises the play-mode menu in three cases: the Living room scene picked by a non-member and by
 * a member, and glasses and the Stacked layout switched on in 360 mode. Each case is checked
 * against the engine's videoMode array and, for the scene, renderScene. Membership is set through
 * UserManager's private setter by reflection, and the member test sets it back to non-member at
 * its end. For a non-member, a minute of looper time leads to the purchase screen, and a full
 * activity restart takes the fourth videoMode value back from 3 to 0. For a member no screen opens
 * and the value stays at 3.
 */
package com.dordeza.rplayer.player

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
import org.junit.After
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

    @After fun close() = PlayerHost.close()

    private fun setVip(vip: Boolean) {
        // Stored the way UserManager stores a member answer from the server.
        val setter = UserManager::class.java.getDeclaredMethod("setRplayerData", RPlayerData::class.java)
        setter.isAccessible = true
        // The first constructor value is the opposite of vip, and the two dates are passed as they
        // are.
        setter.invoke(UserManager, RPlayerData(!vip, "2024-01-01", "2099-01-01"))
    }

    /** Opens the 3D menu from the control bar, picks the Living room scene and closes the menu. */
    private fun pickLivingRoom(): PlayerActivity {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_3d).performClick()
        idle(500)
        // menuRow matches rows by title text, so renaming the scene breaks this lookup.
        PlayerHost.menuRow(player, "Living room").performClick()
        idle()
        player.findViewById<View>(R.id.playModeMenu_bg).performClick()
        idle(500)
        return player
    }

    @Test
    fun nonVipGetsPurchasePromptAndDefaultModeOnReturn() {
        setVip(false)
        val player = pickLivingRoom()
        // Living room shows as 3 in the fourth videoMode value and as 1 in renderScene.
        assertEquals(listOf(2, 0, 0, 3, 1), (engine(player, "videoMode") as IntArray).toList())
        assertEquals(1, engine(player, "renderScene"))
        idle(60_000)
        assertEquals(IAPActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        // A full pause, stop, restart, start and resume of the activity, as on the user's return
        // from the purchase screen.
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
        // UserManager state outlives this test, so membership is set back to non-member.
        setVip(false)
    }

    @Test
    fun panoramaInGlassesReachesTheEngine() {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_360).performClick()
        idle(500)
        assertEquals(listOf(1, 0, 0, 0, 1), (engine(player, "videoMode") as IntArray).toList())
        // A finger on the VR Glasses switch.
        val glasses = PlayerHost.menuRow(player, "VR Glasses").findViewById<View>(R.id.playModeMenu_menuView_child_item_switch)
        val t = SystemClock.uptimeMillis()
        // The switch gets a real down/up touch pair at (5, 5) rather than performClick, so its own
        // touch handling runs.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) glasses.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5f, 5f, 0))
        idle()
        // The glasses switch moves the second videoMode value from 0 to 1, and Stacked then sets
        // it to 3.
        assertEquals(listOf(1, 1, 0, 0, 1), (engine(player, "videoMode") as IntArray).toList())
        PlayerHost.menuRow(player, "Stacked").performClick()
        idle()
        assertEquals(listOf(1, 3, 0, 0, 1), (engine(player, "videoMode") as IntArray).toList())
    }
}

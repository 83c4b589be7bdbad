/*
 * Drives the display-setting and filter panels of an open player by taps, then checks two things.
 * The first is the arrays the software engine was last handed, read through PlayerHost.engine. The
 * second is the value in UserDefault, which is checked only after the panel's background is tapped
 * and half a second of looper time has run.
 */
package com.dordeza.rplayer.player

import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.player.PlayerHost.engine
import com.dordeza.rplayer.player.PlayerHost.idle
import com.dordeza.rplayer.utils.PlayDisplayFilterData
import com.dordeza.rplayer.utils.PlayDisplayStyleData
import com.dordeza.rplayer.utils.UserDefault
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayPanelsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.start() }
    }

    @After fun close() = PlayerHost.close()

    @Test
    fun glassesStyleIsStoredAndReachesTheEngine() {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_setting).performClick()
        idle(500)
        assertEquals("Flat", player.findViewById<TextView>(R.id.player_display_setting_flat_label).text)
        player.findViewById<View>(R.id.player_display_setting_flatView).performClick()
        // Tapping at the far end sets the ipd slider to its maximum, which is expected as ipd 1 in
        // the stored style data and 100 in the render parameters.
        player.findViewById<SeekBar>(R.id.player_display_setting_ipd_seekbar).tapAt(1f)
        // Flat style in glasses mode; the ipd goes with the render parameters in hundredths.
        assertEquals(listOf(1, 0.6f, 0f, 1), (engine(player, "displayStyle") as Array<*>).take(4))
        // In this array the ipd sits at index 5.
        assertEquals(100, (engine(player, "renderParams") as Array<*>)[5])
        player.findViewById<View>(R.id.playDisplaySetting_bg).performClick()
        idle(500)
        assertEquals(PlayDisplayStyleData(style = 1, ipd = 1f), UserDefault.displayStyleData)
    }

    @Test
    fun filterIsStoredAndReachesTheEngine() {
        val player = PlayerHost.open()
        player.findViewById<View>(R.id.player_btn_filter).performClick()
        idle(500)
        val group = player.findViewById<ViewGroup>(R.id.group)
        // Panel parts are found by child position. Child 4 of the group is the Pencil option, with
        // its label as second child. Child 0 holds the slider rows, each with its SeekBar as third
        // child. Reordering that layout breaks these casts.
        val pencil = group.getChildAt(4) as ViewGroup
        assertEquals("Pencil", (pencil.getChildAt(1) as TextView).text)
        pencil.performClick()
        // The first slider row is tapped at its end and the third at its start.
        val sliders = group.getChildAt(0) as ViewGroup
        ((sliders.getChildAt(0) as ViewGroup).getChildAt(2) as SeekBar).tapAt(1f)
        ((sliders.getChildAt(2) as ViewGroup).getChildAt(2) as SeekBar).tapAt(0f)
        // The render parameters start with the filter index 3 followed by the slider values 100,
        // -100 and 0. The stored filter data lists the same values with the index last.
        assertEquals(listOf(3, 100, -100, 0), (engine(player, "renderParams") as Array<*>).take(4))
        player.findViewById<View>(R.id.playDisplaySetting_bg).performClick()
        idle(500)
        assertEquals(PlayDisplayFilterData(100, -100, 0, 3), UserDefault.displayFilterData)
    }
}

/*
 * Walks the Settings screen once. It records 21 stored UserDefault values, changes every switch,
 * every stepper and two choice rows, and expects each value to differ from its default. A second
 * Settings screen must show the same values, read back from storage. The test then checks the
 * tutorial reset, the mapping pad's close button and Reset all, which restores the defaults with
 * one known exception.
 */
package com.dordeza.rplayer.screens

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.sub.SettingActivity
import com.dordeza.rplayer.utils.TutorialData
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.widget.StepperView
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    /**
     * The list order fixes the indices used later, such as index 10 in the Reset all check.
     */
    private fun stored() = with(UserDefault) {
        listOf(hardware, settingForward, settingGlasses, autoRecenter, settingProgress, settingMode, settingSpeed, settingFov,
            settingTips, settingHead, settingNodLevel, settingLook, settingLookOri, settingLookDuration, settingPress,
            settingDoubleTaps, settingBarAlpha, settingBarScale, settingWeb, settingShort, settingLow)
    }

    /** What each row shows on its right: a switch, a stepper's value or the chosen entry. */
    private fun shownValues(a: Activity) = rows(a).mapNotNull { r ->
        val switch = r.findViewById<SwitchCompat>(R.id.switchView)
        val stepper = r.findViewById<StepperView>(R.id.stepperView)
        // Each row that shows a value gives one entry: a switch's checked state, a stepper's texts
        // joined, or the right title's text, tried in that order. Rows with none of these are
        // dropped by mapNotNull.
        when {
            switch?.visibility == View.VISIBLE -> switch.isChecked.toString()
            stepper?.visibility == View.VISIBLE -> texts(stepper).joinToString()
            r.findViewById<TextView>(R.id.rightTitleView)?.visibility == View.VISIBLE -> r.findViewById<TextView>(R.id.rightTitleView).text.toString()
            else -> null
        }
    }

    private fun choose(a: SettingActivity, title: String, entry: String) {
        // Opens the row's picker. The entry is found by its text inside the top layer's container,
        // and its parent view takes the click.
        row(a, title).performClick()
        (find(a.topLayer.findViewById(R.id.container), entry)!!.parent as View).performClick(); idle(300)
    }

    @Test
    fun everySettingIsStoredAndShownAgain() {
        val more = more()
        val setting = open<SettingActivity>(tap(more, row(more, "Settings"))!!)
        val defaults = stored()
        val shownBefore = shownValues(setting)
        // + on a stepper at its top value keeps it there.
        val opacity = row(setting, "Bar opacity").findViewById<View>(R.id.addBtn)
        // Bar opacity starts at its maximum of 100, so its + button is disabled.
        assertFalse(opacity.isEnabled)
        opacity.performClick()
        assertEquals(100, UserDefault.settingBarAlpha)
        for (r in rows(setting)) {
            r.findViewById<SwitchCompat>(R.id.switchView)?.takeIf { it.visibility == View.VISIBLE }?.performClick()
            // Each stepper moves one step, up when + is enabled and otherwise down, so a stepper
            // at its top still changes.
            r.findViewById<StepperView>(R.id.stepperView)?.takeIf { it.visibility == View.VISIBLE }?.let { s ->
                s.findViewById<View>(R.id.addBtn).takeIf { it.isEnabled }?.performClick() ?: s.findViewById<View>(R.id.subBtn).performClick()
            }
        }
        choose(setting, "Head sensitivity", "Low")
        choose(setting, "Look direction", "Lower right")
        val changed = stored()
        assertTrue(defaults.zip(changed).none { (a, b) -> a == b })
        // filterIsInstance keeps only the Int-typed settings, in list order, after the changes.
        assertEquals(listOf(20, 11, 2, 3, 3, 90, 90), changed.filterIsInstance<Int>())

        val again = open<SettingActivity>(tap(more, row(more, "Settings"))!!)
        // A newly opened screen must show what the changed one shows, so the values come from
        // storage.
        assertEquals(shownValues(setting), shownValues(again))
        assertNotEquals(shownBefore, shownValues(again))
        assertTrue("20s" in shownValues(again) && "Low" in shownValues(again))

        UserDefault.tutorialData = TutorialData(threed = true, nod = 2)
        row(again, "Reset tutorial").performClick()
        find(again.topLayer, "OK")!!.performClick(); idle(500)
        assertEquals(TutorialData(), UserDefault.tutorialData)

        row(again, "View mapping").performClick(); idle(400)
        // The mapping pad is the last child added to the top layer, and closing it detaches it.
        val pad = again.topLayer.getChildAt(again.topLayer.childCount - 1)
        assertNotNull(pad.findViewById<View>(R.id.closeBtn))
        pad.findViewById<View>(R.id.closeBtn).performClick(); idle(500)
        assertNull(pad.parent)

        row(again, "Reset all").performClick()
        assertTrue("All settings have been reset" in shown(again))
        // Waits out the reset message before the stored values are read.
        idle(3100)
        // Reset all sets the head sensitivity to High (0); its first default is Medium (1).
        assertEquals(defaults.toMutableList().also { it[10] = 0 }, stored())
        assertTrue((rows(again).first { "Hardware decoder" in texts(it) } as LinearLayout).findViewById<SwitchCompat>(R.id.switchView).isChecked)
    }
}

/*
 * Checks the feedback screen reached from More. Text that is too short is refused, and a valid
 * message is sent. StandIn writes each sent message as one JSON line in feedback.jsonl, and a
 * fourth submission is refused with the limit message before the screen closes.
 */
package com.dordeza.rplayer.screens

import android.widget.EditText
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.sub.FeedbackActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    private val store = File(StandIn.dataDir, "feedback.jsonl")
    /**
     * A missing file reads as no entries. Counts are taken relative to before, since earlier tests
     * may already have written lines.
     */
    private fun stored() = if (store.exists()) store.readLines().map { JSONObject(it) } else emptyList()

    @Test
    fun feedbackIsStoredAtMostThreeTimesAnHour() {
        val more = more()
        val feedback = open<FeedbackActivity>(tap(more, row(more, "意见反馈"))!!)
        val content = feedback.findViewById<EditText>(R.id.contentView)
        val submit = feedback.findViewById<TextView>(R.id.submitBtn)
        val before = stored().size

        content.setText("too short")
        submit.performClick(); idle()
        assertTrue(feedback.getString(R.string.Feedback_alert) in shown(feedback))
        assertEquals(before, stored().size)

        content.setText("The player stops after the first minute of every clip.")
        feedback.findViewById<EditText>(R.id.contactView).setText("me@mail.example")
        // The counter shows the content's 54 characters against a limit of 200.
        assertEquals("54 / 200", feedback.findViewById<TextView>(R.id.limitView).text.toString())
        for (n in 1..3) {
            submit.performClick()
            StandIn.idleUntil { stored().size == before + n }
        }
        StandIn.idleUntil { feedback.getString(R.string.Feedback_send_success) in shown(feedback) }
        val sent = stored().drop(before)
        assertEquals(3, sent.size)
        assertEquals("stand-in-feedback-token", sent[0].getString("token"))
        // The logs field holds a JSON object as a string, so it is parsed a second time.
        val log = JSONObject(sent[0].getString("logs"))
        assertEquals(listOf("Feedback", "The player stops after the first minute of every clip.", "me@mail.example"),
            listOf(log["type"], log["content"], log["contact"]))

        submit.performClick(); idle()
        assertTrue(feedback.getString(R.string.Feedback_limit) in shown(feedback))
        assertEquals(before + 3, stored().size)
        // Three seconds after the limit message, the screen must be finishing.
        idle(3100)
        assertTrue(feedback.isFinishing)
    }
}

/*
 * Shows a feedback form with a 200-character message box and a contact field, and posts the
 * message to /Logs/Create through TJServer. A submit tap passes three checks in order: a message
 * longer than ten characters, then FeedLimitManager.canSend, then the request itself. Each failed
 * check shows a yellow alert and stops there. The token sent comes from the logged-in user or from
 * the configured feedback token. The keyboard is hidden whenever the activity pauses.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.utils.TJServer
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.androidSdkVersion
import com.dordeza.rplayer.utils.channel
import com.dordeza.rplayer.utils.getVersion
import com.dordeza.rplayer.utils.model
import com.dordeza.rplayer.utils.resColor
import com.dordeza.rplayer.utils.resString

import org.json.JSONObject

class FeedbackActivity : BaseActivity() {
    /**
     * This one cap drives both the input filter and the counter text.
     */
    private val MAX_CHAR_COUNT = 200

    private lateinit var navBackBtn : ImageButton
    private lateinit var navBtn1 : ImageButton
    private lateinit var navTitleView : TextView
    private lateinit var contentView : EditText
    private lateinit var mailView : EditText
    private lateinit var limitView : TextView
    private lateinit var submitBtn : TextView

    companion object {
        /**
         * A plain intent with no extras, since the activity reads no intent data.
         */
        fun start(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        findViewById<View>(R.id.iapTextView).visibility = View.GONE

        navBackBtn = findViewById(R.id.nav_back_btn)
        navBtn1 = findViewById(R.id.nav_btn1)
        navTitleView = findViewById(R.id.nav_titleView)
        mailView = findViewById(R.id.contactView)
        limitView = findViewById(R.id.limitView)
        submitBtn = findViewById(R.id.submitBtn)

        navBtn1.setImageResource(R.drawable.cell_delete)
        navBackBtn.setOnClickListener { finish() }
        navTitleView.text = ""
        // contentView is assigned a few lines below. This lambda reads it only when tapped, after
        // onCreate has finished.
        navBtn1.setOnClickListener { contentView.setText("") }

        // 设置 EditText 的最大字符数
        contentView = findViewById(R.id.contentView)
        contentView.filters = arrayOf(InputFilter.LengthFilter(MAX_CHAR_COUNT))

        // 显示字符计数
        contentView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val currentLength = s?.length ?: 0
                // The counter is set only on text changes, so it keeps its layout text until the
                // first edit.
                limitView.text = "${currentLength} / ${MAX_CHAR_COUNT}"

                // LengthFilter stops input at 200, so reaching the cap exactly is the only case
                // shown in red.
                if (currentLength == MAX_CHAR_COUNT) {
                    limitView.setTextColor(resColor(R.color.red))
                } else {
                    limitView.setTextColor(resColor(R.color.text_subtitle))
                }
            }
        })

        submitBtn.text = resString(R.string.Submit)
        submitBtn.setOnClickListener {

            // Example: a 10-character message is rejected and an 11-character one passes. Spaces
            // count toward the length.
            if (contentView.text.length <= 10) {
                AlertManager.showWithIcon(
                    topLayer,
                    resString(R.string.Feedback_alert),
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow,
                    5000
                ) {

                }
                return@setOnClickListener
            }

            // When canSend returns true it has already recorded a timestamp, so this slot is used
            // even if the request below fails.
            var canSend = FeedLimitManager.canSend()

            if (!canSend) {
                AlertManager.showWithIcon(
                    topLayer,
                    resString(R.string.Feedback_limit),
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow,
                    5000
                ) {

                }
                return@setOnClickListener
            }

            // 1.token
            val defaultToken = GlobalValues.configData.feedback.token
            // Logged-in users send their own token, and everyone else uses the token from the
            // loaded configuration.
            val token = if (UserDefault.userInfo.isLogin()) { UserDefault.userInfo.token } else { defaultToken}

            // 2. logs
            val json = JSONObject()
            json.put("token", token)

            val log = JSONObject()
            log.put("type", "Feedback")
            log.put("content", contentView.text)
            log.put("contact", mailView.text)
            // Channel, model, SDK level and app version are joined with spaces into one device
            // line.
            log.put("device", "${channel} ${model} ${androidSdkVersion} ${getVersion(this)}")
            // The log is nested under "logs" as an indented JSON string, not as a JSON object.
            json.put("logs", log.toString(4))

            TJServer.request(
                "/Logs/Create",
                "POST",
                json,
                successBool = {
                    AlertManager.showWithIcon(
                        topLayer,
                        resString(R.string.Feedback_send_success),
                        R.drawable.alert_success_1,
                        AlertManager.ColorType.Green
                    ) {
                        // finish is passed only to the success alert. The error alert gets an
                        // empty lambda, which leaves the form and its text in place for another
                        // try.
                        finish()
                    }
                },
                onError = {
                    AlertManager.showWithIcon(
                        topLayer,
                        resString(R.string.Feedback_send_failed),
                        R.drawable.alert_warn,
                        AlertManager.ColorType.Yellow
                    ) {}
                }
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Hiding on pause keeps the keyboard from staying up after the screen leaves the
        // foreground.
        hideIME()
    }

    private fun hideIME() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The call is made for both fields, and both lose focus, since either one may be the field
        // being edited.
        inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)
        inputMethodManager.hideSoftInputFromWindow(mailView.windowToken, 0)
        contentView.clearFocus()
        mailView.clearFocus()
    }
}

/*
 * Shows a login screen whose button starts WXManager.login() and whose two links open bundled HTML
 * pages in WebViewActivity. Completion happens later: onResume looks for a non-empty code in the
 * companion object, sends it to UserManager.login under a loading indicator, and reports the
 * outcome with an alert.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.manager.WXManager
import com.dordeza.rplayer.utils.isWeChatInstalled
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.viewHolder.LoadingViewHolder
import com.dordeza.rplayer.viewHolder.LoginDialogViewHolder

class LoginActivity: BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }

        /**
         * Shared by every instance, and an empty string means no login is pending. It is cleared
         * only inside the UserManager.login callback, whichever way that call ends.
         */
        var code: String = "";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login);

        val button = findViewById<ImageButton>(R.id.close_btn)
        val btnLayout = findViewById<RelativeLayout>(R.id.btn)
        val checkBox = findViewById<CheckBox>(R.id.checkBox)
        val link0 = findViewById<TextView>(R.id.link0)
        val link1 = findViewById<TextView>(R.id.link1)

        val activity: BaseActivity = this

        // The install check comes first, so when isWeChatInstalled reports false, neither the
        // checkbox nor the dialog is consulted.
        btnLayout.setOnClickListener {
            if (isWeChatInstalled(activity)) {
                if (checkBox.isChecked) {
                    WXManager.login()
                } else {
                    // With the box unticked, login starts only from this dialog's callback. The
                    // callback ticks the box first, so a later click skips the dialog.
                    LoginDialogViewHolder(activity.topLayer) {
                        checkBox.isChecked = true
                        WXManager.login()
                    }
                }
            } else {
                AlertManager.showWithIcon(activity.topLayer, "请先安装微信", R.drawable.alert_warn, AlertManager.ColorType.Yellow) {  }
            }
        }

        link0.setOnClickListener {
            WebViewActivity.start(activity, "file:///android_asset/html/yhxy.html", resString(R.string.TermsofUse))
        }

        link1.setOnClickListener {
            WebViewActivity.start(activity, "file:///android_asset/html/yszc.html", resString(R.string._Privacy_Policy))
        }

        button.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        if (code.length > 0) {
            // dismiss is the function returned by show. It is called first in the callback, so the
            // indicator is gone before either alert appears.
            val dismiss = LoadingViewHolder.show(topLayer)

            UserManager.login(this, code) { success ->
                dismiss()
                if (success) {
                    AlertManager.showWithIcon(topLayer, "登录成功", R.drawable.alert_success_1, AlertManager.ColorType.Green_light) {
                        // Set inside the alert's completion, just before finish(), so the flag is
                        // raised only after a successful login.
                        GlobalValues.needRefreshVip = true
                        finish()
                    }
                } else {
                    AlertManager.showWithIcon(topLayer, "登录失败", R.drawable.alert_warn, AlertManager.ColorType.Yellow) {

                    }
                }
                code = ""
            }
        }
    }
}

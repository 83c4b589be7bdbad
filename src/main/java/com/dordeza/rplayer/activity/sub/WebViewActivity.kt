/*
 * Shows a web page inside the app. The start function puts a URL and a title into the launching
 * intent. onCreate reads them back, hides the unused header controls, sets the title, makes the
 * back button close the screen and loads the URL in a WebView with JavaScript on.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity

class WebViewActivity: BaseActivity() {

    companion object {
        /**
         * Launching through here sets both the "url" and "title" extras that onCreate reads with
         * non-null assertions.
         */
        fun start(context: Context, url: String, title: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        this.findViewById<View>(R.id.iapTextView).visibility = View.GONE

        val navBackBtn = this.findViewById<ImageButton>(R.id.nav_back_btn)
        val navBtn1 = this.findViewById<ImageButton>(R.id.nav_btn1)
        val navBtn2 = this.findViewById<ImageButton>(R.id.nav_btn2)
        val navBtn3 = this.findViewById<ImageButton>(R.id.nav_btn3)
        val navBtn4 = this.findViewById<ImageButton>(R.id.nav_btn4)
        val navTitleView = this.findViewById<TextView>(R.id.nav_titleView)
        val webView = this.findViewById<WebView>(R.id.webView)

        // Only the back button is used on this screen, so the other four header buttons stay
        // hidden.
        navBtn1.visibility = View.GONE
        navBtn2.visibility = View.GONE
        navBtn3.visibility = View.GONE
        navBtn4.visibility = View.GONE

        // This throws if the intent has no "title" extra; start always supplies one.
        val title = intent.getStringExtra("title")!!

        navTitleView.text = title

        navBackBtn.setOnClickListener {
            this.finish()
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        val url = intent.getStringExtra("url")!!
        webView.loadUrl(url)

    }
}

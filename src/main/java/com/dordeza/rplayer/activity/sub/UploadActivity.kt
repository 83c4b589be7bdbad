/*
 * Runs an upload page that, on Wi-Fi, starts an UploadServer on port 6060 for the folder passed in
 * through the "path" extra and shows the address to reach it. Setup all happens in onCreate: the
 * nav bar is trimmed to the back button, the picture area is sized once its width is known, and
 * the server is created and started. The address and copy button appear only after wasStarted()
 * reports success. The back button asks for confirmation while isUploading is true, and onDestroy
 * stops the server, so it lives only as long as this screen.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.UploadServer
import com.dordeza.rplayer.utils.copyToClipboard
import com.dordeza.rplayer.utils.getIP
import com.dordeza.rplayer.utils.isWifi
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.toast

class UploadActivity : BaseActivity() {
    /**
     * Stays null when there is no Wi-Fi or when construction or start throws, and every use below
     * allows for that.
     */
    private var server: UploadServer? = null
    private lateinit var folderPath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        findViewById<View>(R.id.iapTextView).visibility = View.GONE

        val backBtn = findViewById<ImageButton>(R.id.nav_back_btn)
        val navBtn1 = findViewById<ImageButton>(R.id.nav_btn1)
        val navBtn2 = findViewById<ImageButton>(R.id.nav_btn2)
        val navBtn3 = findViewById<ImageButton>(R.id.nav_btn3)
        val navBtn4 = findViewById<ImageButton>(R.id.nav_btn4)
        val titleView = findViewById<TextView>(R.id.nav_titleView)
        navBtn1.visibility = View.GONE
        navBtn2.visibility = View.GONE
        navBtn3.visibility = View.GONE
        navBtn4.visibility = View.GONE
        titleView.visibility = View.GONE

        val imageContainer = findViewById<ViewGroup>(R.id.imageContainer)
        // Runs after layout, when width is known: a 1000 px wide container becomes 520 px high and
        // the IP text gets a top margin of 78 px (15% of 520).
        imageContainer.post {
            val size = imageContainer.width * 0.52f
            val lp = imageContainer.layoutParams
            lp.height = size.toInt()
            imageContainer.layoutParams = lp
            val ipTextView = findViewById<TextView>(R.id.ipTextView)
            val ip_lp = ipTextView.layoutParams as RelativeLayout.LayoutParams
            ip_lp.topMargin = (size * 0.15).toInt()
            ipTextView.layoutParams = ip_lp
        }

        // Throws if the activity is launched without the "path" extra; start() below always
        // supplies it.
        folderPath = this@UploadActivity.intent.getStringExtra("path")!!
        findViewById<TextView>(R.id.titleView1).text = resString(R.string._Step) + " 1"
        findViewById<TextView>(R.id.titleView2).text = resString(R.string._Step) + " 2"

        backBtn.setOnClickListener {
            // Copied into a local val because the property is a mutable var, so the null check and
            // the isUploading read use the same instance.
            val server = server
            if (server != null) {
                if (server.isUploading) {
                    DialogManager.show(topLayer, R.drawable.alert_warn,
                            resString(R.string._Download_is_not_completed__are_you_sure_to_exit_),
                            null, resString(R.string._OK), resString(R.string._Cancel),
                            AlertManager.ColorType.Yellow,
                            object : DialogManager.DialogCall {
                                override fun onConfirm() {
                                    finish()
                                }
                            })
                } else {
                    finish()
                }
            } else {
                finish()
            }
        }

        val copyBtn = findViewById<ImageButton>(R.id.copyBtn)
        copyBtn.visibility = View.GONE

        if (!isWifi()) {
            AlertManager.showWithIcon(topLayer,
                    resString(R.string._Not_connected_to_WI_FI),
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Gray)
        } else {
            // Any exception from creating or starting the server is only logged, leaving the
            // screen open without an address.
            try {
                server = UploadServer(this@UploadActivity, 6060, folderPath)
                server?.start()
            } catch (ioe: Exception) {
                ioe.printStackTrace()
            }
            // A null server compares as not true, so a failed construction keeps the copy button
            // hidden just like a failed start.
            if (server?.wasStarted() == true) {
                val ipTextView = findViewById<TextView>(R.id.ipTextView)
                // The port here must stay the same as the one passed to UploadServer above, or the
                // shown address points nowhere.
                ipTextView.text = "http://" + getIP() + ":" + 6060
                copyBtn.setOnClickListener {
                    copyToClipboard(this@UploadActivity, ipTextView.text.toString())
                    toast(this@UploadActivity, resString(R.string.Copied))
                }
                copyBtn.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe call because the server is null when Wi-Fi was missing or creation failed.
        server?.stop()
    }

    companion object {
        /**
         * Puts the folder under the "path" key that onCreate reads back with a non-null assertion.
         */
        fun start(context: Context, path: String) {
            val intent = Intent(context, UploadActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }
}

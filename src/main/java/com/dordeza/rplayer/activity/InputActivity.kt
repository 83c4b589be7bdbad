/*
 * Lets the user type a video address and play it. Tapping play first checks for a network, then
 * parses the trimmed text and rejects it unless both a scheme and a host are found. A valid
 * address is turned into a video info object, and its metadata is loaded while a loading view
 * covers the screen. On success, the info and its cached thumbnail are stored if that video is not
 * known yet, the shared PlayerContext is set to a one-item list, and PlayerActivity is opened. The
 * soft keyboard is dismissed whenever the screen pauses.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.utils.hasNetwork
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.urlToVideoInfo
import com.dordeza.rplayer.viewHolder.LoadingViewHolder

class InputActivity : BaseActivity() {

    private lateinit var navBackBtn: ImageButton
    private lateinit var navBtn1: ImageButton
    private lateinit var navTitleView: TextView
    private lateinit var inputView: EditText
    private lateinit var playBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input)

        // The iapTextView from the layout is hidden on this screen.
        findViewById<View>(R.id.iapTextView).visibility = View.GONE

        navBackBtn = findViewById(R.id.nav_back_btn)
        navBtn1 = findViewById(R.id.nav_btn1)
        navTitleView = findViewById(R.id.nav_titleView)
        inputView = findViewById(R.id.inputView)
        playBtn = findViewById(R.id.playBtn)

        // The second nav button shows a delete icon and acts as the clear button for the input
        // field.
        navBtn1.setImageResource(R.drawable.cell_delete)

        navBackBtn.setOnClickListener {
            finish()
        }

        navTitleView.text = ""

        navBtn1.setOnClickListener {
            // Clears the field by replacing its contents with a new empty Editable.
            inputView.text = Editable.Factory.getInstance().newEditable("")
        }

        playBtn.text = resString(R.string._Play)
        playBtn.setOnClickListener {
            // Without a network, an alert is shown and nothing is parsed or loaded.
            if (!hasNetwork()){
                AlertManager.showWithIcon(
                    topLayer,
                    resString(R.string._No_internet_connection),
                    R.drawable.blank_wifi,
                    AlertManager.ColorType.Gray
                )
                return@setOnClickListener
            }
            // The same trimmed text is parsed here and later handed to urlToVideoInfo.
            val text = inputView.text.toString().trim()
            var uri: Uri?= null
            var scheme: String? = null
            var host: String? = null
            try {
                uri = Uri.parse(text)
                scheme = uri.scheme
                host = uri.host
            }catch (e: Exception){
                e.printStackTrace()
            }
            // Input with no scheme or no host, such as a bare word like "hello", is rejected with
            // the invalid URL alert.
            if (uri == null || scheme == null || host == null){
                AlertManager.showWithIcon(
                    topLayer,
                    resString(R.string._Invalid_URL),
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Gray
                )
                return@setOnClickListener
            }
            // show returns the function that removes the loading view; the callback calls it first
            // on every outcome.
            val hideFun = LoadingViewHolder.show(topLayer)
            val targetVideoInfo = host.urlToVideoInfo(text, host, videoType = PlayVideoType.URL)
            VideoInfoManager.loadMetaData(
                this,
                targetVideoInfo,
                null ,
                false
            ){ _,_ ->
                hideFun()
                // A failed metadata load shows the invalid URL alert and never reaches the player.
                if (targetVideoInfo.isFail){
                    AlertManager.showWithIcon(
                        topLayer,
                        resString(R.string._Invalid_URL),
                        R.drawable.alert_warn,
                        AlertManager.ColorType.Gray
                    )
                    return@loadMetaData
                }
                // Only a video whose vid is not stored yet gets its cached bitmap written to
                // imagePath and its info saved.
                if (!VideoInfoManager.hasInfo(targetVideoInfo.vid)){
                    val bitmap = ImageManager.getCacheBitmap(targetVideoInfo.imagePath)
                    if (bitmap != null) ImageManager.saveImage(bitmap,targetVideoInfo.imagePath)
                    VideoInfoManager.saveInfo(targetVideoInfo)
                }
                // PlayerContext is filled in before PlayerActivity.start is called, with index 0
                // pointing at the single item.
                PlayerContext.playList = listOf(targetVideoInfo)
                PlayerContext.playIndex = 0
                PlayerContext.playFromType = PlayFromType.InputUrl
                if (PlayerContext.playList.isEmpty()) return@loadMetaData
                PlayerActivity.start(this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard so it is not left open when this screen loses the foreground.
        hideIME()
    }

    private fun hideIME(){
        val im = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses inputView's window token so the keyboard opened for this field is hidden.
        im.hideSoftInputFromWindow(inputView.windowToken,0)
        inputView.clearFocus()
    }

    companion object{

        fun start(context: Context){
            val intent = Intent(context, InputActivity::class.java)
            context.startActivity(intent)
        }
    }
}

/*
 * An in-app browser screen that loads pages in a WebView and injects a script that keeps reporting
 * each page's video sources back through a JavaScript bridge named rplayer. onCreate wires the
 * address bar, navigation buttons and history picker. The WebViewClient clears per-page state when
 * a page starts. When a page finishes, it reads the page URL and title to record history and
 * injects the finder script. The bridge drops repeated or unusable sources, loads metadata for the
 * rest, counts short or low-resolution clips toward a one-time alert, filters them by user
 * settings and adds the remaining ones to itemViewHolder. Tapping an item pauses the page's videos
 * and opens the player; isPause, toggled by onPause and onResume, makes the bridge ignore reports.
 */
package com.dordeza.rplayer.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.activity.sub.WebHistoryActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.data.WebHistoryData
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.ImageManager
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.manager.WebHistoryManager
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.getResourcePath
import com.dordeza.rplayer.utils.getScreenSize
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.removeSelf
import com.dordeza.rplayer.utils.resString
import com.dordeza.rplayer.utils.resValue
import com.dordeza.rplayer.utils.urlToVideoInfo
import com.dordeza.rplayer.viewHolder.EmptyViewHolder
import java.util.Collections
import java.util.Date
import kotlin.concurrent.thread

class WebActivity : BaseActivity() {
    private lateinit var webView: WebView
    /**
     * Source URLs already seen on the current page, so that the repeated reports from the polling
     * script are handled only once per page load. The map is synchronized because bridge methods
     * run off the UI thread, while onPageStarted clears it on the UI thread.
     */
    private val videoMap = Collections.synchronizedMap(mutableMapOf<String, VideoInfo>())
    private lateinit var navBackBtn: ImageButton
    private lateinit var inputView: EditText
    private lateinit var maskView: View
    private lateinit var cleanBtn: ImageButton
    private lateinit var contentView: ViewGroup
    private lateinit var backwardBtn: ImageButton
    private lateinit var forwardBtn: ImageButton
    private lateinit var refreshBtn: ImageButton
    private lateinit var historyBtn: ImageButton
    private lateinit var progressView: View
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    internal lateinit var itemViewHolder: VideoItemViewHolder
    /**
     * Set from the page's own location and title after each load and reset to empty when the next
     * page starts. Used for the history entry and as the page context for every VideoInfo built by
     * the bridge.
     */
    internal var webUrl = ""
    /**
     * Last URL given to onPageStarted. It is never reset afterwards, so refresh stays enabled once
     * any page has started.
     */
    private var curUrl = ""
    internal var webTitle = ""
    /**
     * Placeholder shown only when no page is loaded at startup. It is removed by the first
     * onPageStarted.
     */
    private var emptyView: View? = null
    private var isPause = false

    // Alert 相关变量
    private var adVideoCount = 0
    /**
     * Set when the low-quality alert opens and never cleared here, so that alert shows at most
     * once per activity instance. adVideoCount above is likewise never reset, so it accumulates
     * across every page visited on this screen.
     */
    internal var isADAlertShowing = false

    /**
     * Every 500 ms, passes the currentSrc of each video element to rplayer.msg. The interval is
     * never cleared, so the same sources arrive again and again, and videoMap filters them.
     * Elements with no chosen source report an empty string, which msg ignores.
     */
    private val findVideoJs = """
(function () {
    var __rplayer_intervalId = setInterval(function () {
        var __rplayer_videos = document.getElementsByTagName('video');
        for (i = 0; i < __rplayer_videos.length; i++) {
            var __rplayer_video = __rplayer_videos[i];
                rplayer.msg(__rplayer_video.currentSrc);
        }
    }, 500);
})();
""".trimIndent()

    /**
     * Pauses every video element on the page and tries to leave fullscreen. The try block covers
     * pages where webkitExitFullscreen is missing or throws.
     */
    private val pauseAllVideosJs = """
(function () {
    var __rplayer___videos = document.getElementsByTagName('video');
    for (i = 0; i < __rplayer___videos.length; i++) {
        var __rplayer___video = __rplayer___videos[i];
        __rplayer___video.pause();
        try {
            __rplayer___video.webkitExitFullscreen();
        } catch (err) { }
    }
})();
""".trimIndent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        webView = findViewById(R.id.webView)
        navBackBtn = findViewById(R.id.nav_back_btn)
        maskView = findViewById(R.id.maskView)
        inputView = findViewById(R.id.inputView)
        cleanBtn = findViewById(R.id.cleanBtn)
        contentView = findViewById(R.id.contentView)
        backwardBtn = findViewById(R.id.backwardBtn)
        forwardBtn = findViewById(R.id.forwardBtn)
        refreshBtn = findViewById(R.id.refreshBtn)
        historyBtn = findViewById(R.id.historyBtn)
        progressView = findViewById(R.id.progressView)

        // The history screen hands back a chosen address in the "url" extra. It is loaded only
        // when the result is RESULT_OK.
        resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val intent = result.data
                    intent?.getStringExtra("url")?.let { url ->
                        webView.loadUrl(url)
                    }
                }
            }

        // Navigation back button
        navBackBtn.setOnClickListener {
            finish()
        }

        // Mask view
        maskView.setOnClickListener {
            hideIME()
            inputView.clearFocus()
        }
        // The mask starts hidden; only the address bar's focus listener shows it. While shown,
        // tapping it dismisses the keyboard.
        maskView.visibility = View.GONE

        // Input view
        inputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                hideIME()
                inputView.clearFocus()
                var url = inputView.text.toString().trim()
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://$url"
                }
                // The current load is stopped before the new one starts, so the old page's
                // onPageFinished work does not run for it.
                webView.stopLoading()
                webView.loadUrl(url)
                true
            } else {
                false
            }
        }
        // bringToFront raises the mask above the WebView and the item list in its parent's drawing
        // order, so taps on the page are caught while typing.
        inputView.setOnFocusChangeListener { _, hasFocus ->
            maskView.visibility = if (hasFocus) View.VISIBLE else View.GONE
            if (maskView.visibility == View.VISIBLE) {
                maskView.bringToFront()
            }
        }
        inputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Also fires when onPageStarted writes the address programmatically, so the clear
            // button follows both typed and loaded addresses.
            override fun afterTextChanged(s: Editable?) {
                cleanBtn.visibility = if (inputView.text.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        })

        cleanBtn.setOnClickListener {
            inputView.setText("")
        }
        // Sets the initial state, since the watcher reacts only to later changes.
        cleanBtn.visibility = if (inputView.text.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        backwardBtn.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
        forwardBtn.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }
        refreshBtn.setOnClickListener {
            if (curUrl.isNotEmpty()) {
                webView.stopLoading()
                webView.reload()
            }
        }
        historyBtn.setOnClickListener {
            val intent = Intent(this, WebHistoryActivity::class.java)
            resultLauncher.launch(intent)
        }

        // Holds the list of found videos inside contentView. A tap on an item reaches playVideo
        // through this callback.
        itemViewHolder = VideoItemViewHolder(contentView) { videoInfo ->
            playVideo(videoInfo)
        }

        // JavaScript must be on for the finder script and the bridge. Mixed content is allowed so
        // https pages can load http media. The user agent is replaced only when the config value
        // is not blank.
        webView.settings.apply {
            javaScriptEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            if (GlobalValues.configData.webviewUA.isNotBlank()) {
                userAgentString = GlobalValues.configData.webviewUA
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                itemViewHolder.clean()
                webUrl = ""
                webTitle = ""
                videoMap.clear()
                url?.let { nonNullUrl ->
                    curUrl = nonNullUrl
                    var text = nonNullUrl
                    if (text.startsWith("http://")) {
                        text = text.replaceFirst("http://", "")
                    } else if (text.startsWith("https://")) {
                        text = text.replaceFirst("https://", "")
                    }
                    inputView.setText(text)
                }

                emptyView?.removeSelf()
                emptyView = null

                // Called on both start and finish because the WebView's back and forward history
                // can change at either point.
                updateBottomBtns()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                // Runs after each of the two script results below. It writes history only once
                // both the URL and the title are non-empty and the URL is http or https. An
                // address seen before just has its date refreshed, so each address keeps a single
                // entry.
                val handleInfo  = {
                    if (webUrl.isNotEmpty() && webTitle.isNotEmpty() && (webUrl.startsWith("http://") || webUrl.startsWith("https://"))) {
                        if (!WebHistoryManager.has(webUrl)) {
                            val data = WebHistoryData(
                                webUrl,
                                Date().time,
                                webTitle
                            )
                            WebHistoryManager.add(data)
                        } else {
                            WebHistoryManager.getData(webUrl)?.let {
                                it.date = Date().time
                                WebHistoryManager.update(it)
                            }
                        }
                        log("${webTitle}    $webUrl")
                    }
                }
                
                view?.evaluateJavascript("window.location.href") { text ->
                    webUrl = text
                    if (webUrl.startsWith("\"") && webUrl.endsWith("\"")) {
                        webUrl = webUrl.substring(1, webUrl.length - 1)
                    }
                    handleInfo()
                }
                view?.evaluateJavascript("document.title") {
                    var text = it
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length - 1)
                        webTitle = text
                    }
                    if (webTitle.isEmpty()) {
                        webTitle = Uri.parse(webUrl).host ?: ""
                    }
                    handleInfo()
                }
                
                // The script's own result is ignored; the video sources come back through the
                // rplayer bridge.
                view?.evaluateJavascript(findVideoJs) { }
                
                updateBottomBtns()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The progress bar is drawn by horizontal scale from its left edge (pivotX is set to 0
            // below), e.g. 40 gives scaleX 0.4. A value of 0 or 100 hides it.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress in 1..99) {
                    progressView.visibility = View.VISIBLE
                    progressView.scaleX = (newProgress.toFloat() / 100)
                } else {
                    progressView.visibility = View.GONE
                }
            }
        }
        // Exposed to pages as window.rplayer. Its methods are called on a WebView background
        // thread, which is why the blob dialog is posted with runOnUiThread.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun msg(videoUrl: String) {
                // Reports are ignored while this screen is paused. Because the page keeps
                // polling, sources first seen while paused are picked up after onResume clears
                // the flag.
                if (isPause) {
                    return
                }
                // The first report of a non-empty source on this page does the work; every later
                // poll of the same URL is skipped here.
                if (!videoMap.containsKey(videoUrl) && videoUrl.isNotEmpty()) {
                    // The entry goes into the map before the blob check, so an unusable source is
                    // still marked as seen and its alert fires once per page.
                    val videoInfo = urlToVideoInfo(webUrl, videoUrl, webTitle, PlayVideoType.Web)
                    videoMap[videoUrl] = videoInfo
                    log("url = $videoUrl")
                    
                    // A blob: URL is an object URL local to the page and cannot be opened outside
                    // it, so it is dropped. The user is told unless they chose "no more
                    // reminders", which the cancel button stores.
                    if (videoUrl.startsWith("blob:")) {
                        if (UserDefault.alertWebviewBlob) {
                            runOnUiThread {
                                DialogManager.show(
                                    topLayer,
                                    R.drawable.blank_empty,
                                    resString(R.string.Webview_alert_fail_title),
                                    resString(R.string.Webview_alert_fail_subtitle),
                                    resString(R.string._OK),
                                    resString(R.string._No_more_reminders),
                                    AlertManager.ColorType.Yellow,
                                    object : DialogManager.DialogCall {
                                        override fun onConfirm() {}

                                        override fun onCancel() {
                                            UserDefault.alertWebviewBlob = false
                                        }
                                    }
                                )
                            }
                        }
                        return
                    } else if (videoUrl.startsWith("https//")) {
                        videoInfo.url = videoUrl.replaceFirst("https//", "https://")
                    } else if (videoUrl.startsWith("http//")) {
                        videoInfo.url = videoUrl.replaceFirst("http//", "http://")
                    }
                    
                    // Fetches the duration and dimensions of the source. Results marked as failed
                    // are dropped without being counted or shown.
                    VideoInfoManager.loadMetaData(
                        this@WebActivity,
                        videoInfo,
                        null,
                        false
                    ) { info, _ ->
                        if (info.isFail) {
                            return@loadMetaData
                        }
                        // The settings are stored as "filter" flags: settingShort being true means
                        // short clips are hidden, so each enable flag is its negation.
                        val enableShort = !UserDefault.settingShort
                        val enableLow = !UserDefault.settingLow
                        
                        // 检测条件
                        val lessThan30s = info.duration < 31 * 1000      // 30s
                        // Compares the pixel count against 192*192 = 36864, e.g. 160x160 = 25600
                        // is low, while 320x180 = 57600 is not.
                        val lowResolution = info.videoWidth * info.videoHeight < 192 * 192
                        
                        // Alert: 视频少于30s或像素数小于192x192
                        if (lessThan30s || lowResolution) {
                            // The counter rises before filtering, so clips hidden by the settings
                            // still count toward the alert.
                            adVideoCount++
                        }
                        
                        // Fires on the seventh short or low clip in this activity. Confirm turns
                        // on both filters and stops future alerts; cancel only stops future
                        // alerts.
                        if (adVideoCount > 6 && !isADAlertShowing && UserDefault.alertWebviewADVideo) {
                            isADAlertShowing = true
                            DialogManager.show(
                                topLayer,
                                R.drawable.blank_empty,
                                resString(R.string.Webview_alert_low_title),
                                resString(R.string.Webview_alert_low_subtitle),
                                resString(R.string._OK),
                                resString(R.string._Cancel),
                                AlertManager.ColorType.Yellow,
                                object : DialogManager.DialogCall {
                                    override fun onConfirm() {
                                        UserDefault.settingShort = true
                                        UserDefault.settingLow = true
                                        UserDefault.alertWebviewADVideo = false
                                    }
                                    
                                    override fun onCancel() {
                                        UserDefault.alertWebviewADVideo = false
                                    }
                                },
                            )
                        }
                        
                        // 检查过滤条件（如果开启了过滤且满足条件则不显示）
                        val shouldFilterByShort = lessThan30s && !enableShort
                        // Each filter applies only to its own condition, e.g. a long but
                        // low-resolution clip is hidden only when settingLow is on.
                        val shouldFilterByLow = lowResolution && !enableLow
                        if (shouldFilterByShort || shouldFilterByLow) {
                            return@loadMetaData
                        }
                        
                        itemViewHolder.add(info)
                    }
                }
            }
        }, "rplayer")

        // Keeps the scaled bar anchored at the left edge.
        progressView.pivotX = 0f
        progressView.visibility = View.GONE

        updateBottomBtns()
        
        // With settingWeb on and a non-empty history, the newest entry opens: sortedBy sorts dates
        // ascending, so last() is the most recent. Otherwise a placeholder is shown whose action
        // opens the tutorial.
        if (UserDefault.settingWeb && !WebHistoryManager.list.isEmpty()) {
            val lastUrl = WebHistoryManager.list.sortedBy { it.date }.last()
            webView.loadUrl(lastUrl.url)
        } else {
            emptyView = EmptyViewHolder.showWithType(
                contentView,
                EmptyViewHolder.EmptyViewType.Web,
                null,
            ) {
                showTutorial()
            }
            
            // On first use, the tutorial opens by itself after one second and the flag is cleared
            // so it does not open again.
            callDelay(1000) {
                if (UserDefault.showWebTips) {
                    showTutorial()
                    UserDefault.showWebTips = false
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }

    /**
     * The WebView is stopped and destroyed before the activity finishes tearing down. The
     * tutorial's polling thread also exits once isDestroyed turns true.
     */
    override fun onDestroy() {
        webView.stopLoading()
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Only items whose metadata loaded can play. Page videos are paused first so their sound does
     * not overlap the player. The info and its cached thumbnail are saved only when no info for
     * the same vid is stored yet. The player then gets a one-item playlist starting at index 0.
     */
    private fun playVideo(videoInfo: VideoInfo) {
        if (!videoInfo.isFail) {
            webView.evaluateJavascript(pauseAllVideosJs) { }
            
            if (!VideoInfoManager.hasInfo(videoInfo.vid)) {
                ImageManager.getCacheBitmap(videoInfo.imagePath)?.let {
                    ImageManager.saveImage(it, videoInfo.imagePath)
                }
                VideoInfoManager.saveInfo(videoInfo)
            }
            
            PlayerContext.playList = listOf(videoInfo)
            PlayerContext.playIndex = 0
            PlayerContext.playFromType = PlayFromType.Website
            if (PlayerContext.playList.isNotEmpty()) {
                PlayerActivity.start(this)
            }
        }
    }

    private fun hideIME() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputView.windowToken, 0)
        inputView.clearFocus()
    }

    /**
     * Back and forward follow the WebView's history; refresh needs a page to have started at least
     * once.
     */
    private fun updateBottomBtns() {
        backwardBtn.isEnabled = webView.canGoBack()
        forwardBtn.isEnabled = webView.canGoForward()
        refreshBtn.isEnabled = curUrl.isNotEmpty()
    }

    /**
     * Shows a tutorial overlay in topLayer with a muted, looping clip. The card width is the
     * screen width minus two large margins, and its height is 1.25 times that, e.g. a 1080 px
     * screen with 40 px margins gives 1000 x 1250.
     */
    private fun showTutorial() {
        val view = LayoutInflater.from(this)
            .inflate(R.layout.tutorial_web, topLayer, false)
        val cardView = view.findViewById<View>(R.id.cardView)
        val layoutParams = cardView.layoutParams
        val width = getScreenSize().width - 2 * resValue(R.dimen.space_very_large)
        layoutParams.width = width.toInt()
        layoutParams.height = (width * 1.25f).toInt()
        cardView.layoutParams = layoutParams
        topLayer.addView(view)
        val videoView = view.findViewById<VideoView>(R.id.videoView)
        videoView.setVideoURI(Uri.parse(getResourcePath(R.raw.web_tutorial)))
        // The clip loops by restarting on completion, and the prepared listener sets its volume to
        // zero.
        videoView.setOnCompletionListener {
            videoView.start()
        }
        videoView.setOnPreparedListener {
            it.setVolume(0F, 0F)
        }
        videoView.start()
        // Shared with the polling thread below; closing the overlay clears it so the loop ends.
        var isPlaying = true
        view.findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            isPlaying = false
            videoView.stopPlayback()
            view.removeSelf()
        }
        
        val titleView = view.findViewById<TextView>(R.id.titleView)
        val desView = view.findViewById<TextView>(R.id.subtitleView)
        
        var curIdx = -1
        
        data class Info(val idx: Int, val time: Long, val title: String, val des: String)
        
        // Each step starts at the given playback position in milliseconds.
        val list = listOf(
            Info(0, 0, "${resString(R.string._Step)} 1", resString(R.string._Enter_any_video_website)),
            Info(1, 4200, "${resString(R.string._Step)} 2", resString(R.string._Tap_to_play_videos_from_web_pages)),
            Info(2, 8500, "${resString(R.string._Step)} 3", resString(R.string._Tap_the_bottom_button_play_with_rPlayer)),
        )
        
        // Picks the last step whose start time is at or before pos, e.g. pos 5000 selects step
        // index 1 (4200 ≤ 5000 < 8500). The text changes and animates in only when the step
        // differs and the clip is playing. Otherwise curIdx is left unchanged, so the next tick
        // tries again.
        val updateWithPos = { pos: Int ->
            var idx = 0
            list.filter {
                pos >= it.time
            }.forEach {
                idx = it.idx
            }
            if (curIdx != idx) {
                if (videoView.isPlaying) {
                    curIdx = idx
                    list[curIdx].let {
                        titleView.text = it.title
                        desView.text = it.des

                        Tween(titleView).let {
                            it.addProperty(Tween.PropertyType.X, 30.dp2px(), 0)
                            it.addProperty(Tween.PropertyType.Alpha, 0, 1)
                            it.start()
                        }
                        Tween(desView, 600).let {
                            it.addProperty(Tween.PropertyType.X, 30.dp2px(), 0)
                            it.addProperty(Tween.PropertyType.Alpha, 0, 1)
                            it.start()
                        }
                    }
                }
            }
        }
        
        // Position is read on the UI thread every 500 ms until the tutorial is closed or the
        // screen is destroyed.
        thread {
            try {
                while (isPlaying && !isDestroyed) {
                    runOnUiThread {
                        updateWithPos(videoView.currentPosition)
                    }
                    Thread.sleep(500)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Opens this screen from any context with a plain explicit intent.
         */
        fun start(context: Context) {
            val intent = Intent(context, WebActivity::class.java)
            context.startActivity(intent)
        }
    }
}

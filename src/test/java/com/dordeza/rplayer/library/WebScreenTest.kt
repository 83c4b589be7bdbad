/*
 * Tests the website screen, Home row 3, with PageWebView. Because Robolectric's WebView runs no
 * scripts, PageWebView answers the activity's page address and title queries. visit types an
 * address and fires the page-started and page-finished callbacks itself. report calls the page's
 * "rplayer" bridge from another thread, as a page script would. Together they check that reported
 * sources are listed and played, that short, low and blob sources are not listed, that visits
 * reach the web history, and that the tutorial's polling ends with the activity.
 */
package com.dordeza.rplayer.library

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.WebActivity
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.manager.WebHistoryManager
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.getDateString
import com.dordeza.rplayer.utils.resString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import kotlin.concurrent.thread

/** The page's answers to WebActivity's scripts: its address and title (Robolectric's WebView runs none). */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * visit sets this before the page callbacks, so the next "document.title" query returns it.
     */
    companion object { var pageTitle = "" }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        // Answers are JSON values as evaluateJavascript returns them: strings come back quoted,
        // and any other script gets "null".
        super.evaluateJavascript(script, callback)
        callback?.onReceiveValue(when (script) {
            "window.location.href" -> "\"$lastLoadedUrl\""
            "document.title" -> "\"$pageTitle\""
            else -> "null"
        })
    }
}

/** Home's Website row: pages load, their video sources are listed and play; visits go to the web history. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class WebScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    private lateinit var web: Activity
    private val webView get() = web.findViewById<WebView>(R.id.webView)
    private val items get() = Screens.texts(web.findViewById(R.id.contentView))

    @Before
    fun open() {
        Library.clearStores()
        web = Screens.fromHome(3)
        // A second of main-looper time lets the first-visit work run before the tutorial's close
        // button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the first visit shows the tutorial; the user closes it
        Library.click(web, R.id.closeBtn)
    }

    /** The user types [address] and goes; the WebView loads it and reports the page as loaded. */
    private fun visit(address: String, title: String) {
        // The shadow only records the load; the page callbacks below are what WebActivity reacts
        // to.
        web.findViewById<EditText>(R.id.inputView).apply { setText(address) }.onEditorAction(EditorInfo.IME_ACTION_GO)
        val url = shadowOf(webView).lastLoadedUrl
        PageWebView.pageTitle = title
        // pageTitle is set before the callbacks, so the title query made during them gets the
        // given title.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    /** The page script reports a video's currentSrc, on the WebView's binder thread. */
    private fun report(src: String) {
        val rplayer = shadowOf(webView).getJavascriptInterface("rplayer")
        // The bridge method is invoked by reflection on its own thread and joined; idling the main
        // looper then runs whatever it posted.
        thread { rplayer.javaClass.getMethod("msg", String::class.java).apply { isAccessible = true }.invoke(rplayer, src) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pageVideosAreListedAndPlayed() {
        val page = Library.server + "/videos.html"
        visit(page, "Clips")
        // An empty source adds nothing, and a.mp4 adds the first "Clips" entry.
        report("")
        report(Library.server + "/media/a.mp4")
        StandIn.idleUntil { "Clips" in items }
        report(Library.server.replace("http://", "http//") + "/media/b.mp4")
        StandIn.idleUntil { items.count { it == "Clips" } == 2 }
        // Each entry reads duration, then the page title as its name, then height.
        assertEquals(listOf("00:04", "Clips", "48P"), items.take(3))

        // The last child of contentView is b.mp4's entry, and its child 1 starts playing it.
        web.findViewById<ViewGroup>(R.id.contentView).let { (it.getChildAt(it.childCount - 1) as ViewGroup).getChildAt(1) }.performClick()
        Library.assertPlayerStarted(web)
        val info = PlayerContext.playList.single()
        assertEquals(listOf(Library.server + "/media/b.mp4", "Clips", PlayVideoType.Web), listOf(info.url, info.name, info.type))
        assertEquals(PlayFromType.Website, PlayerContext.playFromType)
        assertEquals(info.url, VideoInfoManager.getInfo(info.vid)!!.url)
        // The visit is kept once in the web history, under the title given to visit.
        assertEquals(listOf(page to "Clips"), WebHistoryManager.list.map { it.url to it.title })
    }

    @Test
    fun pageVideosAreListedAfterAPauseWithoutAStop() {
        val controller = Screens.started(Screens.homeTapped(3))
        web = controller.get()
        visit(Library.server + "/videos.html", "Clips")
        // A pause followed by a resume, without a stop, must keep reports arriving.
        controller.pause().resume() // e.g. a system dialog over the page
        report(Library.server + "/media/a.mp4")
        StandIn.idleUntil { "Clips" in items }
    }

    /** Threads running WebActivity's code: the tutorial's position polling. */
    private fun tutorialThreads() = Thread.getAllStackTraces().keys.count { t -> t.stackTrace.any { it.className.startsWith(WebActivity::class.java.name) } }

    @Test
    fun leavingWithTheTutorialOpenEndsItsPolling() {
        val controller = Screens.started(Screens.homeTapped(3))
        // After this tap exactly one thread runs WebActivity code; destroying the activity must
        // end it.
        Library.click(controller.get(), R.id.button)
        StandIn.idleUntil { tutorialThreads() == 1 }
        controller.pause().stop().destroy()
        StandIn.idleUntil { tutorialThreads() == 0 }
    }

    @Test
    fun shortLowAndBlobSourcesAreNotListed() {
        visit(Library.server + "/ads.html", "Ads")
        // With settingShort on, short sources are skipped.
        UserDefault.settingShort = true
        // the seventh short or low video brings the prompt: every source has been read by then
        for (i in 1..7) report(Library.server + "/media/ad$i.mp4")
        StandIn.idleUntil { resString(R.string.Webview_alert_low_title) in Library.screen(web) }
        // None of the seven ad sources is listed.
        assertTrue(items.isEmpty())
        Library.click(web, R.id.confirmBtn)
        // Confirming the prompt turns settingLow on.
        assertTrue(UserDefault.settingLow)

        report("blob:" + Library.server + "/1")
        // A blob: source brings the fail prompt at once; cancelling it turns alertWebviewBlob off
        // and lists nothing.
        assertTrue(resString(R.string.Webview_alert_fail_title) in Library.screen(web))
        Library.click(web, R.id.cancelBtn)
        assertTrue(!UserDefault.alertWebviewBlob && items.isEmpty())
    }

    @Test
    fun webHistoryListsDeletesAndReopensVisits() {
        visit(Library.server + "/one.html", "One")
        visit(Library.server + "/two.html", "Two")
        web.findViewById<View>(R.id.historyBtn).performClick()
        var history = Screens.next(web)
        val today = getDateString(System.currentTimeMillis())
        // The rows are the header, today's date with the visit count, and then the visits newest
        // first.
        assertEquals(listOf(resString(R.string._History), "$today  |  2 ${resString(R.string._items)}",
            "Two | ${Library.server}/two.html", "One | ${Library.server}/one.html"), Library.rows(history))
        // Row 3 is "One"; tapping it finishes the history screen with a result.
        Library.tap(history, 3)
        assertTrue(history.isFinishing)
        // receiveResult hands that result back to the web screen, which then loads one.html.
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        assertEquals(Library.server + "/one.html", shadowOf(webView).lastLoadedUrl)

        web.findViewById<View>(R.id.historyBtn).performClick()
        history = Screens.next(web)
        history.findViewById<View>(R.id.nav_btn1).performClick()
        // In nav_btn1's mode row 2 is "Two"; deleting it removes it from both the screen and
        // WebHistoryManager.
        Library.tap(history, 2)
        Library.click(history, R.id.deleteBtn)
        Library.click(history, R.id.confirmBtn)
        assertEquals(listOf("One | ${Library.server}/one.html"), Library.rows(history).drop(2))
        assertEquals(listOf(Library.server + "/one.html"), WebHistoryManager.list.map { it.url })
    }
}

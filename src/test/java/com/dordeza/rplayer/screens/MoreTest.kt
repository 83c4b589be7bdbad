/*
 * Tests the More screen under Robolectric against StandIn, and provides more(), which the other
 * screen tests in this package also use to reach it. The tests check that each row opens its page
 * or dialog and that resetting empties the video, favorite, history, playlist and web history
 * lists. They also check that a signed-in user can copy the ID and log out. UserManager.logout
 * runs after every test.
 */
package com.dordeza.rplayer.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.MoreActivity
import com.dordeza.rplayer.activity.sub.*
import com.dordeza.rplayer.data.ConfigData
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.data.WebHistoryData
import com.dordeza.rplayer.manager.*
import com.dordeza.rplayer.utils.UserDefault
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Home's settings button opens More (the config loaded first, so its feedback row is there). */
fun more(): MoreActivity {
    val home = launch()
    StandIn.idleUntil { GlobalValues.configIsLoaded }
    return open(tap(home, home.findViewById(R.id.nav_btn1))!!)
}

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    @After
    fun signOut() = UserManager.logout()

    @Test
    fun rowsOpenTheirPages() {
        val more = more()
        // Each tapped row must start an activity; !! fails the test when none was started.
        fun opens(title: String) = tap(more, row(more, title))!!
        assertEquals(SettingActivity::class.java.name, opens("Settings").component!!.className)
        assertEquals("market://details?id=${more.packageName}", opens("Write a review").dataString)
        val share = opens("Tell a friend")
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps a share intent whose text is the product's page address.
        assertEquals("https://www.product.example/", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(FeedbackActivity::class.java.name, opens("意见反馈").component!!.className)
        row(more, "Contact us").performClick()
        assertTrue(shown(more).any { "contact@mail.example" in it })
        // Each document row maps to one page in the app's html assets.
        mapOf("会员常见问题" to "hybz", "Privacy Policy" to "yszc", "Terms of Use" to "yhxy", "会员服务协议" to "hyfw").forEach { (title, page) ->
            val intent = opens(title)
            assertEquals("file:///android_asset/html/$page.html", intent.getStringExtra("url"))
            // Opening and closing the asset throws if the page file is missing, so a broken link
            // fails here rather than showing a blank page.
            more.assets.open("html/$page.html").close()
            val web = open<WebViewActivity>(intent)
            assertEquals(intent.getStringExtra("title"), web.findViewById<android.widget.TextView>(R.id.nav_titleView).text)
            // The web screen must show the intent's title and load its url into the WebView.
            assertEquals(intent.getStringExtra("url"), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        // Signed out: the banner offers sign-in and purchase.
        assertEquals(LoginActivity::class.java.name, tap(more, more.findViewById(R.id.noLoginView))!!.component!!.className)
        assertEquals(IAPActivity::class.java.name, tap(more, more.findViewById(R.id.banner))!!.component!!.className)
        // A config without feedback: no feedback row.
        val config = GlobalValues.configData
        // The finally block puts the loaded config back, so later tests still see the feedback
        // row.
        try {
            GlobalValues.configData = ConfigData()
            assertTrue(rows(open<MoreActivity>(Intent(more, MoreActivity::class.java))).none { "意见反馈" in texts(it) })
        } finally { GlobalValues.configData = config }
    }

    @Test
    fun resetEmptiesEveryList() {
        VideoInfoManager.saveInfo(VideoInfo("r1", PlayVideoType.Local, "r1.mp4", "mp4", "/r1.mp4", 0, 0, ""))
        FavoriteManager.add("r1"); HistoryManager.add("r1"); PlaylistManager.add("Mine")
        WebHistoryManager.add(WebHistoryData("https://site.example/", System.currentTimeMillis(), "Site"))
        val more = more()
        row(more, "重置数据库").performClick(); idle()
        // Cancelling must keep the data.
        find(more.topLayer, "取消")!!.performClick(); idle(500)
        assertEquals(1, PlaylistManager.list.size)
        row(more, "重置数据库").performClick(); idle()
        // Confirming must empty all five stores.
        find(more.topLayer, "确定")!!.performClick(); idle(500)
        assertTrue("重置完成" in shown(more))
        assertEquals(listOf(0, 0, 0, 0, 0), listOf(VideoInfoManager.getAll(), FavoriteManager.list, HistoryManager.list, PlaylistManager.list, WebHistoryManager.list).map { it.size })
    }

    @Test
    fun signedInUserCopiesIdAndLogsOut() {
        signIn("u42")
        val more = more()
        // The second row shows the signed-in user's ID.
        assertTrue("ID: u42" in texts(rows(more)[1]))
        more.findViewById<View>(R.id.copyBtn).performClick()
        // The copy button puts the ID on the clipboard and shows a Copied toast.
        assertEquals("u42", (more.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        row(more, "退出登录").performClick(); idle()
        find(more.topLayer, "确定")!!.performClick(); idle(500)
        assertFalse(UserDefault.userInfo.isLogin() || UserManager.isVip)
    }
}

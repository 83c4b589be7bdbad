/*
 * Tests the sign-in and purchase screens under Robolectric, through the WeChat and Alipay SDK
 * paths, against the StandIn server. The login test hands a code in through WXEntryActivity and
 * expects the server's refusal to leave the user signed out. The purchase test walks the IAP
 * cards, the sign-in redirect, both pay buttons and WeChat's pay callbacks, starting a local order
 * server for each round. UserManager.logout runs after every test.
 */
package com.dordeza.rplayer.screens

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.alipay.sdk.app.AlipayApi
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.activity.sub.LoginActivity
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.wxapi.WXEntryActivity
import com.dordeza.rplayer.wxapi.WXPayEntryActivity
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    @After
    fun signOut() = UserManager.logout()

    @Test
    fun weChatLoginWithACodeTheServerRefuses() {
        val more = more()
        val login = start<LoginActivity>(tap(more, more.findViewById(R.id.noLoginView))!!)
        tap(login.get(), login.get().findViewById(R.id.btn))
        assertTrue("请先安装微信" in shown(login.get()))

        // WeChat answers with a code; its SDK hands it to WXEntryActivity.
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "code-7"; state = "hahaha" }
        // WXEntryActivity must store the code in LoginActivity.code and finish.
        val entry = open<WXEntryActivity>(fromWeChat(resp, WXEntryActivity::class.java))
        assertEquals("code-7" to true, LoginActivity.code to entry.isFinishing)
        // Pausing and then resuming makes the login screen act on the stored code. After the
        // refusal the code must be cleared, with no sign-in, VIP or refresh flag set.
        login.pause().resume()
        StandIn.idleUntil { "登录失败" in shown(login.get()) }
        assertEquals("", LoginActivity.code)
        assertFalse(UserDefault.userInfo.isLogin() || UserManager.isVip || GlobalValues.needRefreshVip)
    }

    @Test
    fun purchaseShowsTheCardsAndStaysUnpaid() {
        val home = launch()
        assertEquals("Alipay is set up at start", "YOUR_ALIPAY_APP_ID", AlipayApi.appId)
        val iap = start<IAPActivity>(tap(home, home.findViewById(R.id.iapTextView))!!)
        val screen = iap.get()
        val info = screen.findViewById<TextView>(R.id.label_info)
        // The info label fills once the cards have loaded, so waiting on it keeps the card list
        // from being read empty.
        StandIn.idleUntil { info.text.isNotEmpty() }
        val cards = texts(screen.findViewById(R.id.items))
        assertTrue(cards.containsAll(listOf("Monthly", "¥12", "Yearly", "¥68", "原价¥120", "Lifetime", "¥128")))
        // Before any tap, the yearly card is the selected one.
        assertEquals("One year of all features", info.text)
        val items = screen.findViewById<android.view.ViewGroup>(R.id.items)
        (0 until items.childCount).map { items.getChildAt(it) }.first { "Monthly" in texts(it) }.performClick()
        assertEquals("One month of all features", info.text)
        // While signed out, the WeChat button starts LoginActivity instead of paying.
        assertEquals(LoginActivity::class.java.name, tap(screen, screen.findViewById(R.id.buyBtn_wx))!!.component!!.className)

        signIn("u7")
        tap(screen, screen.findViewById(R.id.buyBtn_wx))
        assertTrue("请先安装微信" in shown(screen))
        tap(screen, screen.findViewById(R.id.buyBtn_zfb))
        // The Alipay button first asks for agreement; Agree ticks the checkbox and the payment
        // goes on.
        find(screen.topLayer, "Agree")!!.performClick(); idle(500)
        assertTrue(screen.findViewById<CheckBox>(R.id.checkBox).isChecked)
        // Alipay's stand-in ends the payment unpaid.
        StandIn.idleUntil { "支付失败" in shown(screen) }
        assertEquals(IAPActivity.PayStatus.None, IAPActivity.payData.status)
        // The failure message must be gone after three seconds.
        idle(3000)
        assertFalse("支付失败" in shown(screen))

        // With WeChat installed, the pay request goes out to it.
        installWeChat()
        tap(screen, screen.findViewById(R.id.buyBtn_wx))
        val started = shadowOf(RuntimeEnvironment.getApplication())
        StandIn.idleUntil { started.peekNextStartedActivity() != null }
        assertEquals("com.tencent.mm", started.nextStartedActivity.component!!.packageName)

        // WeChat reports a payment as cancelled.
        val paid = PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }
        open<WXPayEntryActivity>(fromWeChat(paid, WXPayEntryActivity::class.java))
        iap.pause().resume()
        assertTrue("支付失败" in shown(screen))
        assertFalse(UserManager.isVip)

        // WeChat reports it paid; the order then ends failed (2), or paid (1) while VIP stays off:
        // either way the loader goes and a message shows.
        for ((status, message) in listOf(2 to "支付失败", 1 to "无法获取支付信息，稍后请重启App查看会员状态")) {
            idle(3000)
            val layers = screen.topLayer.childCount
            tap(screen, screen.findViewById(R.id.buyBtn_wx))
            StandIn.idleUntil { started.nextStartedActivity != null }
            val orders = ordersWithStatus(status)
            open<WXPayEntryActivity>(fromWeChat(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }, WXPayEntryActivity::class.java))
            iap.pause().resume()
            StandIn.idleUntil { message in shown(screen) }
            assertEquals(layers + 1, screen.topLayer.childCount)
            orders.stop(0)
            StandIn.start()
        }
        assertFalse(UserManager.isVip)
    }

    /** Points the app at a server that answers every order with this status and fails all else. */
    private fun ordersWithStatus(status: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Port 0 lets the system pick a free port, read back through address once bound. Only
        // /Order/Get gets data; every other path gets an empty object, still with status 200.
        createContext("/") { exchange ->
            val answer = if (exchange.requestURI.path == "/Order/Get") "{\"errCode\":200,\"data\":{\"status\":$status}}" else "{}"
            // The string's length equals its byte count here because the answer is plain ASCII.
            exchange.sendResponseHeaders(200, answer.length.toLong())
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
        // The app takes its API host from this property for later requests.
        System.setProperty("rplayer.api.host", "http://127.0.0.1:${address.port}")
    }
}

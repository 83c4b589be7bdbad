/*
 * Wraps the WeChat open SDK for login and payment through one shared IWXAPI instance. init must
 * run first, because it creates and registers the api that the other methods use. It also
 * registers the app again whenever WeChat broadcasts a refresh. WeChat's replies arrive as
 * intents, which handleIntent hands to the given event handler.
 */
package com.dordeza.rplayer.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object WXManager {
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    lateinit var api: IWXAPI

    /** 初始化，并在微信刷新时重新注册 */
    fun init(ctx: Context) {
        api = WXAPIFactory.createWXAPI(ctx, APP_ID, true)
        api.registerApp(APP_ID)

        // Android 13 and later take an explicit export flag; the receiver is exported because the
        // broadcast comes from the WeChat app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(p0: Context?, p1: Intent?) {
                    api.registerApp(APP_ID)
                }
            }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(p0: Context?, p1: Intent?) {
                    api.registerApp(APP_ID)
                }
            }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        }
    }

    /** 发起登录 */
    fun login() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // WeChat returns this state value unchanged in the login response.
        req.state = "hahaha"
        api.sendReq(req)
    }

    fun handleIntent(intent: Intent, target: IWXAPIEventHandler) {
        api.handleIntent(intent, target)
    }

    fun pay(body: JSONObject) {
        // getString throws if any field is missing, so in that case no request is sent.
        val req = PayReq().apply {
            appId = APP_ID
            partnerId = body.getString("partnerId")
            prepayId = body.getString("prepayId")
            packageValue = body.getString("packageValue")
            nonceStr = body.getString("nonceStr")
            timeStamp = body.getString("timeStamp")
            sign = body.getString("sign")
        }
        api.sendReq(req)
    }
}

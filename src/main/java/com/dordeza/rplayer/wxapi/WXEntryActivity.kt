/*
 * Receives WeChat SDK login callbacks. onCreate and onNewIntent pass the incoming intent to
 * WXManager.handleIntent with this activity as the event handler, and onReq or onResp then close
 * the activity. A successful auth response with a non-empty code stores that code in
 * LoginActivity.code.
 */
package com.dordeza.rplayer.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.dordeza.rplayer.activity.sub.LoginActivity
import com.dordeza.rplayer.manager.WXManager

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero enter and exit animations mean this pass-through screen shows no transition.
        overridePendingTransition(0, 0)
        WXManager.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp?.errCode == BaseResp.ErrCode.ERR_OK) {
            if (baseResp.type == ConstantsAPI.COMMAND_SENDAUTH) { //登录
                val code: String? = (baseResp as SendAuth.Resp?)?.code
                if (!code.isNullOrEmpty()){
                    LoginActivity.code = code
                }
            }
        }
        // Finishes on every response, so errors and non-auth types leave LoginActivity.code
        // unchanged.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        WXManager.handleIntent(intent!!, this)
    }
}

/*
 * Receives WeChat SDK payment callbacks. onCreate and onNewIntent pass the intent to
 * WXManager.handleIntent with this activity as the event handler, and each callback finishes the
 * activity. For pay responses, onResp records the outcome in the shared
 * IAPActivity.payData.status: success maps to Success, and user cancel or a general error maps to
 * Fail.
 */
package com.dordeza.rplayer.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.dordeza.rplayer.activity.sub.IAPActivity
import com.dordeza.rplayer.manager.WXManager
import com.dordeza.rplayer.utils.log

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXManager.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        log( "--------------------------------------------- onReq")
        log(req)
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        // A null response, a non-pay type or any other error code leaves the status untouched.
        baseResp?.run {
            if (this.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                when (this.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        log( "onResp---> 支付成功" + baseResp.errCode)
                        IAPActivity.payData.status = IAPActivity.PayStatus.Success
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        log( "onResp---> 用户取消" + baseResp.errCode)
                        IAPActivity.payData.status = IAPActivity.PayStatus.Fail
                    }
                    BaseResp.ErrCode.ERR_COMM -> {
                        log( "onResp---> 支付失败" + baseResp.errCode)
                        IAPActivity.payData.status = IAPActivity.PayStatus.Fail
                    }
                }
            }
        }
        // Runs for every response, null included, so this screen does not stay open after a
        // result.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        WXManager.handleIntent(intent!!, this)
    }
}

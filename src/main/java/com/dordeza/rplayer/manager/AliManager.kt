/*
 * Starts an Alipay payment and reports success or failure through a callback on the main thread.
 * pay stores the callback in a shared field, runs PayTask.payV2 on a new thread and posts the
 * result to a main-looper Handler, which reads resultStatus and then clears the field. A second
 * pay before the first result replaces the first callback.
 */
package com.dordeza.rplayer.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.alipay.sdk.app.AlipayApi
import com.alipay.sdk.app.PayTask

import org.json.JSONObject

object AliManager {

    private const val APP_ID = "YOUR_ALIPAY_APP_ID"

    fun init(ctx: Context){
        AlipayApi.registerApp(ctx, APP_ID)
    }

    fun pay(body: JSONObject, activity: Activity, resultCall: (Boolean) -> Unit){
        this.resultCall = resultCall
        // Throws before any thread starts if orderStr is missing or not a String.
        val siginedStr = body.get("orderStr") as String
        Thread {
            val result = PayTask(activity).payV2(siginedStr, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }.start()
    }

    private var resultCall : ((Boolean) -> Unit)? = null

    private const val SDK_PAY_FLAG = 781028

    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        val map = msg.obj as Map<String?, String?>?
                        val resultStatus = map?.get("resultStatus") as String?
                        val isSuccess = resultStatus != null && resultStatus.toInt() == 9000
                        resultCall?.run { this(isSuccess) }
                    } catch (e: Exception) {
                        resultCall?.run { this(false) }
                    } finally {
                        // Cleared in every case so each stored callback fires at most once.
                        resultCall = null
                    }
                }

                else -> super.handleMessage(msg)
            }
        }
    }
}

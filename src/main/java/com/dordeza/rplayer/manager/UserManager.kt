/*
 * Keeps the signed-in user's login state and membership data in UserDefault storage. Membership
 * data is stored as Base64-encoded JSON. The rplayerData getter decodes it on every read, while
 * its private setter writes the encoded form and also updates the in-memory memberData that isVip
 * and isLifetime read. Login makes two chained server calls, code for token and then token for
 * uid, before saving the user info. updateVipStatus and logout later replace membership data
 * through the same setter.
 */
package com.dordeza.rplayer.manager

import android.content.Context
import android.os.Build
import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.utils.GsonTools
import com.dordeza.rplayer.utils.RPlayerData
import com.dordeza.rplayer.utils.TJServer
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.base64DecodeStr
import com.dordeza.rplayer.utils.base64EncodeStr
import com.dordeza.rplayer.utils.channel
import com.dordeza.rplayer.utils.getVersion
import org.json.JSONObject

object UserManager {

    //会员数据
    private var memberData = rplayerData

    val isVip: Boolean
        get() = !memberData.is_expired

    val isLifetime: Boolean
        get() {
            var isLifetime = false
            if (memberData.start_time != null && memberData.expire_time != null)
                if (memberData.start_time!!.isNotBlank() && memberData.expire_time!!.isNotBlank())
                    if (memberData.start_time!!.count() > 4 && memberData.expire_time!!.count() > 4) {
                        // The first four characters are read as a year, so "2020-01-01" to
                        // "2099-12-31" gives 79 years and counts as lifetime.
                        val startYear = memberData.start_time!!.substring(0..3).toInt()
                        val expireYear = memberData.expire_time!!.substring(0..3).toInt()
                        if (expireYear - startYear >= 50)
                            isLifetime = true
                    }
            // An expired membership is never lifetime, however long the date span.
            if (!isVip) isLifetime = false
            return isLifetime
        }

    fun addVideoFinishOnec() {
        UserDefault.videoFinishCount++
    }

    fun getVideoFinishCount(): Int {
        return UserDefault.videoFinishCount
    }

    //默认数据
    fun getRPlayerDefaultDataStr(): String {
        return base64EncodeStr(GsonTools.object2Json(RPlayerData())!!)
    }

    /**
     * Has no backing field, so every read parses the stored string again.
     */
    var rplayerData: RPlayerData
        get() {
            val data = UserDefault.rplayerData.base64DecodeStr()
            return GsonTools.gson.fromJson(
                data,
                object : TypeToken<RPlayerData>() {}.type
            )
        }
        private set(value) {
            memberData = value
            UserDefault.rplayerData = base64EncodeStr(GsonTools.object2Json(value)!!)
        }

    //更新vip信息
    fun updateVipStatus(call: () -> Unit) {
        val userInfo = UserDefault.userInfo
        // Without a login there is nothing to fetch, so the callback runs at once.
        if (!userInfo.isLogin()) {
            call()
            return
        }
        TJServer.request(
            "/Member/Get?token=${userInfo.token}",
            successObj = { jsonObj ->
                if (jsonObj.has("is_expired") && jsonObj.has("start_time") && jsonObj.has("expire_time")) {
                    val isExpired = jsonObj.getBoolean("is_expired")
                    val start = jsonObj.getString("start_time")
                    val expire = jsonObj.getString("expire_time")
                    // Stored only when the reply has all three fields; otherwise the old data
                    // stays, and the callback runs in every outcome.
                    val data = RPlayerData(isExpired, start, expire)
                    rplayerData = data
                }
                call()
            }, onError = {
                call()
            })
    }

    //登陆
    fun login(context: Context, code: String, call: (success: Boolean) -> Unit) {
        // A failure in either chained request reports false. Success is reported once the token
        // and uid are saved, before the profile upload, whose result is ignored.
        TJServer.request("/Auth/Login?code=$code", successObj = {
            val token = it.getString("token")
            TJServer.request(
                "/User/Get?token=${token}",
                successObj = {

                    val userInfoChange = it.getString("uid")
                    val userInfo = UserDefault.userInfo
                    userInfo.token = token
                    userInfo.uid = userInfoChange
                    UserDefault.userInfo = userInfo

                    call(true)

                    //一些上传信息
                    val params = JSONObject()
                    params.put("app_version", context.getVersion())
                    params.put("app_model", Build.MODEL)
                    params.put("app_platform", channel)
                    params.put("token", token)
                    TJServer.request("/User/Update", method = "POST", body = params,
                        successObj = {

                        }, onError = {

                        })
                },
                onError = {
                    call(false)
                })
        }, onError = {
            call(false)
        })
    }

    //退出登陆
    fun logout() {
        val userInfo = UserDefault.userInfo
        userInfo.uid = ""
        userInfo.token = ""
        UserDefault.userInfo = userInfo
        // Resetting to the default RPlayerData also updates memberData, so isVip reflects the
        // default state at once.
        rplayerData = RPlayerData()
    }

}

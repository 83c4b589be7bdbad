/*
 * Application subclass whose onCreate stores the application context, sets up preferences and the
 * WX and Ali managers, then requests VIP status and remote config. Both requests report back
 * through callbacks that set flags in GlobalValues, so other code can check whether each load has
 * finished.
 */
package com.dordeza.rplayer

import android.app.Application
import android.content.Context
import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.data.ConfigData
import com.dordeza.rplayer.manager.AliManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.manager.WXManager
import com.dordeza.rplayer.utils.GsonTools
import com.dordeza.rplayer.utils.HttpRequest
import com.dordeza.rplayer.utils.PreferencesTools
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.log

class MainApplication : Application() {
    companion object {
        /**
         * Assigned at the start of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext

        PreferencesTools.setup(this)
        WXManager.init(this)
        AliManager.init(this)
        loadUserInfo()
        loadConfig()
    }


    /** 加载用户信息，这样可以知晓用户是不是vip **/
    private fun loadUserInfo() {
        UserManager.updateVipStatus {
            GlobalValues.userInfoIsLoaded = true
        }
    }

    /** 加载配置信息 **/
    private fun loadConfig() {
        // The n timestamp parameter makes each request URL differ from earlier ones.
        HttpRequest.request(
            // The setting rplayer.config.host points the app at another config host.
            System.getProperty("rplayer.config.host", "https://config.example") + "/config/android_cn.json?n=${System.currentTimeMillis()}",
            onSuccess = { s ->
                try {
                    // If parsing throws, the empty catch leaves configData and configIsLoaded
                    // unchanged.
                    val configData: ConfigData =
                        GsonTools.gson.fromJson(s, object : TypeToken<ConfigData?>() {}.type)
                    GlobalValues.apply {
                        this.configData = configData
                    }
                    // Writing it back to UserDefault gives GlobalValues.configData this copy when
                    // it is next initialized.
                    UserDefault.configData = configData
                    GlobalValues.configIsLoaded = true
                    log("config加载了 -- $s")
                } catch (_: Exception) {

                }
            },
            onError = {}
        )
    }
}

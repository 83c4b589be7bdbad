/*
 * Gives app-wide helpers for the build channel and version, the store page, language and WeChat
 * checks, and the current network. Network answers come from the ConnectivityManager of the
 * application context. The active network is looked up again on every query, so nothing is cached.
 * NetworkStatusMonitor holds one default-network callback from startMonitoring until
 * stopMonitoring unregisters it.
 */
package com.dordeza.rplayer.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.manager.WXManager
import java.util.Locale

/** The store this build is published to: one of the names of ConfigVersions. */
@get:JvmName("channelName")
val channel: String = "xiaomi"

fun getChannel(): String = channel

val model: String = Build.MODEL

val androidSdkVersion: Int = Build.VERSION.SDK_INT

/**
 * versionName may be null, hence the nullable result.
 */
fun getVersion(ctx: Context): String? = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName

@JvmName("getVersionExt")
fun Context.getVersion(): String? = getVersion(this)

/** Opens this app's page in the store. */
fun gotoStore(ctx: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${ctx.packageName}"))
    // NEW_TASK lets a non-Activity context, such as the application, start the store activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
}

@JvmName("gotoStoreExt")
fun Context.gotoStore() = gotoStore(this)

fun isWeChatInstalled(ctx: Context): Boolean = WXManager.api.isWXAppInstalled

fun isSimpleChinese(): Boolean {
    val locale = Locale.getDefault()
    // For example, zh_CN or zh-Hans-HK gives true, while zh_TW without a script gives false.
    return locale.language == "zh" && (locale.script == "Hans" || locale.country == "CN")
}

private val connectivity: ConnectivityManager
    get() = MainApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * When there is no active network, capabilities is null, so hasNetwork and isWifi both return
 * false.
 */
private val capabilities: NetworkCapabilities?
    get() = connectivity.getNetworkCapabilities(connectivity.activeNetwork)

fun hasNetwork(): Boolean = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

fun isWifi(): Boolean = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

/** The Wi-Fi IPv4 address, e.g. "192.168.1.5". */
fun getIP(): String {
    val wifi = MainApplication.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = wifi.connectionInfo.ipAddress
    return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
}

/** Tells once a network becomes available; the call may come on a background thread. */
class NetworkStatusMonitor {
    /**
     * The callback is kept so that stopMonitoring unregisters the same object it registered.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun startMonitoring(onAvailable: () -> Unit) {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onAvailable()
            }
        }
        callback = cb
        // The callback follows the system default network rather than any one network.
        connectivity.registerDefaultNetworkCallback(cb)
    }

    fun stopMonitoring() {
        // Does nothing if monitoring never started; clearing the field allows a later start.
        callback?.let { connectivity.unregisterNetworkCallback(it) }
        callback = null
    }
}

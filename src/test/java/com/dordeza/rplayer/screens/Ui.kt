package com.dordeza.rplayer.screens

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.HomeActivity
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.utils.RPlayerData
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.UserInfo
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The texts a view shows, its children's included (visible ones only). */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The first visible view under root whose text contains text. */
fun find(root: View, text: String): View? = when {
    root.visibility != View.VISIBLE -> null
    root is TextView && root.text.contains(text) -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
    else -> null
}

/** What the overlay layer of a screen shows (dialogs, alerts, prompts). */
fun shown(a: Activity) = texts((a as BaseActivity).topLayer)

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The rows of the screen's list, laid out on a tall page so that all of them are bound. */
fun rows(a: Activity): List<View> {
    val list = a.findViewById<RecyclerView>(R.id.recyclerView)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 8000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun row(a: Activity, text: String): View = rows(a).first { r -> texts(r).any { it == text } }

/** Taps the view and returns the screen it started (null if none). */
fun tap(a: Activity, v: View): Intent? {
    v.performClick()
    idle()
    return shadowOf(a).nextStartedActivity
}

@Suppress("UNCHECKED_CAST")
fun <T : Activity> start(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

fun <T : Activity> open(intent: Intent): T = start<T>(intent).get()

/** The app from its launcher entry, as Android starts it. */
fun launch(): HomeActivity {
    val app = RuntimeEnvironment.getApplication()
    return open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

/** Test state only: a signed-in user, and the membership stored the way UserManager stores it. */
fun signIn(uid: String) {
    UserDefault.userInfo = UserInfo("token-$uid", uid)
}

fun setMember(data: RPlayerData) {
    UserManager.javaClass.getDeclaredMethod("setRplayerData", RPlayerData::class.java).apply { isAccessible = true }.invoke(UserManager, data)
}

/** An answer from the WeChat app as the WeChat SDK reads it (the app isn't on this machine). */
fun fromWeChat(resp: BaseResp, target: Class<*>): Intent {
    val extras = Bundle().also { resp.toBundle(it) }
    val content = "weixin://sendresp"
    val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.b")
        .getMethod("a", String::class.java, Int::class.java, String::class.java).invoke(null, content, 1, "com.tencent.mm")
    return Intent(RuntimeEnvironment.getApplication(), target).putExtras(extras)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
        .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
        .putExtra("_mmessage_checksum", checksum as ByteArray)
}

/** Test state: the WeChat app installed, signed with the certificate its SDK checks, naming its pay screen. */
fun installWeChat() {
    val sdk = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
        .getResourceAsStream("WXApiImplComm.class")!!.readBytes().toString(Charsets.ISO_8859_1)
    val app = ApplicationInfo().apply {
        packageName = "com.tencent.mm"
        metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay") }
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        applicationInfo = app
        signatures = arrayOf(Signature(Regex("3082[0-9a-f]{1000,}").find(sdk)!!.value))
    })
}

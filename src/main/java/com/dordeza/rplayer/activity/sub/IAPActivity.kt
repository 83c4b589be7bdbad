/*
 * Shows a purchase screen with three membership cards loaded from the server. The user picks one
 * and pays with WeChat Pay or AliPay, and the screen then polls the server until the order
 * settles. onCreate builds the card slots, and the /Card/GetList reply fills them and selects the
 * middle one. The buy buttons check load state, login, WeChat presence and the agreement box
 * before calling doPay. doPay creates an order, fetches prepay data and hands it to the payment
 * SDK. Results go into the companion's payData, which updatePayData reads on resume to start
 * getOrderStatus polling or report failure.
 */
package com.dordeza.rplayer.activity.sub

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.manager.AliManager
import com.dordeza.rplayer.manager.AlertManager
import com.dordeza.rplayer.manager.DialogManager
import com.dordeza.rplayer.manager.UserManager
import com.dordeza.rplayer.manager.WXManager
import com.dordeza.rplayer.utils.TJServer
import com.dordeza.rplayer.utils.Tween
import com.dordeza.rplayer.utils.UserDefault
import com.dordeza.rplayer.utils.callDelay
import com.dordeza.rplayer.utils.channel
import com.dordeza.rplayer.utils.dp2px
import com.dordeza.rplayer.utils.isWeChatInstalled
import com.dordeza.rplayer.utils.log
import com.dordeza.rplayer.utils.setScale
import com.dordeza.rplayer.viewHolder.BuyDialogViewHolder
import com.dordeza.rplayer.viewHolder.LoadingViewHolder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class IAPActivity : BaseActivity() {

    companion object {

        /**
         * Kept in the companion so the payment status outlives any single IAPActivity instance and
         * can still be read after the user returns from the payment app.
         */
        var payData = PayData()
        /**
         * Written by updateSelected and sent as card_id by doPay; the buy buttons ignore taps
         * until isLoaded is set, so it is filled before any order is created.
         */
        var selectedCardId = ""

        fun start(context: Context) {
            val intent = Intent(context, IAPActivity::class.java)
            // Resetting before launch starts each visit with None status, an empty order id and
            // zero tries, so a stale result is not handled again on the first onResume.
            payData.reset()
            context.startActivity(intent)
        }
    }

    private val itemList = mutableListOf<IapItem>()
    /**
     * Gates buyBtnClick; it is set only after the card list has filled the slots and the middle
     * card is selected.
     */
    private var isLoaded = false
    val pay_platform_wx = "WeChatPay"
    val pay_platform_zfb = "AliPay"

    private var tween: Tween? = null

    /**
     * Holds one card view and its child views, plus the intro text and card id that stay empty
     * until the list reply fills them.
     */
    data class IapItem(
        var view: RelativeLayout,
        var progress: View,
        var newPriceView: TextView,
        var oldPriceView: TextView,
        var nameView: TextView,
        var selectBg1: ImageView,
        var selectBg2: ImageView,
        var cardInfo: String = "",
        var cardId: String = "",
    )

    data class PayData(
        var status: PayStatus = PayStatus.None,
        var order_id: String = "",
        var tryCount: Int = 0,
        var platform: String = ""
    ) {
        /**
         * Sets every field back to its default so updatePayData does nothing until a new result
         * arrives.
         */
        fun reset() {
            status = PayStatus.None
            order_id = ""
            tryCount = 0
            platform = ""
        }
    }

    enum class PayStatus {
        None, Success, Fail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iap)

        findViewById<ImageButton>(R.id.close_btn)
            .setOnClickListener { finish() }

        val itemsLayout = findViewById<LinearLayout>(R.id.items)
        // Each card in the list reply fills the slot at the same index, and itemList[1] is
        // selected afterwards, so the screen relies on these three slots.
        for (i in 0 until 3) {
            // A width of 0 with weight 1 splits the row equally among the three cards.
            val height = dp2px(140)
            val params = LinearLayout.LayoutParams(
                0,
                height
            )
            params.weight = 1.0f
            val item = layoutInflater.inflate(
                R.layout.iap_item,
                itemsLayout,
                false
            ) as RelativeLayout
            val iapItem = IapItem(
                item,
                item.findViewById(R.id.progressView),
                item.findViewById(R.id.textView_now),
                item.findViewById(R.id.textView_old),
                item.findViewById(R.id.textView_title),
                item.findViewById(R.id.bg1),
                item.findViewById(R.id.bg2)
            )
            itemsLayout.addView(item, params)
            itemList.add(iapItem)

            // Strikes through the original price while keeping the view's other paint flags.
            iapItem.oldPriceView.paintFlags =
                iapItem.oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // Only the loader shows until data arrives; updateSelected later shows the old price.
            iapItem.newPriceView.visibility = View.INVISIBLE
            iapItem.oldPriceView.visibility = View.INVISIBLE
            iapItem.progress.visibility = View.VISIBLE
            iapItem.nameView.visibility = View.INVISIBLE
            iapItem.selectBg2.visibility = View.INVISIBLE
        }

        val bubble = findViewById<View>(R.id.bubble)
        val buyBtnWX = findViewById<View>(R.id.buyBtn_wx)
        val buyBtnZFB = findViewById<View>(R.id.buyBtn_zfb)
        val helpBtn = findViewById<TextView>(R.id.helpBtn)
        val checkBox = findViewById<CheckBox>(R.id.checkBox)
        infoLabel = findViewById<TextView>(R.id.label_info)

        // Whole amounts without decimals, otherwise two decimal places
        fun format(f: Float): String {
            // Drops the decimals for whole amounts: 2000 cents becomes 20.0 and shows as "20",
            // while 1990 becomes 19.9 and shows as "19.90"; Locale.US keeps the separator a dot.
            val d = f.toInt();
            return if (f == d.toFloat()) {
                d.toString()
            } else {
                String.Companion.format(Locale.US, "%.2f", f)
            }
        }

        // If the request fails, the slots keep their loaders, the buttons stay at half alpha and
        // isLoaded stays false, so buying stays blocked.
        TJServer.request("/Card/GetList", successArr = { arr: JSONArray ->
            // A screen closed before the list arrived starts no bubble tween that nothing cancels.
            if (isDestroyed) return@request
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val item = itemList[i]
                // Prices arrive in cents and are divided by 100 before formatting.
                item.newPriceView.text = "¥" + format(obj.getInt("price") / 100f)
                item.oldPriceView.text = "原价¥" + format(obj.getInt("ori_price") / 100f)
                item.nameView.text = obj.getString("title")
                item.progress.visibility = View.GONE
                item.newPriceView.visibility = View.VISIBLE
                item.nameView.visibility = View.VISIBLE
                item.cardInfo = obj.getString("intro")
                item.cardId = obj.getString("card_id")
                // Tapping a loaded card makes it the selected one, which also changes the card id
                // sent with the next order.
                item.view.setOnClickListener {
                    updateSelected(item)
                }
            }
            bubble.visibility = View.VISIBLE
            val tween = Tween(bubble, 600)
            tween.addProperty(Tween.PropertyType.Y, 0, dp2px(6))
            tween.reverse()
            tween.start()
            this.tween = tween

            val middle = itemList[1];
            updateSelected(middle)
            isLoaded = true
            buyBtnWX.alpha = 1f
            buyBtnZFB.alpha = 1f
        }, onError = {
            AlertManager.showWithIcon(
                topLayer,
                "我走丢了，请稍后重试",
                R.drawable.alert_warn,
                AlertManager.ColorType.Yellow,
                onFinish = {}
            )
        })

        // Stays blank until updateSelected shows the selected card's intro.
        infoLabel.text = ""
        bubble.visibility = View.INVISIBLE

        helpBtn.setOnClickListener {
            WebViewActivity.start(
                this,
                "file:///android_asset/html/hybz.html",
                "会员常见问题"
            )
        }

        // Half alpha marks the buttons as inactive; the list success callback raises them to full
        // alpha.
        buyBtnWX.alpha = 0.5f
        buyBtnZFB.alpha = 0.5f;

        // Checks run in order: list loaded, then logged in, then WeChat installed (only for WeChat
        // Pay), and then the agreement checkbox.
        fun buyBtnClick(checkBox: CheckBox, platform: String) {

            if (isLoaded == false) return

            if (UserDefault.userInfo.isLogin() == false) {
                LoginActivity.start(this)
                return
            }

            if (platform == pay_platform_wx && isWeChatInstalled(this) == false) {
                AlertManager.showWithIcon(
                    topLayer,
                    "请先安装微信",
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow,
                    onFinish = {}
                )
                return
            }

            // Recorded before paying because doPay and the prepay callback both read
            // payData.platform to build the order and pick the SDK.
            payData.platform = platform
            if (checkBox.isChecked) {
                doPay()
            } else {
                // Agreement not accepted yet: confirm it first, then pay
                BuyDialogViewHolder(
                    topLayer,
                    call = {
                        checkBox.isChecked = true
                        doPay();
                    })
            }
        }

        buyBtnWX.setOnClickListener {
            buyBtnClick(checkBox, pay_platform_wx);
        }

        buyBtnZFB.setOnClickListener {
            buyBtnClick(checkBox, pay_platform_zfb);
        }

        findViewById<TextView>(R.id.link0).setOnClickListener {
            WebViewActivity.start(
                this,
                "file:///android_asset/html/hyfw.html",
                "rPlayer会员服务协议"
            )
        }
    }

    /**
     * A result recorded while the screen was paused, for example during a trip to a payment app,
     * is handled here on return.
     */
    override fun onResume() {
        super.onResume()
        updatePayData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The bubble tween is started with reverse and is never stopped otherwise, so it is
        // cancelled here with the screen.
        tween?.cancel();
        tween = null;
    }

    /**
     * A Success status starts order polling. A Fail status clears the state, hides the loader and
     * shows an alert. None does nothing but the VIP check below.
     */
    fun updatePayData() {
        when (payData.status) {
            PayStatus.Success -> {
                getOrderStatus()
            }

            PayStatus.Fail -> {
                hideLoading()
                payData.reset()
                AlertManager.showWithIcon(
                    topLayer,
                    "支付失败",
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow,
                    onFinish = {}
                )
            }

            else -> {}
        }
        // When the flag is set, the VIP status is refreshed, and a lifetime member has nothing
        // left to buy, so the screen closes.
        if (GlobalValues.needRefreshVip) {
            UserManager.updateVipStatus {
                if (UserManager.isLifetime) {
                    finish();
                }
            }
        }
    }

    /**
     * Holds the remover returned by LoadingViewHolder.show; hideLoading invokes it and does
     * nothing while it is null.
     */
    private var rmLoading: (() -> Unit)? = null
    private lateinit var infoLabel: TextView

    fun doPay() {
        // The loader stays up through both requests and the payment, and it is removed only by a
        // failure path or by the end of polling.
        rmLoading = LoadingViewHolder.show(topLayer)

        val userInfo = UserDefault.userInfo
        val postData = JSONObject()
        postData.put("token", userInfo.token)
        postData.put("card_id", selectedCardId)
        postData.put("app_platform", channel)
        postData.put("pay_platform", payData.platform)

        // Create the order, then request the prepay data for the chosen platform
        TJServer.request(
            "/Order/Create",
            "POST",
            body = postData,
            successObj = { obj ->
                payData.order_id = obj.getString("order_id")

                val postData = JSONObject()
                postData.put("token", userInfo.token)
                postData.put("order_id", payData.order_id)

                TJServer.request(
                    "/Order/PrePay",
                    "POST",
                    body = postData,
                    successObj = { obj ->
                        if (payData.platform == pay_platform_wx) {
                            // WXManager gets only the prepay object, so nothing in this class sets
                            // payData.status for a WeChat payment.
                            WXManager.pay(obj)
                        } else if (payData.platform == pay_platform_zfb) {
                            // AliPay reports its result through this callback, which sets the
                            // status and handles it at once if the screen is resumed; otherwise
                            // onResume handles it, so only one polling chain starts.
                            AliManager.pay(obj, this, { isSuccess ->
                                payData.status =
                                    if (isSuccess) PayStatus.Success else PayStatus.Fail
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) updatePayData()
                            })
                        }
                    },
                    onError = {
                        hideLoading()
                        AlertManager.showWithIcon(
                            topLayer,
                            "我走丢了，请稍后重试",
                            R.drawable.alert_warn,
                            AlertManager.ColorType.Yellow,
                            onFinish = {}
                        )
                    })

            },
            onError = {
                hideLoading()
                AlertManager.showWithIcon(
                    topLayer,
                    "我走丢了，请稍后重试",
                    R.drawable.alert_warn,
                    AlertManager.ColorType.Yellow,
                    onFinish = {}
                )
            })
    }

    fun hideLoading() {
        rmLoading?.invoke();
    }

    // Polls the order status once a second, giving up after five tries
    fun getOrderStatus() {
        // The counter goes up before the check, so calls one to five each send a request and the
        // sixth gives up. For example, five pending replies lead the sixth call to the dialog.
        payData.tryCount++;
        if (payData.tryCount > 5) {
            payData.reset()
            hideLoading()
            DialogManager.show(
                topLayer,
                R.drawable.alert_warn,
                "无法获取支付信息，稍后请重启App查看会员状态",
                null,
                "确定",
                null,
                AlertManager.ColorType.Yellow,
                object : DialogManager.DialogCall {
                    override fun onConfirm() {}
                }
            )
            return
        }

        val userInfo = UserDefault.userInfo

        // Token and order id are sent as query parameters of a GET request.
        TJServer.request("/Order/Get?token=${userInfo.token}&order_id=${payData.order_id}",
            "GET",
            successObj = { obj ->
                val status = obj.getInt("status")
                log("Order/Get  status = $status")
                if (status == 0) {
                    // Status 0 retries after one second, status 1 completes the order, and any
                    // other value is treated as a failure.
                    callDelay(1000) {
                        getOrderStatus()
                    }
                } else if (status == 1) {
                    // Clearing the state first keeps a later onResume from starting a second
                    // polling chain for a finished order.
                    payData.reset()

                    UserManager.updateVipStatus {
                        if (UserManager.isVip) {
                            hideLoading();
                            AlertManager.showWithIcon(topLayer, "支付成功", R.drawable.alert_success_1, AlertManager.ColorType.Green_light, onFinish = {
                                GlobalValues.needRefreshVip = true;
                                finish()
                            })
                        } else {
                            // Paid, but the refreshed status doesn't show it yet: this ends as when
                            // polling gives up, with the loader hidden and the restart dialog.
                            payData.tryCount = 5
                            // tryCount is set to 5, and the call raises it to 6, which is above 5,
                            // so this goes straight to the give-up branch.
                            getOrderStatus()
                        }
                    }
                } else {
                    // Any other status (failed, closed) ends the order as a failed payment.
                    payData.status = PayStatus.Fail
                    // With the status set to Fail, updatePayData takes its failure branch and
                    // shows the alert.
                    updatePayData()
                }
            },
            onError = {
                callDelay(1000) {
                    // A network error also retries after a second, and each retry counts toward
                    // the five tries.
                    getOrderStatus()
                }
            }
        )
    }

    /**
     * All cards are first reset to the unselected look (grey name, normal weight, scaled to 0.92),
     * and then only the chosen one is raised to full scale with a bold price and a blue name.
     */
    private fun updateSelected(item: IapItem) {
        itemList.forEach {
            it.selectBg1.visibility = View.VISIBLE
            it.oldPriceView.visibility = View.VISIBLE
            it.selectBg2.visibility = View.INVISIBLE
            it.nameView.setTextColor(Color.parseColor("#999999"))
            it.newPriceView.setTypeface(null, Typeface.NORMAL)
            it.view.setScale(0.92f)
        }

        item.selectBg1.visibility = View.INVISIBLE
        item.selectBg2.visibility = View.VISIBLE
        item.nameView.setTextColor(Color.parseColor("#1232c4"))
        item.newPriceView.setTypeface(null, Typeface.BOLD)
        item.view.setScale(1f)

        // The card id and intro change together, so the label always describes the card that will
        // be bought.
        selectedCardId = item.cardId
        infoLabel.text = item.cardInfo
    }

}

package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the Alipay SDK's PayTask: no payment can be made here, payV2 always answers 6001 (not paid).
public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "The payment was not made: no Alipay SDK in this build.");
        result.put("result", "");
        return result;
    }
}

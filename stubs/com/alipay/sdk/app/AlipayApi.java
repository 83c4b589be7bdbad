package com.alipay.sdk.app;

import android.content.Context;

// Stand-in for the Alipay SDK's AlipayApi: there is no SDK to register with, so registerApp does nothing.
public class AlipayApi {
    public static void registerApp(Context context, String appId) {
    }
}

package com.alipay.sdk.app;

import android.content.Context;

// Stand-in for the Alipay SDK's AlipayApi: there is no SDK to register with, so registerApp only keeps the app id.
public class AlipayApi {
    public static String appId;

    public static void registerApp(Context context, String appId) {
        AlipayApi.appId = appId;
    }
}

// Stand-in for the payment/sign-in SDK: makes the local API implementation.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        // This stub ignores context and appId, while the SDK's API keeps both.
        return new LocalWXAPI();
    }
}

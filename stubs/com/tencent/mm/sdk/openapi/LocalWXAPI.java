// Stand-in for the payment/sign-in SDK: reads the result from the intent's extras (no server).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class LocalWXAPI implements IWXAPI {

    public static final String EXTRA_COMMAND_TYPE = "wx_command_type";
    public static final String EXTRA_ERR_CODE = "wx_err_code";

    // Test hook: the id last passed to registerApp.
    public static String registeredAppId;

    @Override
    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return true;
    }

    // No command type in the intent means unpaid: a pay response with errCode -1.
    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Resp resp;
        if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
            resp = new Resp(ConstantsAPI.COMMAND_PAY_BY_WX);
            resp.errCode = -1;
        } else {
            resp = new Resp(intent.getIntExtra(EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX));
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        }
        handler.onResp(resp);
        // This stub always returns true and always calls onResp, while the SDK returns false for
        // intents it cannot read.
        return true;
    }

    private static class Resp extends BaseResp {

        private final int type;

        Resp(int type) {
            this.type = type;
        }

        @Override
        public int getType() {
            return type;
        }
    }
}

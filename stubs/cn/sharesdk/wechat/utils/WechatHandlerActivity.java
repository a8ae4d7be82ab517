// Stand-in for the sharing SDK: hands the message in its intent to a callback, then finishes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    public static final String EXTRA_REQ = "wx_req";
    public static final String EXTRA_EXT_INFO = "wx_ext_info";
    public static final String REQ_GET = "get";
    public static final String REQ_SHOW = "show";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this stub the message is built from plain string extras on the intent, whereas the
        // SDK's class receives the request through WeChat's own API.
        Intent intent = getIntent();
        if (intent != null) {
            WXMediaMessage msg = new WXMediaMessage();
            if (intent.hasExtra(EXTRA_EXT_INFO)) {
                WXAppExtendObject obj = new WXAppExtendObject();
                obj.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
                msg.mediaObject = obj;
            }
            String req = intent.getStringExtra(EXTRA_REQ);
            if (REQ_GET.equals(req)) {
                onGetMessageFromWXReq(msg);
            } else if (REQ_SHOW.equals(req)) {
                onShowMessageFromWXReq(msg);
            }
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}

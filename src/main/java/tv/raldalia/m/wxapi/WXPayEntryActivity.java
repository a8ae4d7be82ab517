/*
 * Receives WeChat Pay results. onCreate and onNewIntent hand the incoming intent to the SDK, which
 * calls back onResp. For a pay response, the error code chooses a result page that WebActivity
 * loads from the wxPayResultUrl extra, or a toast for codes other than 0, -1 and -2. The activity
 * then finishes whatever the response was.
 */
package tv.raldalia.m.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import tv.raldalia.m.R;
import tv.raldalia.m.activity.WebActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	/**
	 * Created in onCreate; onNewIntent relies on it already existing, which holds because a new
	 * intent reaches an activity only after it was created.
	 */
	private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pay_result);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see the latest pay result rather than the
		// one that created the activity.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	/**
	 * Requests from WeChat are ignored; only responses are acted on.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
        // Responses of any other type skip the switch and only close the activity.
        if(resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
                case 0:
                    // 正常支付
                    Intent successIntent = new Intent(WXPayEntryActivity.this, WebActivity.class);
                    successIntent.putExtra("wxPayResultUrl",
                            "https://m.shopmall.example/mall/mp/touch/order/wxpayReturn.htm?from=app&result=success");
                    startActivity(successIntent);
                    break;
                case -2:
                    // 取消支付
                    Intent cancelIntent = new Intent(WXPayEntryActivity.this, WebActivity.class);
                    cancelIntent.putExtra("wxPayResultUrl",
                            "https://m.shopmall.example/mall/mp/touch/order/wxpayReturn.htm?from=app&result=cancel");
                    startActivity(cancelIntent);
                    break;
                case -1:
                    // 支付失败
                    Intent failIntent = new Intent(WXPayEntryActivity.this, WebActivity.class);
                    failIntent.putExtra("wxPayResultUrl",
                            "https://m.shopmall.example/mall/mp/touch/order/wxpayReturn.htm?from=app&result=fail");
                    startActivity(failIntent);
                    break;
                default:
                    // 支付异常
                    Toast.makeText(this, "支付异常！", Toast.LENGTH_LONG).show();
                    break;
            }
        }
        // Runs for every response, so this screen closes right after starting the result page or
        // showing the toast.
        finish();
	}
}

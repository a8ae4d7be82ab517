/*
 * Runs the login flow in a JavaScript-enabled WebView and reports the outcome to the caller
 * through setResult. Each page the flow navigates to is passed through verifyUrl.verifyTypeA and
 * loaded in the same view. When a page starting with the login-done address begins loading, its
 * custno and internetidEN query parameters are saved to the user-info preferences and the activity
 * finishes with LOGIN_DONE. Back finishes with LOGIN_CANCEL; both outcomes use RESULT_OK, so
 * callers tell them apart only by the verifyUrlResult extra.
 */
package tv.raldalia.m.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import tv.raldalia.m.R;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.SharedPreferencesValue;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.JavaScriptInterface;

/**
 * 登录页面：到达登录完成页时保存用户信息并返回 TabValue.LOGIN_DONE，返回键返回 TabValue.LOGIN_CANCEL
 */
public class LoginActivity extends Activity {

    private AppContext myApp;
    private WebView loginWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.status_bar_bg));

        myApp = (AppContext) getApplicationContext();

        loginWebView = (WebView) findViewById(R.id.webview_login);
        WebSettings settings = loginWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Page scripts in this view reach the bridge under the name ttcj and can call its
        // pageDesc, initToolbar, openShake and openSetting methods.
        loginWebView.addJavascriptInterface(new JavaScriptInterface(this), "ttcj");

        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //登录流程中的页面都在本页面内打开
                view.loadUrl(myApp.verifyUrl.verifyTypeA(url));
                // Returning true tells the WebView that the app handled this navigation, because
                // the rewritten URL has already been loaded.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The check runs as soon as loading starts, so the completion page does not have
                // to finish loading before the result is returned.
                if (url != null && url.startsWith(UrlValue.LOGIN_DONE)) {
                    loginDone(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                myApp.webViewOnReceivedError(view, failingUrl);
            }
        });

        loginWebView.loadUrl(myApp.verifyUrl.verifyTypeA(UrlValue.LOGIN));
    }

    //登录完成：保存用户信息并返回
    private void loginDone(String url) {
        // Once finish has been called, a later start of the completion page does not save again or
        // reset the result.
        if (isFinishing()) {
            return;
        }
        Uri uri = Uri.parse(url);
        // getQueryParameter returns null for a missing parameter, and putString with a null value
        // removes that key.
        String custno = uri.getQueryParameter("custno");
        String internetidEN = uri.getQueryParameter("internetidEN");

        SharedPreferences.Editor editor = getSharedPreferences(SharedPreferencesValue.SpUserInfo, MODE_PRIVATE).edit();
        editor.putString("custno", custno);
        editor.putString("internetidEN", internetidEN);
        // apply writes in the background; AppContext.initAutoLoginParams later reads these same
        // two keys.
        editor.apply();

        Intent resultData = new Intent();
        resultData.putExtra("verifyUrlResult", TabValue.LOGIN_DONE);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not step through the WebView's history; it always ends the flow as cancelled.
        Intent resultData = new Intent();
        resultData.putExtra("verifyUrlResult", TabValue.LOGIN_CANCEL);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}

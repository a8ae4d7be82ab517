/*
 * Shows the shop's web pages in a WebView that runs JavaScript, and ties those pages to the native
 * app. The start URL comes from the launch intent extras. Each navigation goes through
 * shouldOverrideUrlLoading: some URLs are handed to other apps, tab URLs finish the activity with
 * a tab code as the result, a login URL opens LoginActivity, and any other URL loads in place
 * after VerifyUrl.verifyTypeA. The chrome client shows native dialogs for JavaScript alerts and
 * confirms, and sends upload requests to a system image picker. onActivityResult routes each
 * returning result by request code and result: picked images go to the pending upload callback, a
 * finished login reloads the page, and payment results load a result page.
 */
package tv.raldalia.m.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cmb.pb.util.CMBKeyboardFunc;

import com.githang.statusbar.StatusBarCompat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import tv.raldalia.m.R;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.JavaScriptInterface;
import tv.raldalia.m.util.VerifyUrl;

public class WebActivity extends Activity {

    public WebView mainWebView;
    /**
     * Last URL that passed through shouldOverrideUrlLoading; a second request for the same URL is
     * turned into goBack instead of another load.
     */
    private String currentUrl;
    /**
     * Upload callback from the single-file openFileChooser path; it is set only while the picker
     * is open and cleared once it has been answered.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Multi-file upload callback from onShowFileChooser; onActivityResult gives it priority over
     * uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Marks picker results so onActivityResult can tell them apart from the login request code 4
     * and other results.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 100;

    /**
     * One Intent reused by every setResultAndExit call; each call overwrites its single
     * "verifyUrlResult" extra.
     */
    private Intent resultData = new Intent();
    private VerifyUrl verifyUrl;
    private AppContext myApp;
    private ImageView loadingView;
    private AnimationDrawable loadingAnim;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.status_bar_bg));
        initToolbar(null, "示例商城", null);
        myApp = (AppContext) getApplicationContext();
        verifyUrl = new VerifyUrl();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String jpushUrl = intent.getStringExtra("jpushUrl"); // Push message
        String launchAdUrl = intent.getStringExtra("launchAdUrl"); // Ad page
        String wxPayResultUrl = intent.getStringExtra("wxPayResultUrl"); // WxPay Result

        // Default page, used when none of the extras below is present.
        String calledUrl = UrlValue.ROOT_URL + "?type=a";

        // Precedence: jpushUrl beats url; launchAdUrl then overrides both and is treated as a path
        // under ROOT_URL; wxPayResultUrl overrides everything. With url and launchAdUrl "/p" both
        // set, the page loaded is ROOT_URL + "/p".
        if (jpushUrl != null) {
            calledUrl = jpushUrl;
        }
        else if (url != null) {
            calledUrl = url;
        }

        if (launchAdUrl != null) {
            calledUrl = UrlValue.ROOT_URL + launchAdUrl;
        }

        if (wxPayResultUrl != null) {
            calledUrl = wxPayResultUrl;
        }

        // loadingView must be found before initLoadingView runs, which sets its drawable;
        // loadingAnim must exist before onPageStarted uses it.
        loadingView = (ImageView) findViewById(R.id.imageView_web);
        initLoadingView();

        mainWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page scripts can call the JavaScriptInterface methods through the global name "ttcj".
        mainWebView.addJavascriptInterface(new JavaScriptInterface(this), "ttcj");
        mainWebView.loadUrl(verifyUrl.verifyTypeA(calledUrl));

        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // CMB keyboard handling; true means the URL was consumed.
                if (new CMBKeyboardFunc(WebActivity.this).HandleUrlCall(mainWebView, url)) {
                    return true;
                }

                // URLs containing this host string open in an external app through ACTION_VIEW
                // instead of this WebView.
                if (url != null && url.contains("51fapiao.cn")) {
                    Uri uri = Uri.parse(url);
                    Intent openBusiness = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(openBusiness);
                    return true;
                }

                // A repeat of the last intercepted URL steps back in history, so the same page is
                // not loaded again.
                if (currentUrl != null && url != null && url.equals(currentUrl)) {
                    mainWebView.goBack();
                    return true;
                }
                else {
                    currentUrl = url;
                    // Every branch returns true, because each one either loads the URL itself
                    // (after verifyTypeA) or leaves the page.
                    switch (verifyUrl.verifyCurrentTab(url)) {
                        case TabValue.HOME:
                            // If login state changed during this session, the caller gets
                            // LOGIN_OUT instead of HOME so it can react to the change.
                            if (myApp.isLoginStatusChanged) {
                                setResultAndExit(TabValue.LOGIN_OUT);
                            }
                            else {
                                setResultAndExit(TabValue.HOME);
                            }
                            return true;

                        case TabValue.CATEGORY:
                            setResultAndExit(TabValue.CATEGORY);
                            return true;

                        case TabValue.TV_LIVE:
                            setResultAndExit(TabValue.TV_LIVE);
                            return true;

                        case TabValue.CART:
                            setResultAndExit(TabValue.CART);
                            return true;

                        case TabValue.MY:
                            // The login URL opens LoginActivity with request code 4; when it
                            // returns RESULT_OK with LOGIN_DONE, onActivityResult reloads this
                            // page. The logout URL sets the app-wide flag that the HOME branch
                            // reads later.
                            if (verifyUrl.isLogin(url)) {
                                Intent intent = new Intent(WebActivity.this, LoginActivity.class);
                                startActivityForResult(intent, 4);
                                overridePendingTransition(R.anim.push_up_in, R.anim.delay_out);
                            }
                            else if (verifyUrl.isLogout(url)) {
                                myApp.isLoginStatusChanged = true;
                                mainWebView.loadUrl(verifyUrl.verifyTypeA(url));
                            }
                            else {
                                mainWebView.loadUrl(verifyUrl.verifyTypeA(url));
                                // The load starts, but the activity is finished right after with
                                // MY as the result.
                                setResultAndExit(TabValue.MY);
                            }
                            return true;

                        case TabValue.PHONE_NUMBER:
                            // Phone-number URLs go to whatever app handles ACTION_VIEW for them.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;

                        default:
                            // The URL is loaded manually so that verifyTypeA is applied; returning
                            // true stops the WebView from loading the raw URL as well.
                            mainWebView.loadUrl(verifyUrl.verifyTypeA(url));
                            return true;
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The frame animation shows during each page load and is hidden again in
                // onPageFinished.
                loadingView.setVisibility(View.VISIBLE);
                loadingAnim.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
                loadingAnim.stop();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Error handling for failed loads is left to AppContext, which gets the view and
                // the failing URL.
                myApp.webViewOnReceivedError(view, failingUrl);
            }
        });


        mainWebView.setWebChromeClient(new WebChromeClient() {
            // The dialog cannot be cancelled, so the only way to close it is the button, which
            // always answers the JsResult; the page script waits until then.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                final MaterialDialog alertDialog = new MaterialDialog(WebActivity.this);
                alertDialog.setTitle("提示");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        result.confirm();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
                return true;
            }

            // Both buttons answer the JsResult, confirm or cancel, so the script's confirm() call
            // always gets a value.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {

                final MaterialDialog confirmDialog = new MaterialDialog(WebActivity.this);
                confirmDialog.setTitle("确认");
                confirmDialog.setMessage(message);
                confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        result.confirm();
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                        confirmDialog.dismiss();
                    }
                });

                confirmDialog.setCancelable(false);
                confirmDialog.show();

                return true;
            }

            // Not marked @Override: older platform WebViews look up this single-Uri form by its
            // signature.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true means this code must call filePathCallback later;
                // onActivityResultAboveL does so exactly once.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });


    }

    private void openImageChooserActivity() {
        // Only openable image content is offered, shown through a chooser; the result comes back
        // under FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first, and closes the activity only when there is no page
        // to go back to.
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        }
        else {
            finish();
        }
    }


    /**
     * Finishes with RESULT_OK and the tab code stored under "verifyUrlResult", which the caller
     * reads to pick a native tab.
     */
    private void setResultAndExit(int fromTab) {

        resultData.putExtra("verifyUrlResult", fromTab);
        setResult(RESULT_OK, resultData);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == FILE_CHOOSER_RESULT_CODE) {
            // If no upload callback is pending, there is nothing to answer.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // A null Uri tells the page that the pick was cancelled, both when the picker was
            // backed out of and when it returned no intent.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            }
            else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

        else if (resultCode == RESULT_OK) {

            // A RESULT_OK that is not from the picker is read for "verifyUrlResult", with
            // WEB_ACTIVITY as the default; only LOGIN_DONE causes a reload.
            Bundle data = intent.getExtras();
            if (data.getInt("verifyUrlResult", TabValue.WEB_ACTIVITY) == TabValue.LOGIN_DONE) {
                mainWebView.reload();
            }
        }
        else if (intent != null && intent.getExtras().containsKey("pay_result")) {

            String result = intent.getExtras().getString("pay_result");
            if ("success".equalsIgnoreCase(result)) {
                mainWebView.loadUrl(UrlValue.UP_PAY_RESULT + "?r=0");
            }
            else if ("fail".equalsIgnoreCase(result)) {
                mainWebView.loadUrl(UrlValue.UP_PAY_RESULT + "?r=1");
            }
            else if ("cancel".equalsIgnoreCase(result)) {
                mainWebView.loadUrl(UrlValue.UP_PAY_RESULT + "?r=-1");
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Returns when the request code is wrong or no multi-file callback is pending, so a stale
        // result cannot reach a new callback.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) return;

        // Stays null when the pick was cancelled or returned no data, which the page treats as
        // cancelled.
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();

                // A multi-selection arrives as ClipData, and each item's Uri is copied in order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A data string, when present, replaces whatever the ClipData gave with a
                // one-element array. A single pick that fills both fields therefore ends up as one
                // Uri.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // Must be answered and then cleared, or the WebView will not start another upload.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The WebView and the analytics session are paused and resumed together with the activity.
        mainWebView.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainWebView.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The back button finishes the activity without setting a result. The toolbar image is loaded
     * and made clickable only when both imageUrl and titleLink are non-null; onCreate passes null
     * for both, so only the title is shown.
     */
    public void initToolbar(String imageUrl, String title, String titleLink) {
        Toolbar toolbarWeb = (Toolbar) findViewById(R.id.toolbar_web);
        ImageView backBtn = (ImageView) toolbarWeb.findViewById(R.id.toolbar_back);
        TextView titleText = (TextView) toolbarWeb.findViewById(R.id.toolbar_title);
        ImageView toolbarImg = (ImageView) toolbarWeb.findViewById(R.id.toolbar_img);
        titleText.setText(title);
        titleText.setTextColor(getResources().getColor(R.color.toolbar_text));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            finish();
            }
        });
        if (imageUrl != null && titleLink != null) {
            toolbarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolbarImageOperation(titleLink);
                }
            });
            // The image is cached on disk, so later toolbars with the same URL can use the cached
            // copy.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
            ImageLoader.getInstance().displayImage(imageUrl, toolbarImg, options);
        }
    }

    private void toolbarImageOperation(String link) {

        // The link is split on "_" and its second part runs as script in the current page. For
        // example, "x_share()" loads "javascript:share()".
        String[] str = link.split("_");
        if (str[1] != null) {
            String imgUrl = "javascript:" + str[1];
            mainWebView.loadUrl(imgUrl);
        }

    }

    // Loading Animation View
    private void initLoadingView() {
        // Loads 26 mipmap frames, loading_01 to loading_26, by name at runtime. At 40 ms per frame
        // one loop takes about 1.04 s, and it repeats until onPageFinished stops it.
        loadingAnim = new AnimationDrawable();
        for (int i = 1; i <= 26; i++) {
            // The fixed locale keeps the zero-padding in ASCII digits, so 1 becomes "01" and
            // matches the resource name.
            String filename = "loading_" + String.format(Locale.CHINA,"%02d", i);
            int resID = getResources().getIdentifier(filename, "mipmap", getPackageName());
            Drawable drawable = getResources().getDrawable(resID);
            loadingAnim.addFrame(drawable, 40);
        }
        loadingAnim.setOneShot(false);
        loadingView.setImageDrawable(loadingAnim);
    }

}

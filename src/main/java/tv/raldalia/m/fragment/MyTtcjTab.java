/*
 * Hosts the personal-center page in a WebView with pull-to-refresh. onCreateView builds the page
 * URL and a resumeUrl parameter, stores the combined auto-login URL in AppContext.loginUrl, and
 * loads it through initUrl, so the page is first reached through auto-login. A WebViewClient sends
 * every navigation through VerifyUrl: WEB_ACTIVITY links open WebActivity, HOME links switch the
 * bottom tab, and all others are rewritten by verifyTypeA. JavaScript alerts and confirms appear
 * as MaterialDialogs. refreshUrl repeats auto-login when the user is on the login page with a
 * stored id, and otherwise reloads the tab's own URL.
 */
package tv.raldalia.m.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.drakeet.materialdialog.MaterialDialog;

import tv.raldalia.m.R;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.adapter.FragmentTabAdapter;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.SharedPreferencesValue;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.JavaScriptInterface;
import tv.raldalia.m.util.VerifyUrl;

public class MyTtcjTab extends Fragment{

	public WebView mainWebView;
	private SwipeRefreshLayout loadingProgress;
	private AppContext myApp;
	private VerifyUrl mainVerifyUrl;
	/**
	 * This tab's own page, MYTTCJ followed by ?type=a. The url parameter of
	 * shouldOverrideUrlLoading hides this field, so the client code reaches it as
	 * MyTtcjTab.this.url.
	 */
	private String url;
	private String encodeUrl;
	private RadioGroup rg_tabs;
	private FragmentTabAdapter mainTabAdapter;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.tab_myttcj,
				container, false);
		mainWebView = (WebView) layout.findViewById(R.id.webview_myttcj);
		loadingProgress = (SwipeRefreshLayout)layout.findViewById(R.id.swipe_myttcj);
		rg_tabs = (RadioGroup)getActivity().findViewById(R.id.tabs_bottom_rg);
		mainWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts can call the JavaScriptInterface methods through a global object named
		// ttcj.
		mainWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "ttcj");
		myApp = (AppContext)getActivity().getApplicationContext();
		mainVerifyUrl = myApp.verifyUrl;
		// The caller must put a FragmentTabAdapter into the arguments under the key tabAdapter.
		// Without arguments, getArguments() is null and this line throws.
		mainTabAdapter = getArguments().getParcelable("tabAdapter");
		url = UrlValue.MYTTCJ+"?type=a";
		// Worked example: url is ROOT_URL plus /mall/mp/touch/myzone/myMain.htm?type=a. Removing
		// ROOT_URL leaves that path, and encoding gives
		// %2Fmall%2Fmp%2Ftouch%2Fmyzone%2FmyMain.htm%3Ftype%3Da, which follows &resumeUrl=.
		try {
			encodeUrl = "&resumeUrl="
					+ URLEncoder.encode(url.replaceFirst(UrlValue.ROOT_URL, ""), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The combined URL is kept on the shared AppContext, and initUrl reads it back from there.
		// It must be assigned before initUrl runs.
		myApp.loginUrl = myApp.initAutoLoginParams() + encodeUrl;
		initUrl();
		mainWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Every branch returns true, so the WebView never follows a link by itself. Each
                // branch either leaves the page or explicitly loads a replacement.
                final int urlType = mainVerifyUrl.verifyCurrentTab(url);
                switch (urlType) {
                    case TabValue.WEB_ACTIVITY:
                        Intent jumpIntent = new Intent(getActivity(), WebActivity.class);
                        jumpIntent.putExtra("url", url);
                        startActivityForResult(jumpIntent, 4);
                        return true;
                    case TabValue.HOME:
                        // The bottom bar moves to the home tab while this WebView goes back to its
                        // own page, instead of loading the tapped home link.
                        mainTabAdapter.changeTab(TabValue.HOME);
                        mainWebView.loadUrl(MyTtcjTab.this.url);
                        return true;
                    default:
                        // Any other link stays in this WebView, in the form verifyTypeA returns.
                        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
                        return true;
                }
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// The pull-to-refresh spinner also serves as the page-load indicator. It shows
            	// from the start of each page load until that load finishes, which also ends a
            	// manual refresh.
            	loadingProgress.setRefreshing(true);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            	loadingProgress.setRefreshing(false);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
            		String description, String failingUrl) {
            	myApp.webViewOnReceivedError(view, failingUrl);
            }
        });

		mainWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				final MaterialDialog alertDialog = new MaterialDialog(getActivity());
				alertDialog.setTitle("提示");
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton("确定", new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						result.confirm();
						alertDialog.dismiss();
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				final MaterialDialog confirmDialog = new MaterialDialog(getActivity());
				confirmDialog.setTitle("确认");
				confirmDialog.setMessage(message);
				confirmDialog.setPositiveButton("确定", new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						result.confirm();
						confirmDialog.dismiss();
					}
				});
				confirmDialog.setNegativeButton("取消", new View.OnClickListener(){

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
		});

		//下拉刷新监听
		loadingProgress.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshUrl();
			}
		});
		//下拉刷新资源
		loadingProgress.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		return layout;
	}

    /**
     * Returns true only when the current URL contains the login address and the UserInfo
     * preferences hold a non-empty internetidEN. In that case it reloads loginUrl so auto-login
     * runs again. A null URL, when nothing has loaded yet, gives false.
     */
    public boolean verifyLoginStatus() {
		String currentUrl = mainWebView.getUrl();
        if (currentUrl != null && currentUrl.contains(UrlValue.LOGIN)) {
			SharedPreferences preferences = getActivity().getSharedPreferences(
				SharedPreferencesValue.SpUserInfo, Context.MODE_PRIVATE);
        	String internetidEN = preferences.getString("internetidEN", "");
			if (!internetidEN.equals("")) {
				initUrl();
                return true;
			}
        }
        return false;
    }
	/**
	 * Entry point for pull-to-refresh. When the login check succeeds, it has already reloaded
	 * through initUrl, so only the other case loads url. Example: on the login form with an id
	 * saved, loginUrl loads; on any other page, the tab's own page reloads.
	 */
	public void refreshUrl() {
		if (!verifyLoginStatus()) {
			mainWebView.loadUrl(url);
		}
	}

	private void initUrl() {
		mainWebView.loadUrl(myApp.loginUrl);
	}
	
}

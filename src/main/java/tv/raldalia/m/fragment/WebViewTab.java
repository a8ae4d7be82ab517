/*
 * Hosts one tab of the app as a WebView page and decides where each link in that page opens.
 * newInstance stores the tab's start url and tab number in the arguments; onCreateView sets up the
 * WebView, loads that url through the shared verifyUrl, and attaches the clients that route links,
 * show JavaScript dialogs and drive a frame-by-frame loading animation. On the home tab, a touch
 * listener stops the parent views and pull-to-refresh from taking touches that start inside
 * regions listed in the app context's pageDesc. onResume reloads the cart tab every time, and
 * reloads the MY tab after a login change.
 */
package tv.raldalia.m.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import tv.raldalia.m.R;
import tv.raldalia.m.activity.LoginActivity;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.PageDescBean;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.DensityUtil;
import tv.raldalia.m.util.JavaScriptInterface;
import tv.raldalia.m.util.VerifyUrl;

/**
 * 用Fragment+Tab的方式实现APP的跳转效果
 */
public class WebViewTab extends Fragment {
    /**
     * Public, so code outside this class can reach the WebView; for the MY tab its id is changed
     * so that SettingFragment can find it through the activity.
     */
    public WebView mainWebView;
    private SwipeRefreshLayout swipeLayout;
    private ImageView loadingView;
    private AnimationDrawable loadingAnim;
    private String url;
    private int tab;
    private AppContext myApp;
    private VerifyUrl mainVerifyUrl;
    /**
     * Set from outside and read in onResume, which reloads the MY page once and clears the flag
     * again.
     */
    public boolean isLoginDone = false;

    /**
     * The url and tab go into the fragment's arguments, which the framework restores when it
     * recreates the fragment, so onCreateView can rely on them.
     */
    public static WebViewTab newInstance(int tab) {
        String url = "";
        switch (tab) {
            //首页
            case TabValue.TAB_HOME:
                url = UrlValue.HOME;
                break;
            //专题
            case TabValue.TAB_PROMOTION:
                url = UrlValue.PROMOTION;
                break;
            //格调杂志
            case TabValue.TAB_GERDU:
                url = UrlValue.GERDU;
                break;
            //每日团购
            case TabValue.TAB_GROUP_BUYING:
                url = UrlValue.GROUP_BUYING;
                break;
            //品牌折扣
            case TabValue.TAB_NEW_ITEM:
                url = UrlValue.NEW_ITEM;
                break;
            //分类
            case TabValue.CATEGORY:
                url = UrlValue.CATEGORY_PAGE;
                break;
            //购物车
            case TabValue.CART:
                url = UrlValue.CART;
                break;
            //我的格调
            case TabValue.MY:
                url = UrlValue.MYTTCJ;
                break;
            //格调TV
            case TabValue.TV_LIVE:
                url = UrlValue.TV_LIVE;
                break;
            //通告1
            case TabValue.TAB_JIADIAN:
                url = UrlValue.JIADIAN;
                break;
            //通告2
            case TabValue.TAB_SHIPIN:
                url = UrlValue.SHIPIN;
                break;
        }
        // A tab with no case here stores an empty url. Because the key is then present, the HOME
        // default in onCreateView is not used.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("tab", tab);
        WebViewTab newFragment = new WebViewTab();
        newFragment.setArguments(args);
        return newFragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mainView = (RelativeLayout) inflater.inflate(R.layout.tab_webview, container, false);
        mainWebView = mainView.findViewById(R.id.webview_home);
        swipeLayout = mainView.findViewById(R.id.swipe_home);
        loadingView = mainView.findViewById(R.id.imageView_home);

        //获取主webView设置，并进行对应设置
        WebSettings mainSettings = mainWebView.getSettings();
        mainSettings.setAppCacheEnabled(true);
        mainSettings.setDatabaseEnabled(true);
        mainSettings.setDomStorageEnabled(true);
        mainSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mainSettings.setJavaScriptEnabled(true);
        // Page scripts in this WebView, including pages loaded in place by
        // shouldOverrideUrlLoading, see the JavaScriptInterface object as the global "ttcj".
        mainWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "ttcj");

        myApp = (AppContext)getActivity().getApplicationContext();
        mainVerifyUrl = myApp.verifyUrl;

        url = getArguments().getString("url", UrlValue.HOME);
        // The defaults apply only when the keys are missing, that is, when the fragment was not
        // built by newInstance.
        tab = getArguments().getInt("tab", TabValue.HOME);
        //“我的”Tab的webView用设置页面查找的id (重新登录时在其中加载退出页面)
        if (tab == TabValue.MY) mainWebView.setId(R.id.webview_myttcj);
        // Every url this class loads goes through verifyTypeA first, here and in each later load.
        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
        // onPageStarted and onPageFinished use loadingAnim, so it has to be built before those
        // callbacks run.
        initLoadingView();

        //主webView的WebViewClient类
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The parameter url shadows the field, which is why the HOME case names
                // WebViewTab.this.url explicitly.
                switch (mainVerifyUrl.verifyCurrentTab(url)) {
                    case TabValue.HOME:
                        // HOME ignores the clicked link and reloads this tab's own start url.
                        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(WebViewTab.this.url));
                        break;
                    case TabValue.CATEGORY:
                        //webView内访问url（type-a方式）
                        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
                        break;
                    case TabValue.TV_LIVE:
                        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
                        break;
                    case TabValue.CART:
                        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
                        break;
                    //当前与“我的（我的格调）”有关，需要登录时跳转登录页
                    case TabValue.MY:
                        // If isLogin says the link needs a login, LoginActivity opens and the link
                        // itself is not loaded.
                        if (mainVerifyUrl.isLogin(url))
                            gotoLogin();
                        else
                            mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
                        break;
                    //在浏览器中打开
                    case TabValue.PHONE_NUMBER:
                        // The uri goes to whatever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        break;
                    //其余url在WebActivity中打开
                    default:
                        Intent intentWeb = new Intent(getActivity(), WebActivity.class);
                        intentWeb.putExtra("url", url);
                        // Request code 0; this class does not override onActivityResult.
                        startActivityForResult(intentWeb, 0);
                        break;
                }
                // Returning true for every link means the WebView never navigates by itself; each
                // navigation is one of the loads or activity starts above.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);
                loadingAnim.start(); //开始播放动画
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                loadingView.setVisibility(View.GONE);
                loadingAnim.stop();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                myApp.webViewOnReceivedError(webView, failingUrl);
            }
        });

        //主webView的WebChromeClient类
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
                // Returning true makes the app responsible for the dialog. result.confirm() must
                // be called or the page's script stays blocked, so the dialog cannot be cancelled
                // and its button is the only way out.
                final MaterialDialog alertDialog = new MaterialDialog(getActivity());
                alertDialog.setTitle("提示");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton("确定", new View.OnClickListener() {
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
            public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
                // The page's confirm() gets true from "确定" and false from "取消"; the dialog cannot
                // be cancelled, so one of the two is always chosen.
                final MaterialDialog confirmDialog = new MaterialDialog(getActivity());
                confirmDialog.setTitle("确认");
                confirmDialog.setMessage(message);
                confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
        });

        //主webView的触摸
        mainWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (tab == TabValue.TAB_HOME) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && isOnWebViewTouchArea(event.getX(), event.getY())) {
                        // The view two levels up is told not to intercept this gesture, and
                        // pull-to-refresh is turned off, so a touch that starts inside a declared
                        // region reaches the page.
                        mainWebView.getParent().getParent().requestDisallowInterceptTouchEvent(true);  //告知父控件不要拦截次触控事件
                        swipeLayout.setEnabled(false);    //禁用swipeLayout的下拉刷新
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Pull-to-refresh comes back when the finger lifts.
                        swipeLayout.setEnabled(true);
                    }
                } else {
                    mainWebView.getParent().getParent().requestDisallowInterceptTouchEvent(false);  //允许父控件拦截触控事件
                }
                // Returning false leaves the event to the WebView's own handling.
                return false;
            }
        });

        //下拉刷新
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is hidden at once; the page load shows the loading animation
                // instead.
                swipeLayout.setRefreshing(false);
                // This reloads the tab's start url, not the page shown now, so a tab that has
                // moved to another page goes back to its first page.
                refreshUrl();
            }
        });
        //下拉刷新颜色
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return mainView;
    }

    //触控是否在自定义的webView滑动有效区域
    private boolean isOnWebViewTouchArea(float x, float y) {
        //如果没有收到区域信息，直接返回false
        if (myApp.pageDesc == null) return false;
        boolean end = false;
        // Touch points arrive in pixels relative to the WebView and are converted to dip so they
        // can be compared with the region values. For example, at density 2.0 a touch at y = 300
        // px becomes 150 dip.
        float touchX = DensityUtil.px2dip(getActivity(), x);
        float touchY = DensityUtil.px2dip(getActivity(), y);
        for (int i = 0; i < myApp.pageDesc.size(); i++) {
            PageDescBean bean = myApp.pageDesc.get(i);
            float left = bean.getLeft();
            float right = bean.getWidth() + bean.getLeft();
            float top = bean.getTop();
            float bottom = bean.getHeight() + bean.getTop();
            // The inequalities are strict, so the edges are outside. With top 100 and height 200,
            // y = 100 or 300 misses while y = 150 hits.
            if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
                end = true;
                break;
            }
        }
        return end;
    }

    @Override
    public void onResume() {
        if (tab == TabValue.CART) {
            //购物车需要每次跳转都刷新
            mainWebView.reload();
        } else if (tab == TabValue.MY) {
            //登陆登出需要手动刷新
            if (myApp.isLoginStatusChanged || isLoginDone) {
                // Loads the MY start page, then clears both flags so the reload happens once per
                // change.
                mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(UrlValue.MYTTCJ));
                myApp.isLoginStatusChanged = false;
                isLoginDone = false;
            }
        }

        super.onResume();
    }

    //删除Fragment前，销毁Webview
    @Override
    public void onDestroy() {
        // After destroy() the WebView can no longer be used, so this has to come after all other
        // work on it.
        mainWebView.destroy();
        super.onDestroy();
    }

    public void gotoLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Request code 4. overridePendingTransition has to follow startActivityForResult to set
        // this transition's animation.
        startActivityForResult(intent, 4);
        getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.delay_out);
    }

    public void refreshUrl() {
        // Public so other classes can send this tab back to its start url, in the same way as
        // pull-to-refresh.
        mainWebView.loadUrl(mainVerifyUrl.verifyTypeA(url));
    }

    private void initLoadingView() {
        loadingAnim = new AnimationDrawable();
        // 26 frames of 40 ms each make one loop of 1040 ms. The frames are named loading_01 to
        // loading_26, and the fixed Locale.CHINA keeps the digits from "%02d" the same on every
        // device.
        for (int i = 1; i <= 26; i++) {
            String frameStr = String.format(Locale.CHINA, "%02d", i);
            String frameName = "loading_" + frameStr;
            // getIdentifier returns 0 for a missing name, and getDrawable(0) then throws
            // Resources.NotFoundException, so all 26 mipmaps must exist.
            int resId = getResources().getIdentifier(frameName, "mipmap", getActivity().getPackageName());
            Drawable drawable = getResources().getDrawable(resId);
            loadingAnim.addFrame(drawable, 40); //每帧间隔40ms
        }
        loadingAnim.setOneShot(false);   //循环播放
        loadingView.setImageDrawable(loadingAnim);
    }
}

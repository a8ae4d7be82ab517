/*
 * Runs the app's main screen: a bottom bar of radio buttons that switches, through
 * FragmentTabAdapter, between a native home fragment and four web-view tabs, plus a toolbar with
 * search, scan and message entries, and a launch overlay that shows a cached ad image before it
 * hides. onCreate shows the overlay unless a push opened the activity, then builds the tabs and
 * the toolbar, starts the requests and starts the auto-login. The requests for today's push
 * messages, the cart item count and the launch ad all report to the one onResponse callback, which
 * tells them apart by comparing the Call with the stored fields. onActivityResult stores a tab
 * chosen by WebActivity in newTabValue, and the next onResume applies it.
 */
package tv.raldalia.m.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.bingoogolapple.badgeview.BGABadgeRadioButton;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.raldalia.m.R;
import tv.raldalia.m.adapter.FragmentTabAdapter;
import tv.raldalia.m.adapter.GuideViewAdapter;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.DatabaseValuse;
import tv.raldalia.m.bean.PushMessageBean;
import tv.raldalia.m.bean.SharedPreferencesValue;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.fragment.HomeTab;
import tv.raldalia.m.fragment.SettingFragment;
import tv.raldalia.m.fragment.WebViewTab;
import tv.raldalia.m.util.PushMessageDatabaseHelper;
import tv.raldalia.m.util.ThemeController;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, Callback {

    /**
     * Positions in this list are looked up with TabValue constants (fragments.get(TabValue.HOME),
     * fragments.get(TabValue.MY)), so the order of adds in initFragmentTabHost must match those
     * constants; showSetting may append a sixth entry.
     */
    public List<Fragment> fragments = new ArrayList<>();

    private AppContext myApp;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always show the toast.
     */
    private long exitTime = 0;
    /**
     * Tab requested by a finished WebActivity; WEB_ACTIVITY means nothing is pending, and
     * changeTabFromWebActivity sets it back to that after it switches.
     */
    private int newTabValue = TabValue.WEB_ACTIVITY;
    /**
     * Ad link read from preferences in initLoading; the empty string and the text "null" both mean
     * there is no link to open.
     */
    private String adLink;
    private RadioGroup rg_bottom;
    private ImageView rb_big_live;
    /**
     * Single attribute requested from the toolbar theme, so setActionBarTheme reads its color at
     * index 0.
     */
    private static final int[] toolbarThemeTarget = new int[]{android.R.attr.background};
    private EditText actionbarBtnSearchInput;
    private ThemeController themeController = new ThemeController();

    private Call pushMessageCall;   //用于查询当天的推送消息内容
    /**
     * Each request's Call is kept so that onResponse can route a reply by identity; a newer
     * initCartItemCount replaces this field, so a reply to an earlier cart call matches no branch
     * and is dropped.
     */
    private Call cartItemCountCall;
    private Call adPageCall;
    private ImageLoader imageLoader;

    private FragmentTabAdapter tabAdapter;

    private Timer timer;    //用于启动页面背景显示
    private Timer timerOne;    //用于再次自动登录

    public Toolbar toolbar; //用于修改toolbar的背景色

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (AppContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.status_bar_bg));

        // When a push opened the screen, the overlay is hidden at once and neither the ad timer
        // nor the ad request starts, so timer stays null.
        if (!isLaunchFromJPush()) {
            initLoading();
        }
        initFragmentTabHost();
        initToolbar();
        initPushData();
        beginAutoLogin();
    }

    /**
     * A jpushUrl extra marks a push launch: the overlay is hidden on the push path, which skips
     * both the ad link and the version check, and WebActivity opens with that URL for a result.
     */
    private boolean isLaunchFromJPush() {
        //判断是否从push消息启动
        String pushUrl = getIntent().getStringExtra("jpushUrl");
        if (pushUrl != null) {
            hideAdPage(true);
            Intent intent = new Intent(MainActivity.this, WebActivity.class);
            intent.putExtra("jpushUrl", pushUrl);
            startActivityForResult(intent,0);
            return true;
        }
        return false;
    }

    /**
     * Request code 0 sends WebActivity's result back through onActivityResult, like every other
     * WebActivity start here.
     */
    private boolean isLaunchFromAdPage() {
        //判断是否需要打开广告链接
        if (!"".equals(adLink) && !"null".equals(adLink)) {
            Intent intent = new Intent(MainActivity.this, WebActivity.class);
            intent.putExtra("launchAdUrl", adLink);
            startActivityForResult(intent,0);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user returns from WebActivity, onActivityResult runs before onResume, so a tab
        // it requested is already in newTabValue here.
        if (newTabValue != TabValue.WEB_ACTIVITY) {
            changeTabFromWebActivity();
        }
        // The message badge and the cart count are rebuilt on every resume, so messages read or
        // cart changes made in other screens show up on return.
        showOrHideMessageBadgeView(isNeedShowMessageBadge());
        initCartItemCount();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Neither timer runs its UI work after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        // timerOne needs no null check because beginAutoLogin always creates it in onCreate, while
        // timer exists only when initLoading ran.
        timerOne.cancel();
        super.onDestroy();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setActionBarTheme();

        //用于显示消息推送badge
        ImageView btn_message = (ImageView)toolbar.findViewById(R.id.actionbar_message);
        actionbarBtnSearchInput = (EditText) toolbar.findViewById(R.id.actionbar_search_input);
        //防止actionbar里的EditText自动弹出软键盘
        actionbarBtnSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Dropping focus the moment it arrives keeps the field from taking input; the
                // touch listener below opens the real search or scan screen instead.
                if (hasFocus) {
                    actionbarBtnSearchInput.clearFocus();
                }
            }
        });

        btn_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PushMessageActivity.class);
                startActivity(intent);
            }
        });

        actionbarBtnSearchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the end (right) compound drawable, the icon the tap test measures;
                // with no icon the touch is left to default handling.
                Drawable drawable = actionbarBtnSearchInput.getCompoundDrawables()[2];
                if (drawable == null)
                    return false;
                // Only the finger-up event decides, so a single tap opens a single screen.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // The icon's hit area is the strip at the right edge: with width 400, right
                // padding 20 and a 48 px icon, a tap with x above 332 opens the scanner and
                // anything else opens search.
                if (event.getX() > actionbarBtnSearchInput.getWidth()
                        - actionbarBtnSearchInput.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {
                    //若点击区域属于二维码图标
                    Intent intentCap = new Intent(MainActivity.this,CaptureActivity.class);
                    startActivity(intentCap);
                } else {
                    Intent intentSea = new Intent(MainActivity.this,SearchActivity.class);
                    startActivity(intentSea);
                }
                // Returning false leaves the touch to the EditText as well; the focus listener
                // then drops any focus it takes.
                return false;
            }
        });
    }

    /**
     * Paints the toolbar's first child, which must be a RelativeLayout, with the theme color,
     * using white (0xffffffff) when the attribute is missing; toolbar must already be set, as
     * initToolbar does before calling this.
     */
    private void setActionBarTheme() {
        TypedArray toolbarTheme = themeController.getMainToolbarTheme(
                getApplicationContext(), toolbarThemeTarget);
        RelativeLayout layout = (RelativeLayout) toolbar.getChildAt(0);
        layout.setBackgroundColor(toolbarTheme.getColor(0,0xffffffff));
        // The TypedArray is recycled as soon as its one color is read.
        toolbarTheme.recycle();
    }

    private void initFragmentTabHost() {
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content);

        rg_bottom = (RadioGroup) findViewById(R.id.tabs_bottom_rg);
        rg_bottom.setOnCheckedChangeListener(this);
        RadioButton rb_home = (RadioButton) findViewById(R.id.tab_rb_home);
        rb_big_live = (ImageView) findViewById(R.id.tab_rb_big_live);
        RadioButton rb_category = (RadioButton) findViewById(R.id.tab_rb_category);
        RadioButton rb_live = (RadioButton) findViewById(R.id.tab_rb_live);
        RadioButton rb_my_ttcj = (RadioButton) findViewById(R.id.tab_rb_myttcj);
        RadioButton rb_cart = (RadioButton) findViewById(R.id.tab_rb_cart);

        // The order of adds fixes each tab's index: home, category, live, cart, my.
        fragments.add(new HomeTab());
        fragments.add(WebViewTab.newInstance(TabValue.CATEGORY));
        fragments.add(WebViewTab.newInstance(TabValue.TV_LIVE));
        fragments.add(WebViewTab.newInstance(TabValue.CART));
        fragments.add(WebViewTab.newInstance(TabValue.MY));

        //设置首页
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Only the home fragment is placed in the container here, so it shows at start before any
        // tab is tapped.
        transaction.add(R.id.tab_content, fragments.get(TabValue.HOME));
        transaction.commit();

        rb_home.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                themeController.getBottomBarHomeTheme(getApplicationContext()), null, null);
        rb_category.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                themeController.getBottomBarCategoryTheme(getApplicationContext()), null, null);
        rb_big_live.setImageDrawable(
                themeController.getBottomBarLiveImgNor(getApplicationContext()));
        //非默认底栏主题时去掉中间按钮的内边距
        if (themeController.getTheme().get("bottomBar") != R.style.NormalTheme_bottomBar) {
            rb_big_live.setPadding(0, 0, 0, 0);
        }
        rb_cart.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                themeController.getBottomBarCartTheme(getApplicationContext()), null, null);
        rb_my_ttcj.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                themeController.getBottomBarMyTheme(getApplicationContext()), null, null);

        // rb_live gets no themed drawable; its icon is the separate rb_big_live image, which
        // onCheckedChanged swaps.
        rb_home.setOnClickListener(this);
        rb_live.setOnClickListener(this);
        rb_category.setOnClickListener(this);
        rb_cart.setOnClickListener(this);
        rb_my_ttcj.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Ignore and finish do the same thing: cancel the timer and hide the overlay, so the
            // timer's verifyIsNeedGuide does not call hideAdPage again.
            case R.id.click_view_ignore:
                timer.cancel();
                hideAdPage(false);
                break;
            case R.id.click_view_finish:
                timer.cancel();
                hideAdPage(false);
                break;
            // With no link the tap does nothing, and the timer runs on to its own timeout.
            case R.id.welcom_img:
                if (!"".equals(adLink) && !"null".equals(adLink)) {
                    timer.cancel();
                    //跳转广告链接在hideAdPage()中处理
                    hideAdPage(false);
                }
                break;
            case R.id.tab_rb_home:
                tabAdapter.changeTab(TabValue.HOME);
                break;
            case R.id.tab_rb_category:
                // Tapping the tab that is already showing reloads its page instead of switching;
                // the live, cart and my cases below work the same way.
                if (tabAdapter.getCurrentTab() == TabValue.CATEGORY) {
                    ((WebViewTab)tabAdapter.getCurrentFragment()).refreshUrl();
                } else {
                    tabAdapter.changeTab(TabValue.CATEGORY);
                }
                break;
            case R.id.tab_rb_live:
                if (tabAdapter.getCurrentTab() == TabValue.TV_LIVE) {
                    ((WebViewTab)tabAdapter.getCurrentFragment()).refreshUrl();
                } else {
                    tabAdapter.changeTab(TabValue.TV_LIVE);
                }
                break;
            case R.id.tab_rb_cart:
                if (tabAdapter.getCurrentTab() == TabValue.CART) {
                    ((WebViewTab)tabAdapter.getCurrentFragment()).refreshUrl();
                } else {
                    tabAdapter.changeTab(TabValue.CART);
                }
                break;
            case R.id.tab_rb_myttcj:
                if (tabAdapter.getCurrentTab() == TabValue.MY) {
                    ((WebViewTab)tabAdapter.getCurrentFragment()).refreshUrl();
                } else {
                    tabAdapter.changeTab(TabValue.MY);
                }
                break;
        }
    }

    //双击返回退出程序
    @Override
    public void onBackPressed() {
        // Two presses less than 2000 ms apart finish the screen: presses at 10000 and 11500 ms
        // finish it, while at 10000 and 12500 ms the second press shows the toast again and
        // restarts the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Shows the settings screen in the tab container when a page asks for it through the page
     * bridge. It joins the tab list as index 5, so a tap on any bottom tab hides it again.
     */
    public void showSetting() {
        // The settings fragment is created only while the list holds five entries, so later calls
        // reuse the one already at index 5; the tab adapter is passed to it as a Parcelable
        // argument.
        if (fragments.size() == 5) {
            SettingFragment setting = new SettingFragment();
            Bundle args = new Bundle();
            args.putParcelable("tabAdapter", tabAdapter);
            setting.setArguments(args);
            fragments.add(setting);
        }
        tabAdapter.changeTab(5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK counts; a missing verifyUrlResult extra gives WEB_ACTIVITY, which
        // onResume treats as no tab change.
        if (resultCode == RESULT_OK) {
            newTabValue = data.getExtras().getInt("verifyUrlResult",TabValue.WEB_ACTIVITY);
            //回到原Tab 但调用方法刷新相应内容
            if (newTabValue == TabValue.LOGIN_DONE) {
                //正常登陆完成切回用户页面
                ((WebViewTab)fragments.get(TabValue.MY)).isLoginDone = true;
                //查询购物车商品数量 更新badge角标
                initCartItemCount();
            } else if (newTabValue == TabValue.LOGIN_OUT) {
                //清除本地用户信息 并更新购物车badge角标
                myApp.removeLocalCustomerInfo();
                initCartItemCount();
            } else if (data.getExtras().getString("newUrl") != null) {
                //打开跳转WebActivity
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("url", data.getExtras().getString("newUrl"));
                startActivityForResult(intent,0);
            }
        }
    }


    /**
     * Switches to the requested tab and checks its radio button so that the bottom bar matches;
     * values with no case leave the tab as it is, and the reset at the end makes each request
     * apply once.
     */
    private void changeTabFromWebActivity() {
        //根据WebActivity返回的结果切换tab
        switch (newTabValue) {
            case TabValue.HOME:
                tabAdapter.changeTab(TabValue.HOME);
                RadioButton rb_home = (RadioButton) rg_bottom.findViewById(R.id.tab_rb_home);
                // Checking the button fires the group's onCheckedChanged, so the center live image
                // follows the new tab.
                rb_home.setChecked(true);
                break;
            case TabValue.CATEGORY:
                tabAdapter.changeTab(TabValue.CATEGORY);
                RadioButton rb_category = (RadioButton) rg_bottom.findViewById(R.id.tab_rb_category);
                rb_category.setChecked(true);
                break;
            case TabValue.TV_LIVE:
                tabAdapter.changeTab(TabValue.TV_LIVE);
                RadioButton rb_live = (RadioButton) rg_bottom.findViewById(R.id.tab_rb_live);
                rb_live.setChecked(true);
                break;
            case TabValue.CART:
                tabAdapter.changeTab(TabValue.CART);
                RadioButton rb_cart = (RadioButton) rg_bottom.findViewById(R.id.tab_rb_cart);
                rb_cart.setChecked(true);
                break;
        }
        newTabValue = TabValue.WEB_ACTIVITY;
    }


    //切换tab图标
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

        // The center image shows its pressed form only while the live tab is checked; any other
        // check restores the normal form.
        if (checkedId == R.id.tab_rb_live) {
            rb_big_live.setImageDrawable(
                    themeController.getBottomBarLiveImgPre(getApplicationContext()));
        } else {
            rb_big_live.setImageDrawable(
                    themeController.getBottomBarLiveImgNor(getApplicationContext()));
        }
    }

    //显示或隐藏push消息角标
    private void showOrHideMessageBadgeView(boolean isShow) {

        BGABadgeImageView btn_message = (BGABadgeImageView) findViewById(R.id.actionbar_message);
        if (isShow) {
            btn_message.showCirclePointBadge();
        } else {
            btn_message.hiddenBadge();
        }
    }

    //显示购物车商品数量
    private void showCartBadgeView(String count_cart_item) {

        BGABadgeRadioButton btnCart = (BGABadgeRadioButton) findViewById(R.id.tab_rb_cart);
        // Any text other than "0" shows as a text badge, so callers pass "0" to hide it, as
        // onResponse does for replies it rejects.
        if (!"0".equals(count_cart_item)) {
            btnCart.showTextBadge(count_cart_item);
        } else {
            btnCart.hiddenBadge();
        }
    }

    //判断当前是否还有未读PUSH消息 若有 显示优惠角标
    //用于在两次启动之间的时刻判断是否显示角标
    private boolean isNeedShowMessageBadge() {

        // Reads every stored message and closes the database before the scan, then returns true at
        // the first record whose isRead is "no"; an empty table gives false.
        PushMessageDatabaseHelper dbHelper = new PushMessageDatabaseHelper(
                MainActivity.this, DatabaseValuse.PUSH_MESSAGE_DATABASE_NAME, null,
                DatabaseValuse.PUSH_MESSAGE_DATABASE_VERSION);
        SQLiteDatabase db_local = dbHelper.getReadableDatabase();
        List<PushMessageBean> messages = dbHelper.getMessage(db_local);
        dbHelper.close();
        for (PushMessageBean message : messages ) {
            if ("no".equals(message.getIsRead())) {
                return true;
            }
        }
        return false;
    }

    private void initPushData() {
        //查询服务器存储的当天推送消息
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        // Asks for messages from today on, as eight digits (year, month, day) taken from the
        // device clock.
        String fromDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINA)
                .format(new Date(System.currentTimeMillis()));
        builder.url(UrlValue.PUSH_MESSAGE + "?fromDate=" + fromDate);
        pushMessageCall = client.newCall(builder.build());
        // enqueue runs the request off the main thread and calls onFailure or onResponse on a
        // worker thread, which is why the reply handlers post UI work with runOnUiThread.
        pushMessageCall.enqueue(this);
    }

    /**
     * Runs on every resume and after login or logout results; with no stored custno the custNo
     * parameter is sent empty.
     */
    public void initCartItemCount() {
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        SharedPreferences userInfo = getSharedPreferences(SharedPreferencesValue.SpUserInfo,MODE_PRIVATE);
        String cust_no = userInfo.getString("custno","");
        builder.url(UrlValue.CART_ITEM_COUNT + "?custNo=" + cust_no + "&type=0");
        cartItemCountCall = client.newCall(builder.build());
        cartItemCountCall.enqueue(this);
    }

    private List<PushMessageBean> messageJsonToList(String json) {

        Gson gson = new Gson();
        // The TypeToken subclass keeps the generic element type at runtime, so Gson builds
        // PushMessageBean items instead of generic maps.
        Type listType = new TypeToken<List<PushMessageBean>>(){}.getType();
        return gson.fromJson(json, listType);
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        //请求失败 暂不采取任何措施
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // A non-2xx reply closes the response, releasing its connection, before throwing, so no
        // handler below runs for it.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        // The whole body is read here on the worker thread; the final local lets the UI runnables
        // below capture it.
        final String result = response.body().string();
        if(result==null){
        	return;
        }
        if (call == pushMessageCall) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PushMessageDatabaseHelper dbHelper = new PushMessageDatabaseHelper(
                            MainActivity.this, DatabaseValuse.PUSH_MESSAGE_DATABASE_NAME, null,
                            DatabaseValuse.PUSH_MESSAGE_DATABASE_VERSION);
                    SQLiteDatabase db_local = dbHelper.getReadableDatabase();
                    List<PushMessageBean> messages = messageJsonToList(result);
                    List<PushMessageBean> pushMessages = dbHelper.getMessage(db_local);
                    boolean isExist = false;
                    boolean isNull = false;
                    boolean hasNew = false;

                    // For each server message the inner loop marks it as stored when a local
                    // record has the same seq, and it also sets isNull when any local record is
                    // unread; for example, server seqs 1, 2 and 3 against local 1 and 2 insert
                    // only 3 and set hasNew.
                    for (PushMessageBean msg : messages) {
                        for (PushMessageBean item : pushMessages) {
                            if (item.getSeq().equals(msg.getSeq())) {
                                isExist = true;
                            }
                            if ("no".equals(item.getIsRead())) {
                                isNull = true;
                            }
                        }
                        if (!isExist) {
                            //若查询到本地数据库不含此数据，添加到本地
                            dbHelper.insertRecord(db_local, msg);
                            hasNew = true;
                        }
                        // Cleared for the next server message, since each one is matched on its
                        // own.
                        isExist = false;
                    }
                    dbHelper.close();
                    // The badge is only switched on here; switching it off is left to onResume
                    // through isNeedShowMessageBadge.
                    if (hasNew || isNull) {
                        //若有新消息或未读消息   显示角标
                        showOrHideMessageBadgeView(true);
                    }
                }
            });
        } else if (call == cartItemCountCall) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A reply of at most three characters other than "0" shows as the count, for
                    // example "12"; any longer reply shows as "0", which hides the badge.
                    if (result.length() <= 3 && !"0".equals(result)) {
                        showCartBadgeView(result);
                    } else {
                        showCartBadgeView("0");
                    }
                }
            });
        } else if (call == adPageCall) {
            // getAdPage runs directly on this worker thread; it only parses, starts an image load
            // and writes preferences, which initLoading reads on the next launch.
            getAdPage(result);
        }
    }

    /**
     * Shows the cached launch ad only when the saved start and end window contains now and an
     * image URL is stored, which keeps the overlay 5000 ms instead of 2000 ms; it then requests
     * fresh ad data and schedules the overlay to hide.
     */
    private void initLoading() {
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheOnDisk(true)
                .build();
        final ImageView welcomeView = (ImageView) findViewById(R.id.welcom_img);
        ImageView ignoreClickView = (ImageView) findViewById(R.id.click_view_ignore);
        ImageView finishClickView = (ImageView) findViewById(R.id.click_view_finish);
        welcomeView.setOnClickListener(MainActivity.this);
        ignoreClickView.setOnClickListener(MainActivity.this);
        finishClickView.setOnClickListener(MainActivity.this);

        myApp = ((AppContext) getApplicationContext());
        SharedPreferences sp = getSharedPreferences(SharedPreferencesValue.SpAdPageInfo,MODE_PRIVATE);
        String imgUrl = sp.getString("imgUrl","");
        String start = sp.getString("start","");
        String end = sp.getString("end","");
        adLink = sp.getString("link", "");
        long delayTime = 2000;

        // Both bounds must be present; getAdPage stores them as whole days, the start day from
        // 00:00:00 and the end day to 23:59:59.
        if (!"".equals(start) && !"".equals(end)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault());
                Date startDate = formatter.parse(start);
                Date endDate = formatter.parse(end);
                Date now = new Date();
                // after and before are strict, so the two boundary instants themselves do not
                // count.
                if (now.after(startDate) && now.before(endDate)) {
                    if (!"".equals(imgUrl)) {
                        imageLoader.displayImage(imgUrl,welcomeView,options);
                        delayTime = 5000;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(UrlValue.LAUNCH_SCREEN_AD);
        adPageCall = client.newCall(builder.build());
        adPageCall.enqueue(this);

        // Timer runs its task on a background thread, so the overlay work is posted to the UI
        // thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                //execute in Threads
                MainActivity.this.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        verifyIsNeedGuide();
                    }
                });

            }
        };
        timer = new Timer();
        timer.schedule(task, delayTime);
    }

    /**
     * Hides the launch overlay; on a normal launch it then opens the stored ad link if there is
     * one and otherwise runs the app's version check, while the push path does neither because
     * WebActivity is already opening.
     */
    private void hideAdPage(boolean isLaunchFromPush) {
        final RelativeLayout welcomeView = (RelativeLayout) findViewById(R.id.welcome_view);
        welcomeView.setVisibility(View.GONE);

        if (!isLaunchFromPush) {
            //不是从推送消息打开时 优先打开广告链接 否则检测版本更新
            if(!isLaunchFromAdPage()) {
                myApp.versionCheck(this, false);
            }
        }
    }

    /**
     * Runs on the UI thread when the overlay delay ends and hides the overlay on the normal,
     * non-push path.
     */
    private void verifyIsNeedGuide() {
        //读取引导页版本记录后隐藏启动页
        SharedPreferences show_guide = getSharedPreferences(SharedPreferencesValue.SpShowGuide,MODE_PRIVATE);
        String old_app_version = show_guide.getString("version","0");
        hideAdPage(false);
    }

    /**
     * Fills the guide pager with three full-size background images, makes it visible and saves the
     * current app version under "version", the key verifyIsNeedGuide reads with "0" as default.
     */
    private void initGuide() {
        ViewPager guidePager = (ViewPager) findViewById(R.id.guide_pager);
        int[] guideImgResId = new int[]{R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};
        List<ImageView> guideViews = new ArrayList<>();
        for(int img : guideImgResId) {
            ImageView view = new ImageView(this);
            view.setBackgroundResource(img);
            guideViews.add(view);
        }
        guidePager.setAdapter(new GuideViewAdapter(guideViews));
        guidePager.setVisibility(View.VISIBLE);
        SharedPreferences sp = getSharedPreferences(SharedPreferencesValue.SpShowGuide, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("version", myApp.deviceInfo.getAppVersion());
        editor.apply();
    }

    /**
     * Parses the ad reply's start, end, num, link and imglist fields, picks one image size for
     * this screen and saves everything for the next launch; any parse error is caught, nothing is
     * saved, and the earlier ad stays.
     */
    private void getAdPage(String response) {
        //doInBackgroud

        try {
            // Newlines are removed before the empty check, so a body made only of line breaks
            // counts as empty.
            response = response.replace("\n", "");

            if ("".equals(response)) {
                //响应为空
                return;
            }

            JsonParser parser = new JsonParser();
            JsonObject data = parser.parse(response).getAsJsonObject();
            String start = data.get("start").getAsString();
            String end = data.get("end").getAsString();
            int num = data.get("num").getAsInt();
            // toString plus quote removal turns a JSON null link into the text "null", which the
            // link checks treat as no link.
            String link = data.get("link").toString();
            link = link.replace("\"","");
            String imagelist = data.get("imglist").toString();
            // Cutting the first and last characters strips the brackets of a one-element array, so
            // [{"image320":...}] becomes {"image320":...}; a list with more entries no longer
            // parses as one object and ends in the catch.
            imagelist = imagelist.substring(1,imagelist.length()-1);

            JsonObject imageList = parser.parse(imagelist).getAsJsonObject();

            String image320,image480,image640,image720,image1080;
            // All five sizes must be present; otherwise the method returns before saving anything.
            if(imagelist.contains("image320") && imagelist.contains("image480") &&
                    imagelist.contains("image640") && imagelist.contains("image720") &&
                    imagelist.contains("image1080")) {

                image320 = imageList.get("image320").getAsString();
                image480 = imageList.get("image480").getAsString();
                image640 = imageList.get("image640").getAsString();
                image720 = imageList.get("image720").getAsString();
                image1080 = imageList.get("image1080").getAsString();
            } else {
                return;
            }

            String imgUrl = "";
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mScreenWidth = dm.widthPixels;
            // Picks the smallest size bucket that covers the screen width in pixels: 300 px takes
            // image320, 540 px falls in 481 to 640 and takes image640, and 1440 px takes
            // image1080.
            if (mScreenWidth > 320) {
                if (mScreenWidth <= 480 && mScreenWidth > 320) {
                    // 480
                    imgUrl = image480;
                } else if (mScreenWidth <= 640 && mScreenWidth > 480) {
                    // 640
                    imgUrl = image640;
                } else if (mScreenWidth <= 720 && mScreenWidth > 640) {
                    // 720
                    imgUrl = image720;
                } else if (mScreenWidth > 720) {
                    // 1080
                    imgUrl = image1080;
                }
            } else {
                // 320
                imgUrl = image320;
            }

            // Starts loading the chosen image ahead of the next launch; no listener is given, so
            // the result is not used here.
            imageLoader.loadImage(imgUrl, null);

            SharedPreferences mainInfo = getSharedPreferences(SharedPreferencesValue.SpAdPageInfo, MODE_PRIVATE);
            SharedPreferences.Editor editor = mainInfo.edit();
            // Dates are saved in the yyyy-MM-dd HH:mm:ss form that initLoading parses, widened to
            // cover both whole days.
            editor.putString("start",start+" 00:00:00");
            editor.putString("end",end+" 23:59:59");
            editor.putInt("num",num);
            editor.putString("link", link);
            editor.putString("imgUrl",imgUrl);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an auto-login URL, built by verifyTypeA from initAutoLoginParams, into a hidden
     * WebView, and a one-shot timer repeats that load after 10000 ms.
     */
    private void beginAutoLogin() {
        final WebView autoLoginWebView = (WebView) findViewById(R.id.autoLoginWebView);
        autoLoginWebView.loadUrl(myApp.verifyUrl.verifyTypeA(myApp.initAutoLoginParams()));
        autoLoginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Each navigation passes through verifyTypeA again before it loads, and returning
                // true stops the WebView from loading the raw URL itself.
                autoLoginWebView.loadUrl(myApp.verifyUrl.verifyTypeA(url));
                return true;
            }
        });

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // The timer thread cannot touch the WebView, so the reload is posted to the UI
                // thread.
                MainActivity.this.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        autoLoginWebView.loadUrl(myApp.verifyUrl.verifyTypeA(
                                myApp.initAutoLoginParams()));
                    }
                });
            }
        };

        timerOne = new Timer();
        timerOne.schedule(tt, 10000);
    }

}

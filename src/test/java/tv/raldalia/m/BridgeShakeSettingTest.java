/*
 * Drives the page bridge JavaScriptInterface, ShakeActivity and SettingFragment under Robolectric.
 * Results are checked through shadows of web views, activities, dialogs, toasts, the vibrator,
 * media players and sensors. Helpers start MainActivity and wait for its welcome overlay to hide,
 * open settings through the bridge, and read the last URL loaded into a main tab's web view. The
 * tests rely on MainActivity.fragments holding the five bottom tabs at 0 to 4, with settings
 * appended as the sixth. Asynchronous outcomes are awaited with ShopServer.await, except in the
 * shake test, where real time must pass.
 */
package tv.raldalia.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tv.raldalia.m.activity.MainActivity;
import tv.raldalia.m.activity.ShakeActivity;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.fragment.SettingFragment;
import tv.raldalia.m.fragment.WebViewTab;
import tv.raldalia.m.util.JavaScriptInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 (ShakeActivity), 16 (page bridge JavaScriptInterface) and 17 (SettingFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BridgeShakeSettingTest {

    /**
     * The start page ShakeActivity is expected to load, and also the prefix of links it keeps
     * loading in place.
     */
    private static final String SHAKE = "https://m.shop.example/mall/mp/touch/disp/shake.htm?type=a";
    private static final String ITEM = "https://m.shop.example/mall/mp/touch/disp/itemInfo.htm?itemCode=123456";
    /**
     * The URL the my tab is expected to show after a relogin.
     */
    private static final String LOGOUT =
            "https://m.shop.example/mall/mp/touch/customer/logout.htm?srcAddr=/mall/mp/touch/customer/login.htm";

    @Rule
    public ShopServer shop = new ShopServer();

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = main.findViewById(R.id.welcome_view);
        ShopServer.await(() -> overlay.getVisibility() == View.GONE);
        return main;
    }

    private SettingFragment openSetting(MainActivity main) {
        new JavaScriptInterface(main).openSetting();
        // Settings is added on the first open, making six fragments. Later opens are expected to
        // show it again rather than add another, which is why the size check stays at six.
        ShopServer.await(() -> main.fragments.size() == 6 && main.fragments.get(5).isVisible());
        return (SettingFragment) main.fragments.get(5);
    }

    private static String lastUrlOfTab(MainActivity main, int tab) {
        // The cast assumes the fragment at that index is a WebViewTab.
        return shadowOf(((WebViewTab) main.fragments.get(tab)).mainWebView).getLastLoadedUrl();
    }

    @Test
    public void pageDescStopsHomeRefreshOnlyInsideArea() {
        MainActivity main = main();
        JavaScriptInterface js = new JavaScriptInterface(main);
        js.initToolbar("https://m.shop.example/t.png", "t", "a_b()");
        // One area 100 wide and 50 high at (10,20). The checks below expect touch (100,100) inside
        // it and (100,200) outside, which fits the area being scaled by the xhdpi density of 2 to
        // x 20..220, y 40..140.
        js.pageDesc("[{\"left\":10,\"top\":20,\"width\":100,\"height\":50}]");
        // Bad JSON must neither throw nor clear the area set just before, since the checks below
        // still find that area.
        js.pageDesc("not json");
        // Home sub-tab 0 is found by the FragmentPagerAdapter tag
        // "android:switcher:<pagerId>:<position>".
        WebViewTab home = (WebViewTab) main.fragments.get(0).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_pager + ":0");
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swipe_home);
        // A DOWN outside the area leaves pull-to-refresh enabled.
        home.mainWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertTrue(swipe.isEnabled());
        home.mainWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertFalse(swipe.isEnabled());
        // An UP re-enables refresh, so the block lasts for one gesture only.
        home.mainWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void initToolbarSetsTitleAndImageRunsPageFunction() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", ITEM);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The third argument carries a prefix. Tapping the image is expected to run only the part
        // after the underscore, so shake_doShake() becomes javascript:doShake().
        new JavaScriptInterface(web).initToolbar("https://m.shop.example/t.png", "摇一摇", "shake_doShake()");
        assertEquals("摇一摇", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        web.findViewById(R.id.toolbar_img).performClick();
        assertEquals("javascript:doShake()", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void shakeOpensFromMainAndItsLinkOpensWebActivity() {
        MainActivity main = main();
        new JavaScriptInterface(main).openShake();
        // openShake starts ShakeActivity for a result. The captured intent is reused to build
        // ShakeActivity and to hand its result back to main.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ShakeActivity.class.getName(), started.getComponent().getClassName());
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class, started).setup().get();
        WebView wv = shake.findViewById(R.id.webview_shake);
        assertEquals(SHAKE, shadowOf(wv).getLastLoadedUrl());
        // A link that begins with SHAKE is loaded in the same view and returns true, and the
        // activity stays open.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, SHAKE + "&p=2"));
        assertEquals(SHAKE + "&p=2", shadowOf(wv).getLastLoadedUrl());
        assertFalse(shake.isFinishing());
        // Here SHAKE appears only inside the query, so the link is not loaded and the activity
        // finishes.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://other.example/?from=" + SHAKE);
        assertEquals(SHAKE + "&p=2", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shake.isFinishing());
        // An item link finishes with RESULT_OK and verifyUrlResult -1. Given that result, main is
        // expected to start WebActivity with the item link as its url extra.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, ITEM);
        Intent result = shadowOf(shake).getResultIntent();
        assertTrue(shake.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shake).getResultCode());
        assertEquals(-1, result.getIntExtra("verifyUrlResult", 0));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ITEM, web.getStringExtra("url"));
    }

    @Test
    public void shakeOver17VibratesPlaysAndReloadsRandomAndBackGivesMinus9() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The accelerometer is added before ShakeActivity is built, because the events below go
        // only to listeners registered on this sensor.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(acc);
        // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it, so empty
        // info is registered for the shake sound's resource URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://tv.raldalia.m/"
                + R.raw.shake_sound), new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each created player's shadow in creation order, so the states of the first and
        // second player can be checked.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        WebView wv = shake.findViewById(R.id.webview_shake);
        // Inside ShakeActivity, the bridge call is expected to start no new activity.
        new JavaScriptInterface(shake).openShake();
        assertNull(shadowOf(shake).getNextStartedActivity());
        Thread.sleep(150);
        // 9.8 on all three axes gives a vector length of about 16.97, just under the 17 in the
        // test name, so nothing should happen. 10 on all three axes gives about 17.32, which is
        // over it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{9.8f, 9.8f, 9.8f}).build());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(players.isEmpty());
        assertEquals(SHAKE, shadowOf(wv).getLastLoadedUrl());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{10f, 10f, 10f}).build());
        // Over the limit, the test expects a 200 ms vibration, a started sound player and a reload
        // with &mode=random appended.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(SHAKE + "&mode=random", shadowOf(wv).getLastLoadedUrl());
        // After 1.2 s, a second shake is expected to release the first player (END) and start a
        // new one rather than be ignored.
        Thread.sleep(1200);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{10f, 10f, 10f}).build());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // A fresh ShakeActivity. Its back button is expected to finish it with verifyUrlResult -9.
        ShakeActivity back = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        back.findViewById(R.id.actionbar_back).performClick();
        assertTrue(back.isFinishing());
        assertEquals(-9, shadowOf(back).getResultIntent().getIntExtra("verifyUrlResult", 0));
    }

    @Test
    public void settingShowsVersionCallsAboutCacheReloginAndHides() {
        // The server reports 1.0.0 as both current and minimum version. The setting screen shows
        // it, and tapping it reports the app as up to date.
        shop.serve("/xml/appupgragejson.htm", "{\"VerCurrent\":\"1.0.0\",\"VerMin\":\"1.0.0\"}");
        MainActivity main = main();
        SettingFragment setting = openSetting(main);
        TextView version = main.findViewById(R.id.setting_text_versionCode);
        assertEquals("1.0.0", version.getText().toString());
        assertEquals("未登录", ((TextView) main.findViewById(R.id.setting_text_userName)).getText().toString());
        version.performClick();
        ShopServer.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        TextView hotline = main.findViewById(R.id.setting_text_hotlineNumber);
        // Tapping the hotline expects an ACTION_CALL intent whose tel: URI is the number text
        // shown.
        hotline.performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + hotline.getText()), call.getData());

        main.findViewById(R.id.setting_text_aboutUs).performClick();
        assertEquals(main.getString(R.string.setting_about_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // One bitmap is put in the image loader's memory cache so that clearing can be seen to
        // empty it.
        ImageLoader.getInstance().getMemoryCache().put("k", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        main.findViewById(R.id.setting_btn_clearCatch).performClick();
        // Clearing asks for confirmation first. The positive button starts it, and a toast reports
        // when it ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopServer.await(() -> "缓存清理完毕".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());

        // Switching to the category tab first lets relogin be seen moving to the my tab, while tab
        // 1 keeps its own URL.
        main.findViewById(R.id.tab_rb_category).performClick();
        openSetting(main);
        main.findViewById(R.id.setting_btn_relogin).performClick();
        // With no stored customer, relogin needs no dialog. It hides settings and shows the my tab
        // at LOGOUT.
        ShopServer.await(() -> main.fragments.get(4).isVisible() && setting.isHidden());
        assertEquals(R.id.tab_rb_myttcj, ((RadioGroup) main.findViewById(R.id.tabs_bottom_rg)).getCheckedRadioButtonId());
        assertEquals(LOGOUT, lastUrlOfTab(main, 4));
        assertNotEquals(LOGOUT, lastUrlOfTab(main, 1));

        openSetting(main);
        // Tapping a bottom tab while settings is shown hides settings and shows that tab.
        main.findViewById(R.id.tab_rb_home).performClick();
        ShopServer.await(() -> setting.isHidden() && main.fragments.get(0).isVisible());
    }

    @Test
    public void settingPushSwitchAndLoggedInRelogin() {
        // Stored before MainActivity starts: a customer number and push marked as stopped, so the
        // switch starts unchecked.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putString("custno", "C001").putBoolean("isPushStopped", true).commit();
        MainActivity main = main();
        openSetting(main);
        SharedPreferences user = main.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        Switch push = main.findViewById(R.id.setting_switch_push);
        assertFalse(push.isChecked());
        // Each tap flips both the push library's state and the isPushStopped preference. The
        // getBoolean defaults are the opposite of the expected value, so a missing key fails the
        // check.
        push.performClick();
        assertFalse(JPushInterface.isPushStopped(main) || user.getBoolean("isPushStopped", true));
        push.performClick();
        assertTrue(JPushInterface.isPushStopped(main) && user.getBoolean("isPushStopped", false));

        TextView name = main.findViewById(R.id.setting_text_userName);
        assertEquals("C001", name.getText().toString());
        main.findViewById(R.id.setting_btn_relogin).performClick();
        // When logged in, relogin asks first, and nothing is removed until the dialog's positive
        // button is pressed.
        assertTrue(user.contains("custno"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming clears every UserInfo entry, resets the name to 未登录 and shows the my tab at
        // LOGOUT.
        ShopServer.await(() -> user.getAll().isEmpty() && main.fragments.get(4).isVisible());
        assertEquals("未登录", name.getText().toString());
        assertEquals(LOGOUT, lastUrlOfTab(main, 4));
    }
}

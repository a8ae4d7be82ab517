/*
 * Exercises MainActivity's start-up, launch ad, version check, tab switching, activity results,
 * auto-login, cart and message badges and back handling, plus the WelcomeActivity and CategoryTab
 * twins, against the ShopServer rule's server. Requests are counted through n. It drains every
 * request the server has recorded into seen and then counts paths with a given prefix, so counts
 * add up over a whole test. Helpers start MainActivity and wait for the overlay to hide, reach a
 * tab's web view through MainActivity.fragments, and read a web view's last loaded URL. Several
 * checks depend on real elapsed time through idleFor and hide.
 */
package tv.raldalia.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.bingoogolapple.badgeview.BGABadgeRadioButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.raldalia.m.activity.MainActivity;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.activity.WelcomeActivity;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.PushMessageBean;
import tv.raldalia.m.fragment.CategoryTab;
import tv.raldalia.m.fragment.WebViewTab;
import tv.raldalia.m.util.PushMessageDatabaseHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.raldalia.m.bean.UrlValue.*;

/** Main screen: jobs 1, 2, 3, 6, 8, 11, 12, 13, 21, 22, the message badge of job 10, and the WelcomeActivity and CategoryTab twins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ShopServer shop = new ShopServer();

    /**
     * Paths of the version check and the cart count. n matches by prefix, so CNT also matches any
     * query that follows it.
     */
    private static final String VER = "/xml/appupgragejson.htm", CNT = "/ws/disp/getCartItemCnt";
    /**
     * The bottom radio buttons, in the same order as MainActivity.fragments indexes 0 to 4.
     */
    private static final int[] RB = {R.id.tab_rb_home, R.id.tab_rb_category, R.id.tab_rb_live,
            R.id.tab_rb_cart, R.id.tab_rb_myttcj};
    /**
     * Grows with each n call. JUnit builds a new test instance per test method, so it starts empty
     * in each test.
     */
    private final List<String> seen = new ArrayList<>();
    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

    private long n(String path) {
        try {
            // takeRequest waits at most 1 ms and returns null when no request is queued, which
            // ends the drain.
            for (RecordedRequest r; (r = shop.server.takeRequest(1, TimeUnit.MILLISECONDS)) != null; ) {
                seen.add(r.getPath());
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Example: if seen holds /xml/appupgragejson.htm and /ws/disp/getCartItemCnt?custNo=C1&,
        // then n(VER) is 1 and n(CNT) is 1.
        return seen.stream().filter(p -> p.startsWith(path)).count();
    }

    private static void idleFor(long ms) {
        // Waits through ShopServer.await until the wall clock reaches now plus ms.
        long t = System.currentTimeMillis() + ms;
        ShopServer.await(() -> System.currentTimeMillis() >= t);
    }

    /**
     * Returns how many milliseconds the overlay took to reach GONE, measured from this call.
     */
    private static long hide(Activity a) {
        long t = System.currentTimeMillis();
        View overlay = a.findViewById(R.id.welcome_view);
        ShopServer.await(() -> overlay.getVisibility() == View.GONE);
        return System.currentTimeMillis() - t;
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        hide(c.get());
        return c;
    }

    private static WebView web(MainActivity a, int tab) {
        return ((WebViewTab) a.fragments.get(tab)).mainWebView;
    }

    private static String url(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    /**
     * An ad body whose start and end are the same day, with the given link and one image per size
     * labelled a to e.
     */
    private static String adJson(String day, String link) {
        return "{\"start\":\"" + day + "\",\"end\":\"" + day + "\",\"num\":1,\"link\":\"" + link
                + "\",\"imglist\":[{\"image320\":\"a\",\"image480\":\"b\","
                + "\"image640\":\"c\",\"image720\":\"d\",\"image1080\":\"e\"}]}";
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void overlayThenAdLinkOrVersionCheckAndAdInfoStored() {
        SharedPreferences ad = prefs("AdPageInfo");
        // The stored ad is for a past day, so this start has no ad to open and is expected to
        // store today's ad from the server.
        ad.edit().putString("start", "2000-01-01 00:00:00").putString("end", "2000-01-01 23:59:59")
                .putString("imgUrl", "old").putString("link", "").commit();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String link = "https://m.shop.example/ad.htm";
        shop.serve("/ws/disp/appLaunchScreenAd", adJson(day, link));
        long t = System.currentTimeMillis();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The overlay must last at least 2 s from the build and must hide within 4 s after setup
        // returns.
        assertTrue(hide(a) < 4000 && System.currentTimeMillis() - t >= 2000);
        ShopServer.await(() -> n(VER) == 1 && link.equals(ad.getString("link", "")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A day-only start and end are stored widened to the whole day.
        assertEquals(day + " 00:00:00", ad.getString("start", ""));
        assertEquals(day + " 23:59:59", ad.getString("end", ""));
        // At 360dp and xhdpi the screen is 720 px wide, so the image720 entry "d" is the one
        // stored.
        assertEquals("d", ad.getString("imgUrl", ""));

        // On the second start, the ad stored for today is shown. The start waits at least 5 s and
        // opens the ad link in WebActivity, and this outdated answer must not replace the stored
        // info.
        shop.serve("/ws/disp/appLaunchScreenAd", "{\"start\":\"2001-01-01\",\"end\":\"2001-01-02\"}");
        t = System.currentTimeMillis();
        a = start().get();
        assertTrue(System.currentTimeMillis() - t >= 5000);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(link, i.getStringExtra("launchAdUrl"));
        idleFor(300);
        assertEquals(2, n("/ws/disp/appLaunchScreenAd"));
        // Opening the ad is expected to skip the version check on this start, so the running count
        // stays at 1.
        assertEquals(1, n(VER));
        assertEquals(day + " 00:00:00", ad.getString("start", ""));
        assertEquals("d", ad.getString("imgUrl", ""));

        // With no stored ad, tapping click_view_ignore is expected to reach the version check
        // within 2.5 s, making two in total.
        ad.edit().clear().commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.click_view_ignore).performClick();
        idleFor(2500);
        assertEquals(2, n(VER));
    }

    @Test
    public void welcomeTwinStoresAdLinkForNextStartAndOpensMainOnce() {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String link = "https://m.shop.example/ad.htm";
        shop.serve("/ws/disp/appLaunchScreenAd", adJson(day, link));
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Tapping click_view_ignore ends the wait, yet the ad answer is still stored for the next
        // start.
        w.findViewById(R.id.click_view_ignore).performClick();
        ShopServer.await(() -> link.equals(prefs("AdPageInfo").getString("link", "")));
        // Exactly one MainActivity start is expected, even after a further 1.2 s.
        idleFor(1200);
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(w).getNextStartedActivity());
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On the next launch, tapping welcom_img opens the stored link as launchAdUrl.
        next.findViewById(R.id.welcom_img).performClick();
        assertEquals(link, shadowOf(next).getNextStartedActivity().getStringExtra("launchAdUrl"));
    }

    @Test
    public void categoryTwinToastsOnBadJsonAndIgnoresAnswersAfterLeaving() {
        String cat = "/xml/appcategoryjson.htm";
        // An answer the tab cannot use, so a 网络异常 toast is expected.
        shop.serve(cat, "{\"catelist\":[{\"title\":\"t\"}]}");
        FragmentManager fm = start().get().getSupportFragmentManager();
        fm.beginTransaction().add(new CategoryTab(), "shown").commit();
        fm.executePendingTransactions();
        ShopServer.await(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // Each CategoryTab is expected to make two requests, so the first tab accounts for two.
        ShopServer.await(() -> n(cat) == 2);
        idleFor(300);
        ShadowToast.reset();
        CategoryTab left = new CategoryTab();
        fm.beginTransaction().add(left, "left").commit();
        fm.executePendingTransactions();
        // Removed at once, before its answers arrive. Its requests still go out, making four in
        // total, but no toast may follow.
        fm.beginTransaction().remove(left).commit();
        fm.executePendingTransactions();
        ShopServer.await(() -> n(cat) == 4);
        idleFor(300);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void homeShowsSevenSubTabsEachWithItsUrl() {
        MainActivity a = start().get();
        ViewPager p = (ViewPager) a.findViewById(R.id.home_pager);
        FragmentManager fm = a.fragments.get(0).getChildFragmentManager();
        // The last two bases already carry a query, so type=a is joined to them with & instead of
        // ?.
        String[] u = {HOME + "?", PROMOTION + "?", GERDU + "?", GROUP_BUYING + "?", NEW_ITEM + "?",
                JIADIAN + "&", SHIPIN + "&"};
        assertEquals(7, p.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            p.setCurrentItem(i, false);
            // Idling the main looper lets the pager create the fragment for the new position
            // before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            WebViewTab tab = (WebViewTab) fm.findFragmentByTag("android:switcher:" + p.getId() + ":" + i);
            assertEquals(u[i] + "type=a", url(tab.mainWebView));
        }
    }

    @Test
    public void bottomTabsSwitchReloadAndCartReloadsWhenShown() {
        MainActivity a = start().get();
        RadioGroup rg = (RadioGroup) a.findViewById(R.id.tabs_bottom_rg);
        // Index 0 is unused because the loop starts from the category tab.
        String[] u = {null, CATEGORY_PAGE, TV_LIVE, CART, MYTTCJ};
        for (int k = 1; k < 5; k++) {
            a.findViewById(RB[k]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.fragments.get(k).isVisible());
            assertFalse(a.fragments.get(0).isVisible());
            assertEquals(RB[k], rg.getCheckedRadioButtonId());
            assertEquals(u[k] + "?type=a", url(web(a, k)));
        }
        // After the my tab is blanked, tapping it again while it is shown is expected to load its
        // start URL again.
        web(a, 4).loadUrl("about:blank");
        a.findViewById(RB[4]).performClick();
        assertEquals(MYTTCJ + "?type=a", url(web(a, 4)));

        // The cart web view's reload count so far. Showing the cart again must add exactly one.
        int r = shadowOf(web(a, 3)).getReloadInvocations();
        assertTrue(r > 0);
        a.findViewById(RB[0]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.fragments.get(0).isVisible());
        a.findViewById(RB[3]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.fragments.get(3).isVisible());
        assertEquals(r + 1, shadowOf(web(a, 3)).getReloadInvocations());
    }

    @Test
    public void resultsFromWebActivity() {
        // A logged-in customer, so the later 97 result can be seen removing both keys.
        prefs("UserInfo").edit().putString("custno", "C1").putString("internetidEN", "E1").commit();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        RadioGroup rg = (RadioGroup) a.findViewById(R.id.tabs_bottom_rg);
        // verifyUrlResult values 0 to 3 select the matching tab. The activity is paused around
        // each result, as it would be behind WebActivity.
        for (int k : new int[]{1, 2, 3, 0}) {
            c.pause();
            shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("verifyUrlResult", k));
            c.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.fragments.get(k).isVisible());
            assertEquals(RB[k], rg.getCheckedRadioButtonId());
        }
        // 97 is expected to remove both login keys and ask for the cart count again with an empty
        // custNo.
        shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("verifyUrlResult", 97));
        assertFalse(prefs("UserInfo").contains("custno") || prefs("UserInfo").contains("internetidEN"));
        ShopServer.await(() -> n(CNT + "?custNo=&") == 1);

        a.findViewById(RB[4]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        web(a, 4).loadUrl("about:blank");
        a.findViewById(RB[0]).performClick();
        // 99 also asks for the cart count with an empty custNo, and the my tab is expected to show
        // its start URL again when next tapped.
        shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("verifyUrlResult", 99));
        ShopServer.await(() -> n(CNT + "?custNo=&") == 2);
        a.findViewById(RB[4]).performClick();
        assertEquals(MYTTCJ + "?type=a", url(web(a, 4)));

        String page = "https://m.shop.example/p.htm";
        // A newUrl extra is expected to open that page in WebActivity as its url extra.
        shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("newUrl", page));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(page, i.getStringExtra("url"));
    }

    @Test
    public void storedCustomerAutoLoginsAndCartBadgeShowsItsCount() {
        prefs("UserInfo").edit().putString("custno", "C1").putString("internetidEN", "E1").commit();
        shop.serve(CNT, "5");
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // The stored custno and internetidEN are expected as query parameters on the auto-login
        // web view.
        assertEquals(AUTO_LOGIN + "?custNo=C1&internetidEN=E1&type=a",
                url((WebView) a.findViewById(R.id.autoLoginWebView)));
        BGABadgeRadioButton b = (BGABadgeRadioButton) a.findViewById(R.id.tab_rb_cart);
        ShopServer.await(() -> b.isShowBadge() && "5".equals(b.getBadgeViewHelper().getBadgeText()));
        assertTrue(n(CNT + "?custNo=C1&") > 0);
        // Each pause and resume asks for the count again. The badge is expected for 12 only, not
        // for 0 or 1234.
        for (String body : new String[]{"0", "12", "1234"}) {
            shop.serve(CNT, body);
            c.pause().resume();
            ShopServer.await(() -> b.isShowBadge() == body.equals("12"));
        }
    }

    @Test
    public void messageBadgeForNewOrUnreadPush() {
        // One push record the app has not seen is expected to make the message badge appear.
        shop.serve("/ws/appPush/inquireJiguangPush",
                "[{\"seq\":\"1\",\"title\":\"t\",\"content\":\"c\",\"sendTime\":\"s\"}]");
        ActivityController<MainActivity> c = start();
        BGABadgeImageView m = (BGABadgeImageView) c.get().findViewById(R.id.actionbar_message);
        ShopServer.await(m::isShowBadge);
        // Marking every record read in PushMessage.db clears the badge on the next resume, and a
        // new seq 2 record brings it back.
        PushMessageDatabaseHelper h = new PushMessageDatabaseHelper(app, "PushMessage.db", null, 1);
        h.markRead(h.getWritableDatabase());
        c.pause().resume();
        assertFalse(m.isShowBadge());
        PushMessageBean msg = new PushMessageBean();
        msg.setSeq("2");
        h.insertRecord(h.getWritableDatabase(), msg);
        c.pause().resume();
        assertTrue(m.isShowBadge());
    }

    @Test
    public void versionCheckOffersForcesOrSaysLatest() {
        MainActivity a = start().get();
        // Start-up makes one version request and shows no dialog.
        ShopServer.await(() -> n(VER) == 1);
        idleFor(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // External storage is mounted so that accepting the update can queue a download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // VerCurrent 1.0.1 with VerMin 1.0 is expected to offer an optional update, which can be
        // cancelled and has a visible negative button.
        shop.serve(VER, "{\"summary\":\"S\",\"VerCurrent\":\"1.0.1\",\"VerMin\":\"1.0\","
                + "\"appDownUrl\":\"https://m.shop.example/app.apk\"}");
        app.versionCheck(a, false);
        ShopServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("S", shadowOf(d).getMessage().toString());
        assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(shadowOf(d).isCancelable());
        // Accepting is expected to queue exactly one DownloadManager request.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());

        // VerMin 1.1 is expected to force the update: the dialog has no visible negative button
        // and cannot be cancelled.
        shop.serve(VER, "{\"summary\":\"F\",\"VerCurrent\":\"2.0\",\"VerMin\":\"1.1\",\"appDownUrl\":\"x\"}");
        app.versionCheck(a, false);
        ShopServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        AlertDialog f = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(View.VISIBLE, f.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(f).isCancelable());

        shop.serve(VER, "{\"summary\":\"L\",\"VerCurrent\":\"1.0.0\",\"VerMin\":\"1.0\",\"appDownUrl\":\"x\"}");
        // With VerCurrent 1.0.0 and true as the second argument, a latest-version toast is
        // expected instead of a dialog.
        app.versionCheck(a, true);
        ShopServer.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushLaunchSkipsOverlayAndBackTwiceLeaves() {
        String page = "https://m.shop.example/push.htm";
        // A jpushUrl extra is expected to skip the overlay and open WebActivity with that extra,
        // with no version check within 2.5 s.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("jpushUrl", page)).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.welcome_view).getVisibility());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(page, i.getStringExtra("jpushUrl"));
        idleFor(2500);
        assertEquals(0, n(VER));

        // The first back press only shows a toast, and the second one finishes the activity.
        a.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

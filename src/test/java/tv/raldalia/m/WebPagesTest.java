/*
 * Robolectric tests drive the WebViewClient and WebChromeClient installed on the app's web views
 * through their shadows. They call shouldOverrideUrlLoading and the dialog, file-chooser and
 * page-start hooks directly instead of loading real pages. Each check then reads the view's last
 * loaded URL, the next started intent, or the activity's result code and intent. The helpers build
 * WebActivity with one extra, route a link, idle the main looper and read the last URL.
 */
package tv.raldalia.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.raldalia.m.activity.LoginActivity;
import tv.raldalia.m.activity.MainActivity;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.fragment.WebViewTab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (WebViewTab links), 5 (WebActivity) and 7 (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Rule
    public ShopServer shop = new ShopServer();

    /**
     * The item URL already carries a query, so the type parameter added later is joined with &.
     */
    private static final String ITEM = UrlValue.ITEM_INFO + "123456";

    /**
     * Starts WebActivity with a single string extra; the extra's key chooses how the activity
     * builds its first URL.
     */
    private static WebActivity web(String key, String value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(key, value);
        return Robolectric.buildActivity(WebActivity.class, i).setup().get();
    }

    /**
     * True means the client handled the URL itself instead of letting the view load it.
     */
    private static boolean link(WebView wv, String url) {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void webViewTabRoutesLinksRefreshesAndShowsErrorPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the category tab creates its fragment; idling lets that happen before
        // fragments.get(1) is read.
        main.findViewById(R.id.tab_rb_category).performClick();
        idle();
        WebViewTab tab = (WebViewTab) main.fragments.get(1);
        WebView wv = tab.mainWebView;
        ShadowActivity sa = shadowOf(main);
        String own = UrlValue.CATEGORY_PAGE + "?type=a";
        // Every page the tab loads gets type=a appended, after ? or & as the URL needs.
        assertEquals(own, last(wv));

        // TV_LIVE, CART and MYTTCJ load in place with type=a added, while HOME reloads the tab's
        // own category page.
        assertTrue(link(wv, UrlValue.TV_LIVE + "?x=1"));
        assertEquals(UrlValue.TV_LIVE + "?x=1&type=a", last(wv));
        link(wv, UrlValue.HOME);
        assertEquals(own, last(wv));
        link(wv, UrlValue.CART);
        assertEquals(UrlValue.CART + "?type=a", last(wv));
        link(wv, UrlValue.MYTTCJ);
        assertEquals(UrlValue.MYTTCJ + "?type=a", last(wv));
        // None of these in-place loads starts an activity.
        assertNull(sa.getNextStartedActivity());

        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it
        // directly simulates a pull-to-refresh, which reloads the tab's own page.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(tab.getView().findViewById(R.id.swipe_home))).onRefresh();
        assertEquals(own, last(wv));

        // Login starts LoginActivity with the push_up_in animation.
        link(wv, UrlValue.LOGIN);
        assertEquals(LoginActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.push_up_in, sa.getPendingTransitionEnterAnimationResourceId());
        // A tel link is handed to the system as ACTION_VIEW.
        link(wv, "tel:4008001234");
        Intent dial = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        // Other shop pages open in a new WebActivity while the tab stays on its own page.
        link(wv, ITEM);
        Intent page = sa.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ITEM, page.getStringExtra("url"));
        assertEquals(own, last(wv));

        // On a load error the view shows inline HTML whose link retries the failing URL.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "down", UrlValue.CART);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("href=\"" + UrlValue.CART + "\""));

        View overlay = main.findViewById(R.id.welcome_view);
        ShopServer.await(() -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void webActivityLoadsEachExtraWithTypeA() {
        // Each launch extra loads with type=a: url, jpushUrl and wxPayResultUrl as given,
        // launchAdUrl with ROOT_URL in front.
        assertEquals(ITEM + "&type=a", last(web("url", ITEM).mainWebView));
        assertEquals(UrlValue.SHAKE + "?type=a", last(web("jpushUrl", UrlValue.SHAKE).mainWebView));
        assertEquals(UrlValue.ROOT_URL + "/mall/mp/touch/event/ad.htm?type=a", last(web("launchAdUrl", "/mall/mp/touch/event/ad.htm").mainWebView));
        assertEquals(UrlValue.WX_PAY_RESULT + "?r=0&type=a",
                last(web("wxPayResultUrl", UrlValue.WX_PAY_RESULT + "?r=0").mainWebView));
    }

    @Test
    public void webActivityRoutesTabPagesBackWithTheirResults() {
        // A tab URL inside WebActivity finishes it with RESULT_OK and the tab index 0 to 3, in
        // this array's order, in verifyUrlResult; the query does not matter.
        String[] tabs = {UrlValue.HOME, UrlValue.CATEGORY_PAGE, UrlValue.TV_LIVE, UrlValue.CART};
        for (int i = 0; i < tabs.length; i++) {
            WebActivity a = web("url", ITEM);
            assertTrue(link(a.mainWebView, tabs[i] + "?from=x"));
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(i, shadowOf(a).getResultIntent().getIntExtra("verifyUrlResult", -1));
        }
        WebActivity root = web("url", ITEM);
        // The bare root host also maps to tab 0.
        link(root.mainWebView, "https://m.shopmall.example");
        assertEquals(0, shadowOf(root).getResultIntent().getIntExtra("verifyUrlResult", -1));
        WebActivity a = web("url", ITEM);
        // Logout loads in place and keeps the activity open; the next tab link then reports 97
        // instead of the tab index.
        link(a.mainWebView, UrlValue.LOGOUT);
        assertEquals(UrlValue.LOGOUT + "?type=a", last(a.mainWebView));
        assertFalse(a.isFinishing());
        link(a.mainWebView, UrlValue.HOME);
        assertEquals(97, shadowOf(a).getResultIntent().getIntExtra("verifyUrlResult", -1));
    }

    @Test
    public void webActivityOpensLoginAndOutsideLinksAndGoesBackOnSameUrl() {
        WebActivity a = web("url", ITEM);
        WebView wv = a.mainWebView;
        ShadowActivity sa = shadowOf(a);
        link(wv, UrlValue.LOGIN);
        ShadowActivity.IntentForResult login = sa.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(R.anim.push_up_in, sa.getPendingTransitionEnterAnimationResourceId());
        // A login result of 98 leaves the page alone; 99 reloads it once.
        sa.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("verifyUrlResult", 98));
        assertEquals(0, shadowOf(wv).getReloadInvocations());
        sa.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("verifyUrlResult", 99));
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        // Phone and outside links return true and are handed to the system as ACTION_VIEW.
        for (String out : new String[]{"tel:4008001234", "https://www.51fapiao.cn/inv.htm?id=1"}) {
            assertTrue(link(wv, out));
            Intent i = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(out, i.getDataString());
        }
        String other = UrlValue.WISH + "?id=2";
        // The first link to this URL loads it with type=a; the identical second link calls goBack
        // instead, and the activity stays open.
        shadowOf(wv).setCanGoBack(true);
        link(wv, other);
        assertEquals(other + "&type=a", last(wv));
        assertEquals(0, shadowOf(wv).getGoBackInvocations());
        link(wv, other);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    @Test
    public void webActivityJsDialogsAnswerThePage() {
        WebActivity a = web("url", ITEM);
        WebView wv = a.mainWebView;
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // The JsResult callback does nothing; the outcome is read back from the result itself.
        JsResult alert = new JsResult(r -> { });
        // Returning true means the activity shows its own non-cancelable dialog, whose positive
        // button confirms the result.
        assertTrue(chrome.onJsAlert(wv, ITEM, "库存不足", alert));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("库存不足", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.getResult());
        assertFalse(d.isShowing());

        // The negative button cancels the confirm and the positive one confirms it; either way the
        // dialog closes.
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            JsResult confirm = new JsResult(r -> { });
            assertTrue(chrome.onJsConfirm(wv, ITEM, "删除?", confirm));
            d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("删除?", shadowOf(d).getMessage().toString());
            d.getButton(which).performClick();
            idle();
            assertFalse(d.isShowing());
            boolean ok = which == AlertDialog.BUTTON_POSITIVE;
            assertEquals(ok, confirm.getResult());
            assertEquals(!ok, shadowOf(confirm).wasCancelled());
        }
    }

    @Test
    public void webActivityFileChooserPayResultsAndToolbarBack() {
        WebActivity a = web("url", ITEM);
        WebView wv = a.mainWebView;
        ShadowActivity sa = shadowOf(a);
        AtomicReference<Uri[]> got = new AtomicReference<>();
        Uri file = Uri.parse("content://media/external/images/1");
        // The chooser is started for result with request code 100. RESULT_OK with data delivers
        // that one Uri, and a cancel delivers null.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, got::set, null));
        ShadowActivity.IntentForResult chooser = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(100, chooser.requestCode);
        sa.callOnActivityResult(100, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got.get());
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, got::set, null);
        sa.callOnActivityResult(100, Activity.RESULT_CANCELED, null);
        assertNull(got.get());

        // Request code 10 carries a pay_result word, mapped to r=0, 1 or -1 on the UP_PAY_RESULT
        // page whatever the result code.
        String[][] pay = {{"success", "0"}, {"fail", "1"}, {"cancel", "-1"}};
        for (String[] p : pay) {
            sa.callOnActivityResult(10, Activity.RESULT_CANCELED, new Intent().putExtra("pay_result", p[0]));
            assertEquals(UrlValue.UP_PAY_RESULT + "?r=" + p[1], last(wv));
        }

        // The toolbar back button finishes the activity.
        a.findViewById(R.id.toolbar_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginStoresCustomerOnLoginDoneAndBackCancels() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView wv = a.findViewById(R.id.webview_login);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The login page loads with type=a, and its own page start leaves the activity open.
        assertEquals(UrlValue.LOGIN + "?type=a", last(wv));
        client.onPageStarted(wv, UrlValue.LOGIN + "?type=a", null);
        assertFalse(a.isFinishing());
        // Reaching LOGIN_DONE finishes with 99 and stores custno and internetidEN URL-decoded, so
        // a%2Bb is saved as a+b.
        client.onPageStarted(wv, UrlValue.LOGIN_DONE + "?custno=C100&internetidEN=a%2Bb", null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(99, shadowOf(a).getResultIntent().getIntExtra("verifyUrlResult", -1));
        android.content.SharedPreferences info = a.getSharedPreferences("UserInfo", 0);
        assertEquals("C100", info.getString("custno", null));
        assertEquals("a+b", info.getString("internetidEN", null));

        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Back finishes with RESULT_OK and 98, the code WebActivity treats as no change.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(98, shadowOf(b).getResultIntent().getIntExtra("verifyUrlResult", -1));
    }
}

/*
 * Robolectric tests cover the search screen and the push message list against two SQLite databases
 * and the local ShopServer. Through the helper classes the test seeds history and push rows before
 * an activity starts, then reads back what the activity wrote. Server bodies are registered with
 * shop.serve before the activity that requests them is built. ShopServer.await idles the main
 * looper until asynchronous results reach the views. Small helpers read a container's child texts,
 * build a SearchActivity, type and submit a query, and assert that an activity opened a given web
 * URL and finished.
 */
package tv.raldalia.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import okhttp3.Call;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import tv.raldalia.m.activity.*;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.PushMessageBean;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.PushMessageDatabaseHelper;
import tv.raldalia.m.util.SearchDatabaseHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Search (job 9) and push messages (job 10). */
@RunWith(RobolectricTestRunner.class)
public class SearchAndPushTest {

    @Rule
    public ShopServer shop = new ShopServer();

    /**
     * Rows inserted through these helpers are expected to be read by the activities, and rows the
     * activities write are read back here, so file names and version must match theirs.
     */
    private final SearchDatabaseHelper history = new SearchDatabaseHelper(RuntimeEnvironment.getApplication(), "SearchHistory.db", null, 1);
    private final PushMessageDatabaseHelper push = new PushMessageDatabaseHelper(RuntimeEnvironment.getApplication(), "PushMessage.db", null, 1);

    /**
     * Collects the text of each direct child of the container and assumes every child is a
     * TextView; an empty container gives an empty list.
     */
    private static List<String> texts(Activity a, int id) {
        ViewGroup g = (ViewGroup) a.findViewById(id);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) t.add(((TextView) g.getChildAt(i)).getText().toString());
        return t;
    }

    /**
     * Consumes the next started intent and requires it to target WebActivity with exactly this url
     * extra, and the source activity to be finishing.
     */
    private static void assertOpens(Activity a, String url) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
        assertTrue(a.isFinishing());
    }

    private static SearchActivity search() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static void enter(SearchActivity a, String text) {
        EditText input = (EditText) a.findViewById(R.id.input_search);
        input.setText(text);
        // Only the key-up half of Enter is sent, so the screen must act on ACTION_UP.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void todaysNewPushesAreStoredUnreadListedAndMarkedRead() throws Exception {
        // With an empty database, the push list starts with no rows.
        ListView list = (ListView) Robolectric.buildActivity(PushMessageActivity.class).setup().get().findViewById(R.id.list_push_message);
        assertEquals(0, list.getAdapter().getCount());

        SQLiteDatabase db = push.getWritableDatabase();
        PushMessageBean old = new PushMessageBean();
        // Seq 7 is stored and marked read, so the server's later entry with the same seq must
        // neither add a duplicate row nor make it unread again.
        old.setSeq("7");
        old.setTitle("旧消息");
        push.insertRecord(db, old);
        push.markRead(db);
        shop.serve("/ws/appPush/inquireJiguangPush", "[{\"seq\":\"7\",\"title\":\"重复\",\"content\":\"x\",\"sendTime\":\"t\"},"
                + "{\"seq\":\"8\",\"title\":\"新品\",\"content\":\"上新了\",\"sendTime\":\"2024-01-05 10:00\"}]");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        BGABadgeImageView badge = (BGABadgeImageView) main.findViewById(R.id.actionbar_message);
        // The badge appearing signals that the push fetch finished and left at least one unread
        // row.
        ShopServer.await(badge::isShowBadge);
        RecordedRequest r;
        // MainActivity makes other requests at startup that may arrive first, so requests are
        // drained until the push path; takeRequest returns null after 5 s.
        do {
            r = shop.server.takeRequest(5, TimeUnit.SECONDS);
        } while (!r.getPath().startsWith("/ws/appPush/"));
        // The push query asks only for messages from today, as eight digits of year, month and day
        // in the CHINA locale.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()), r.getRequestUrl().queryParameter("fromDate"));
        List<PushMessageBean> stored = push.getMessage(db);
        assertEquals(2, stored.size());
        // Rows come back newest seq first: the new 8 unread, and the old 7 still read and keeping
        // its own title, so the duplicate did not overwrite it.
        assertEquals(Arrays.asList("8", "no", "7", "yes", "旧消息"), Arrays.asList(stored.get(0).getSeq(),
                stored.get(0).getIsRead(), stored.get(1).getSeq(), stored.get(1).getIsRead(), stored.get(1).getTitle()));

        // The badge opens the message list; building that screen from the same intent marks every
        // stored row read.
        badge.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PushMessageActivity.class.getName(), open.getComponent().getClassName());
        list = (ListView) Robolectric.buildActivity(PushMessageActivity.class, open).setup().get().findViewById(R.id.list_push_message);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新品", ((TextView) row.findViewById(R.id.push_message_title)).getText().toString());
        assertEquals("上新了", ((TextView) row.findViewById(R.id.push_message_content)).getText().toString());
        for (PushMessageBean m : push.getMessage(db)) assertEquals("yes", m.getIsRead());
        // Pause then resume refreshes the badge from the database, which now holds no unread rows.
        c.pause().resume();
        assertFalse(badge.isShowBadge());
        ShopServer.await(() -> main.findViewById(R.id.welcome_view).getVisibility() == View.GONE);
    }

    @Test
    public void historyAndPopularKeywordsShowAsButtonsThatSearch() throws Exception {
        SQLiteDatabase db = history.getWritableDatabase();
        // The third insert repeats the first keyword; the screen shows two entries with the
        // repeated one first, so a repeat moves to the top rather than adding a row.
        for (String k : new String[]{"沙发", "电视", "沙发"}) history.insertRecord(db, k);
        // Popular keywords arrive as one space-separated string, and each word becomes its own
        // button.
        shop.serve("/ws/disp/popKeyword", "手机 电视 123456");
        List<String> pop = Arrays.asList("手机", "电视", "123456");
        SearchActivity a = search();
        assertEquals(Arrays.asList("沙发", "电视"), texts(a, R.id.list_search_history));
        ShopServer.await(() -> texts(a, R.id.popKeyword).size() == 3);
        assertEquals(pop, texts(a, R.id.popKeyword));
        assertEquals("/ws/disp/popKeyword", shop.server.takeRequest().getPath());

        // A second screen must take the keywords cached in AppContext.popKeywordList, and no new
        // request may reach the server within 500 ms.
        SearchActivity b = search();
        ShadowLooper.idleMainLooper();
        assertEquals(pop, texts(b, R.id.popKeyword));
        assertEquals(pop, ((AppContext) b.getApplication()).popKeywordList);
        assertNull(shop.server.takeRequest(500, TimeUnit.MILLISECONDS));

        ((ViewGroup) a.findViewById(R.id.popKeyword)).getChildAt(2).performClick();
        // The numeric keyword opens the item page with that code appended, not a keyword search.
        assertOpens(a, UrlValue.ITEM_INFO + "123456");
        ((ViewGroup) b.findViewById(R.id.list_search_history)).getChildAt(1).performClick();
        // A text keyword opens the search page with the keyword percent-encoded as UTF-8.
        assertOpens(b, UrlValue.SEARCH_KEYWORD + "%E7%94%B5%E8%A7%86");
        // Each used keyword moves to the front: the latest click first, then the earlier one, then
        // the entry left untouched.
        assertEquals(Arrays.asList("电视", "123456", "沙发"), history.getHistory(db));

        SearchActivity c = search();
        // Cancel finishes the screen without starting anything.
        c.findViewById(R.id.btn_search_cancel).performClick();
        assertTrue(c.isFinishing());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void cleanHistoryAsksThenEmptiesDbAndList() {
        SQLiteDatabase db = history.getWritableDatabase();
        history.insertRecord(db, "沙发");
        history.insertRecord(db, "电视");
        SearchActivity a = search();
        // Clearing asks first, so the rows stay until the dialog is answered.
        a.findViewById(R.id.btn_search_clean).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, history.getHistory(db).size());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the dialog click handling posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(2, history.getHistory(db).size());
        assertEquals(2, texts(a, R.id.list_search_history).size());

        a.findViewById(R.id.btn_search_clean).performClick();
        // Confirming empties both the database and the on-screen list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(history.getHistory(db).isEmpty());
        assertTrue(texts(a, R.id.list_search_history).isEmpty());
    }

    @Test
    public void typingShowsSuggestionsAndASuggestionOpensItsItem() throws Exception {
        shop.serve("/ws/disp/itemSearch", "[{\"itemName\":\"海尔电视\",\"sitemCode\":\"123456\"},{\"itemName\":\"TCL电视\",\"sitemCode\":\"654321\"}]");
        SearchActivity a = search();
        ListView list = (ListView) a.findViewById(R.id.list_real_time_search);
        View historyArea = a.findViewById(R.id.area_history);
        EditText input = (EditText) a.findViewById(R.id.input_search);
        // Typing alone, without Enter, triggers the live search; the whole text, space included,
        // is sent as searchKeyword.
        input.setText("电视 4k");
        ShopServer.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("海尔电视", "TCL电视"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // While suggestions show, the history area is INVISIBLE rather than GONE.
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(list.getVisibility(), historyArea.getVisibility()));
        RecordedRequest r;
        do {
            r = shop.server.takeRequest();
        } while (!r.getPath().startsWith("/ws/disp/itemSearch"));
        assertEquals("电视 4k", r.getRequestUrl().queryParameter("searchKeyword"));

        // Emptying the box hides suggestions and shows history again.
        input.setText("");
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), Arrays.asList(list.getVisibility(), historyArea.getVisibility()));

        // Reuses the activity's last live-search call to deliver a late response after the box was
        // cleared.
        Call call = ReflectionHelpers.getField(a, "realTimeSearchCall");
        Response newer = new Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1).code(200)
                .message("OK").body(ResponseBody.create(null, "[{\"itemName\":\"新\",\"sitemCode\":\"111111\"}]")).build();
        // onResponse runs on a separate thread, as a network callback would. The main looper is
        // not idled afterwards, and the click at position 1 still reaches the second earlier
        // suggestion.
        Thread network = new Thread(() -> {
            try {
                a.onResponse(call, newer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        network.start();
        network.join();
        // Picking a suggestion opens its item page and records only its name in history.
        list.performItemClick(null, 1, 1);
        assertOpens(a, UrlValue.ITEM_INFO + "654321");
        assertEquals(Arrays.asList("TCL电视"), history.getHistory(history.getReadableDatabase()));
    }

    @Test
    public void enterSearchesKeywordOrItemCodeAndNothingWhenEmpty() {
        SearchActivity a = search();
        // Submitting empty input starts nothing and keeps the screen open.
        enter(a, "");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        enter(a, "沙发 a&b");
        // The space becomes + and & becomes %26, as in form encoding.
        assertOpens(a, UrlValue.SEARCH_KEYWORD + "%E6%B2%99%E5%8F%91+a%26b");
        SearchActivity b = search();
        enter(b, "123456");
        assertOpens(b, UrlValue.ITEM_INFO + "123456");
        // Both submitted searches are recorded, newest first.
        assertEquals(Arrays.asList("123456", "沙发 a&b"), history.getHistory(history.getReadableDatabase()));
    }
}

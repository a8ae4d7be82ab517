/*
 * Runs the search screen, which has three ways to pick a keyword: typing and pressing Enter,
 * tapping a popular or history chip, or choosing a live suggestion. Every edit of the text field
 * sends a suggestion request. Popular keywords are fetched once into the application-wide list and
 * reused after that. History is read from and written to a local SQLite store through the helper
 * opened in onCreate. Both network requests use this activity as their OkHttp callback, and
 * onResponse tells them apart by which stored Call they match. Each pick is saved to history and
 * passed to doSearch, which opens WebActivity and finishes this screen.
 */
package tv.raldalia.m.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.raldalia.m.R;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.DatabaseValuse;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.NumberValidationUtils;
import tv.raldalia.m.util.SearchDatabaseHelper;

public class SearchActivity extends Activity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, Callback {
    private AppContext myApp;

    private EditText searchText;
    private SearchDatabaseHelper helper;
    private SQLiteDatabase sqLiteDatabase;
    private LinearLayout viewHistory;
    private ListView viewRealTimeSearch;
    /**
     * Only the latest call of each kind is kept. A new keystroke overwrites realTimeSearchCall, so
     * onResponse drops replies to earlier suggestion requests.
     */
    private Call realTimeSearchCall;
    private Call popKeywordCall;
    private ArrayAdapter<String> realTimeSearchAdapter;
    /**
     * Parsed array from the last suggestion reply. onItemClick indexes into it by list position,
     * so it must stay in step with the adapter rows.
     */
    private JSONArray realTimeItems;
    /**
     * Each chip's view id is its index in its array. onClick uses the tag to pick the right array,
     * so ids that repeat between the popular and history arrays do not clash.
     */
    private TextView[] keywordButtons;
    private TextView[] searchHistoryButtons;

    private List<String> realTimeSearchArray;

    /**
     * Runs after every edit, including one that empties the field. An empty keyword shows history
     * again but still sends a suggestion request, with an empty query.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchKeyword = searchText.getText().toString();
            if (searchKeyword.isEmpty()) {
                viewHistory.setVisibility(View.VISIBLE);
                viewRealTimeSearch.setVisibility(View.INVISIBLE);
            } else {
                viewRealTimeSearch.setVisibility(View.VISIBLE);
                viewHistory.setVisibility(View.INVISIBLE);
            }
            getRealTimeSearch(searchKeyword);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.status_bar_bg));

        myApp = (AppContext) getApplicationContext();

        helper = new SearchDatabaseHelper(this, DatabaseValuse.SEARCH_DATABASE_NAME, null,
                DatabaseValuse.SEARCH_DATABASE_VERSION);
        // This single handle is shared by every history read, insert and clear until onDestroy
        // closes the helper.
        sqLiteDatabase = helper.getReadableDatabase();

        init();
    }


    private void init() {
        viewHistory = (LinearLayout) findViewById(R.id.area_history);
        searchText = (EditText) findViewById(R.id.input_search);
        Button cancel = (Button) findViewById(R.id.btn_search_cancel);
        Button clean = (Button) findViewById(R.id.btn_search_clean);
        viewRealTimeSearch = (ListView) findViewById(R.id.list_real_time_search);

        cancel.setOnClickListener(this);
        clean.setOnClickListener(this);
        searchText.setOnKeyListener(this);
        searchText.addTextChangedListener(textWatcher);

        // Starts empty. Rows come only from the suggestion branch of onResponse.
        realTimeSearchAdapter = new ArrayAdapter<>(this, R.layout.search_list_item);
        viewRealTimeSearch.setAdapter(realTimeSearchAdapter);
        viewRealTimeSearch.setOnItemClickListener(this);

        // History is filled straight from the database. Popular keywords may come later, when the
        // network reply arrives.
        initHistoryList();
        getPopKeyword();
    }

    private List<String> getSearchHistory() {
        return helper.getHistory(sqLiteDatabase);
    }

    private void saveSearchHistory(String keyword) {
        helper.insertRecord(sqLiteDatabase, keyword);
    }

    private void cleanHistory() {
        helper.cleanHistory(sqLiteDatabase);
        // Removes the views as well as the rows, so the screen matches the emptied store without
        // rebuilding.
        LinearLayout listView = (LinearLayout) findViewById(R.id.list_search_history);
        listView.removeAllViews();
    }

    /**
     * Builds the target URL and opens it in WebActivity. For example, "123456" goes to ITEM_INFO +
     * "123456", while "abc def" becomes SEARCH_KEYWORD + "abc+def", because URLEncoder turns a
     * space into "+". Finishing afterwards means Back skips this screen.
     */
    private void doSearch(String keyword) {
        String url;
        Intent intent;
        // A six-digit number is treated as an item code
        if (keyword.length() == 6 && NumberValidationUtils.isPositiveInteger(keyword)) {
            url = UrlValue.ITEM_INFO + keyword;
        } else {
            // Percent-encoded like the suggestion query, so reserved characters stay in the keyword.
            try {
                keyword = URLEncoder.encode(keyword, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            url = UrlValue.SEARCH_KEYWORD + keyword;
        }

        intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);

        this.finish();
    }

    /**
     * The app-wide cache decides the path. If it is empty, a request is queued and onResponse both
     * fills the cache and builds the chips. Otherwise the cached list is drawn right away.
     */
    private void getPopKeyword() {
        if (myApp.popKeywordList.isEmpty()) {
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(UrlValue.POP_KEYWORD);
            popKeywordCall = client.newCall(builder.build());
            popKeywordCall.enqueue(this);
        } else {
            initPopKeyword(myApp.popKeywordList);
        }
    }

    /**
     * Adds one clickable TextView per keyword, with tag "keyword" and id equal to its index.
     * Padding is in pixels and text size is in sp.
     */
    private void initPopKeyword(final List<String> keywordArray) {
        keywordButtons = new TextView[keywordArray.size()];
        LinearLayout view = (LinearLayout) findViewById(R.id.popKeyword);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        for (int i = 0; i < keywordArray.size(); i++) {
            keywordButtons[i] = new TextView(this);
            keywordButtons[i].setId(i);
            keywordButtons[i].setTag("keyword");
            keywordButtons[i].setText(keywordArray.get(i));
            keywordButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            keywordButtons[i].setPadding(50, 20, 50, 20);
            keywordButtons[i].setBackgroundResource(R.drawable.search_keyword_btn);
            keywordButtons[i].setOnClickListener(this);
            view.addView(keywordButtons[i], params);
        }
    }

    /**
     * Same construction as the popular chips, but with tag "history" and slightly larger text. The
     * order follows whatever getHistory returns.
     */
    private void initHistoryList() {
        final List<String> historyArray = getSearchHistory();
        searchHistoryButtons = new TextView[historyArray.size()];
        LinearLayout view = (LinearLayout) findViewById(R.id.list_search_history);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );

        for (int i = 0; i < historyArray.size(); i++) {
            searchHistoryButtons[i] = new TextView(this);
            searchHistoryButtons[i].setId(i);
            searchHistoryButtons[i].setTag("history");
            searchHistoryButtons[i].setText(historyArray.get(i));
            searchHistoryButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            searchHistoryButtons[i].setPadding(50, 20, 50, 20);
            searchHistoryButtons[i].setBackgroundResource(R.drawable.search_keyword_btn);
            searchHistoryButtons[i].setOnClickListener(this);
            view.addView(searchHistoryButtons[i], params);
        }
    }

    /**
     * A new client and call are made per keystroke. The keyword is percent-encoded, so an empty
     * keyword requests the bare REALTIME_SEARCH URL.
     */
    private void getRealTimeSearch(String keyword) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();

        try {
            keyword = URLEncoder.encode(keyword, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.url(UrlValue.REALTIME_SEARCH + keyword);
        realTimeSearchCall = client.newCall(builder.build());
        realTimeSearchCall.enqueue(this);
    }

    /**
     * Maps each object's "itemName" to a string, and optString gives "" when the field is missing.
     * An entry that is not an object makes obj null, and the resulting exception ends the loop.
     * The names gathered so far are then returned, which is empty if the array itself failed to
     * parse.
     */
    private List<String> realTimeSearchJsonToList(String searchResult) {
        List<String> array = new ArrayList<>();
        try {
            realTimeItems = new JSONArray(searchResult);
            JSONObject obj;
            for (int i = 0; i < realTimeItems.length(); i++) {
                obj = realTimeItems.optJSONObject(i);
                array.add(obj.optString("itemName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    @Override
    public void onClick(View v) {
        String searchKey;
        switch (v.getId()) {
            case R.id.btn_search_cancel:
                finish();
                break;
            case R.id.btn_search_clean:
                // History is deleted only from the positive button. Either button closes the
                // dialog.
                final MaterialDialog confirmDialog = new MaterialDialog(this);
                confirmDialog.setTitle("确认");
                confirmDialog.setMessage("确定删除全部历史记录？");
                confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cleanHistory();
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
                break;
            default:
                // Scans for the chip whose id matches. The break leaves the loop after the first
                // search. A chip with empty text is skipped and the scan goes on.
                if ("keyword".equals(v.getTag())) {
                    for (int i = 0; i < keywordButtons.length; i++) {
                        if (v.getId() == keywordButtons[i].getId()) {
                            searchKey = keywordButtons[i].getText().toString();
                            if (!searchKey.isEmpty()) {
                                searchKey = searchKey.trim();
                                saveSearchHistory(searchKey);
                                doSearch(searchKey);
                                break;
                            }
                        }
                    }

                } else if ("history".equals(v.getTag())) {
                    for (int i = 0; i < searchHistoryButtons.length; i++) {
                        if (v.getId() == searchHistoryButtons[i].getId()) {
                            searchKey = searchHistoryButtons[i].getText().toString();
                            if (!searchKey.isEmpty()) {
                                searchKey = searchKey.trim();
                                saveSearchHistory(searchKey);
                                doSearch(searchKey);
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Acts only on the key-up of Enter, so the search fires once per press. The event is consumed
     * even when the field is empty; all other keys return false and pass through. Unlike the chip
     * path, the text is not trimmed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String searchKeyword = searchText.getText().toString();

        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            if (!searchKeyword.isEmpty()) {
                saveSearchHistory(searchKeyword);
                doSearch(searchKeyword);
            }
            return true;
        }
        return false;
    }

    /**
     * History records the displayed name, but the search uses the item's "sitemCode". If that code
     * is six digits, doSearch opens the item page directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String searchKeyword = "";
        String itemName = "";
        if (parent == viewRealTimeSearch) {
            JSONObject obj = realTimeItems.optJSONObject(position);
            searchKeyword = obj.optString("sitemCode");
            itemName = obj.optString("itemName");
        }

        saveSearchHistory(itemName);
        doSearch(searchKeyword);
    }

    /**
     * No action, so a failed request leaves the popular chips and suggestions as they were.
     */
    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The two requests are told apart by identity against the latest stored Call. Responses
        // from superseded calls fall through both branches and are closed.
        if (call == popKeywordCall) {
            // The body is read before the success check.
            String rawkeyword = response.body().string();
            if (rawkeyword == null || !response.isSuccessful()) return;
            // Splits on single spaces. For example, "a b" gives ["a","b"], while two spaces in a
            // row add an empty chip that onClick ignores.
            String[] arr = rawkeyword.split(" ");
            final List<String> keyword = new ArrayList<>();
            Collections.addAll(keyword, arr);
            // The cache is set on the network thread, before the chips are drawn on the UI thread.
            myApp.popKeywordList = keyword;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initPopKeyword(keyword);
                }
            });
        } else if (call == realTimeSearchCall) {
            // Read on the network thread. Parsing is posted to the UI thread with the adapter
            // update, so realTimeItems always matches the rows shown.
            final String result = response.body().string();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    realTimeSearchArray = realTimeSearchJsonToList(result);
                    realTimeSearchAdapter.clear();
                    for (String suggestion : realTimeSearchArray) {
                        realTimeSearchAdapter.add(suggestion);
                    }
                    realTimeSearchAdapter.notifyDataSetChanged();
                }
            });
        } else {
            response.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the helper also closes the shared database handle.
        helper.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics resume and pause are paired with the activity lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}

/*
 * Bridge object registered into WebViews so page scripts can call the app. Each annotated method
 * runs on a WebView background thread. Where an action belongs to one screen, it first checks the
 * type of the hosting activity, then posts the real work to the UI thread with runOnUiThread. A
 * call made from an activity of the wrong type is ignored without notice.
 */
package tv.raldalia.m.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import tv.raldalia.m.activity.MainActivity;
import tv.raldalia.m.activity.ShakeActivity;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.PageDescBean;

/**
 * 页面与APP的桥接
 * 页面调用在JS线程执行，界面操作一律切回UI线程
 */
public class JavaScriptInterface {

    /**
     * The activity whose WebView holds this bridge; its type decides which calls have any effect.
     */
    private Activity activity;

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    //页面传入可横向滑动区域的描述 [{left,top,width,height},...]
    @JavascriptInterface
    public void pageDesc(String json) {
        // Input such as [{"left":0,"top":120,"width":360,"height":200}] yields one PageDescBean
        // with values in dp; malformed JSON is logged and leaves the previous AppContext.pageDesc
        // in place.
        final List<PageDescBean> pageDesc;
        try {
            Type listType = new TypeToken<List<PageDescBean>>(){}.getType();
            pageDesc = new Gson().fromJson(json, listType);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return;
        }
        // The parse runs on the JS thread; only the assignment to the shared field is posted to
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((AppContext) activity.getApplicationContext()).pageDesc = pageDesc;
            }
        });
    }

    //设置WebActivity的标题栏
    @JavascriptInterface
    public void initToolbar(final String imageUrl, final String title, final String titleLink) {
        // Only WebActivity has a toolbar to set; anywhere else the call does nothing.
        if (!(activity instanceof WebActivity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((WebActivity) activity).initToolbar(imageUrl, title, titleLink);
            }
        });
    }

    //打开摇一摇页面 (结果由当前Activity的onActivityResult接收)
    @JavascriptInterface
    public void openShake() {
        //已在摇一摇页面时不再重复打开
        if (activity instanceof ShakeActivity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ShakeActivity.class);
                // Request code 0; the result goes to onActivityResult of the activity that hosts
                // this bridge.
                activity.startActivityForResult(intent, 0);
            }
        });
    }

    //打开设置页面 (显示在MainActivity的tab容器中)
    @JavascriptInterface
    public void openSetting() {
        // showSetting exists only on MainActivity, so other hosts ignore the call.
        if (!(activity instanceof MainActivity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).showSetting();
            }
        });
    }
}

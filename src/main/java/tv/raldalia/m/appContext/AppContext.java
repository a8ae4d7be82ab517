/*
 * Application subclass whose public fields hold state shared across screens, reached by casting
 * getApplicationContext. onCreate initializes the global image loader and stores the installed
 * versionName in deviceInfo, which versionCheck later compares with the server's version summary.
 * It also builds the auto-login URL from the user info that LoginActivity saves, clears that info,
 * and replaces a failed WebView page with a retry page. The update check sends an asynchronous
 * OkHttp request, parses the reply with Gson off the UI thread, then shows a dialog back on the UI
 * thread.
 */
package tv.raldalia.m.appContext;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.raldalia.m.bean.DeviceInfoBean;
import tv.raldalia.m.bean.PageDescBean;
import tv.raldalia.m.bean.SharedPreferencesValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.bean.VersionInfo;
import tv.raldalia.m.util.UpdateApp;
import tv.raldalia.m.util.VerifyUrl;

/**
 * 应用全局状态: 设备信息、URL校验、登录状态、热门搜索词、页面触控区域，以及版本检测
 */
public class AppContext extends Application {

    /**
     * Its app version is set in onCreate and stays unset if the package lookup fails.
     */
    public DeviceInfoBean deviceInfo = new DeviceInfoBean();
    public VerifyUrl verifyUrl = new VerifyUrl();
    public boolean isLoginStatusChanged = false;   //登出后置为true，用于刷新“我的”页面
    public String loginUrl;
    public List<String> popKeywordList = new ArrayList<>();  //热门搜索词，每次运行只取一次
    /**
     * JavaScriptInterface.pageDesc replaces the whole list; it is null until a page first reports.
     */
    public List<PageDescBean> pageDesc;   //页面通过JavaScriptInterface发来的区域信息

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any adapter calls ImageLoader.getInstance().displayImage;
        // Application.onCreate runs before any activity is created.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        try {
            deviceInfo.setAppVersion(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自动登录URL, 带上本地保存的用户信息 (已含“?”)
     */
    public String initAutoLoginParams() {
        SharedPreferences userInfo = getSharedPreferences(SharedPreferencesValue.SpUserInfo, MODE_PRIVATE);
        // Missing keys default to empty strings, and Uri.encode percent-escapes each value. For
        // example, custno 1001 with no internetidEN gives AUTO_LOGIN +
        // "?custNo=1001&internetidEN=". The stored key is custno, while the parameter name is
        // custNo.
        return UrlValue.AUTO_LOGIN + "?custNo=" + Uri.encode(userInfo.getString("custno", ""))
                + "&internetidEN=" + Uri.encode(userInfo.getString("internetidEN", ""));
    }

    /**
     * 清除本地用户信息
     */
    public void removeLocalCustomerInfo() {
        // Removes the same two keys that LoginActivity.loginDone writes; apply commits in the
        // background.
        getSharedPreferences(SharedPreferencesValue.SpUserInfo, MODE_PRIVATE).edit()
                .remove("custno")
                .remove("internetidEN")
                .apply();
    }

    /**
     * 加载失败时显示错误页面, 并提供重新加载原页面的链接
     */
    public void webViewOnReceivedError(WebView view, String failingUrl) {
        // The failing URL is HTML-escaped before it goes into the href, so quotes or angle
        // brackets in it cannot break the markup; tapping the link loads that URL again in the
        // same view.
        String html = "<html><body style=\"text-align:center;padding-top:30%\">"
                + "<p>网络异常，页面加载失败</p>"
                + "<a href=\"" + TextUtils.htmlEncode(failingUrl) + "\">点击重新加载</a>"
                + "</body></html>";
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * 版本检测: 有新版本时提示下载, 低于最低版本时必须更新; 手动检测时提示已是最新版本
     */
    public void versionCheck(final Activity activity, final boolean manual) {
        // Each check builds a new OkHttpClient; enqueue delivers the reply on an OkHttp background
        // thread.
        Request request = new Request.Builder().url(UrlValue.VERSION_SUMMARY).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败 不提示
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Network failures, non-2xx replies and bodies that do not parse all end silently,
                // even when the user started the check.
                if (!response.isSuccessful()) {
                    return;
                }
                final VersionInfo versionInfo;
                try {
                    // string() reads the whole body and may throw IOException, which onResponse
                    // declares.
                    versionInfo = new Gson().fromJson(response.body().string(), VersionInfo.class);
                } catch (JsonParseException e) {
                    return;
                }
                if (versionInfo == null) {
                    return;
                }
                // Dialogs and toasts must be created on the UI thread, and the isFinishing check
                // skips an activity that is closing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            showVersionInfo(activity, versionInfo, manual);
                        }
                    }
                });
            }
        });
    }

    private void showVersionInfo(final Activity activity, final VersionInfo versionInfo, boolean manual) {
        String installed = deviceInfo.getAppVersion();
        // The app counts as up to date when the installed version is at least the current one;
        // installed 2.1 against current 2.1.0 compares as 0.
        if (compareVersion(installed, versionInfo.getVerCurrent()) >= 0) {
            if (manual) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        //低于最低版本时不能取消
        boolean isForced = compareVersion(installed, versionInfo.getVerMin()) < 0;
        final MaterialDialog updateDialog = new MaterialDialog(activity);
        updateDialog.setTitle("发现新版本 " + versionInfo.getVerCurrent());
        updateDialog.setMessage(versionInfo.getSummary());
        updateDialog.setPositiveButton("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpdateApp(activity, versionInfo.getAppDownUrl()).download();
                updateDialog.dismiss();
            }
        });
        if (!isForced) {
            updateDialog.setNegativeButton("以后再说", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });
        }
        updateDialog.setCancelable(!isForced);
        updateDialog.show();
    }

    /**
     * 按“.”分段比较版本号, 缺少的段按0计
     */
    private static int compareVersion(String version, String other) {
        // Segments compare as numbers, not as text: 1.10 against 1.9 matches on 1, then 10 - 9
        // returns 1. A segment that is not a plain integer makes parseInt throw
        // NumberFormatException.
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i].trim()) : 0;
            if (part != otherPart) {
                // Callers use only the sign of the result.
                return part - otherPart;
            }
        }
        return 0;
    }
}

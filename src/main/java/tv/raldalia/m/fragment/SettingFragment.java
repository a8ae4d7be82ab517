/*
 * Shows the settings screen and turns its taps into account, push and cache actions. init reads
 * the saved user number and push flag from the SpUserInfo preferences, finds the views and hooks
 * this fragment up as the click and switch listener. onClick either asks the app context to check
 * the version, dials the hotline, or opens a confirm dialog before logging out or clearing the
 * image cache. Logging out clears the preferences, switches the activity's bottom tabs to the MY
 * tab and loads the re-login page into that tab's WebView. onCheckedChanged stops or resumes JPush
 * and saves the choice.
 */
package tv.raldalia.m.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import me.drakeet.materialdialog.MaterialDialog;

import tv.raldalia.m.R;
import tv.raldalia.m.adapter.FragmentTabAdapter;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.SharedPreferencesValue;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;

/**
 * 设置页面
 */
public class SettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private View mView;
    private AppContext myApp;
    private ImageView img_user;
    private TextView text_userName, text_versionCode, text_hotlineNumber, text_aboutUs;
    private Button btn_relogin, btn_clearCatch;
    private Switch switch_push;

    private FragmentTabAdapter mainTabAdapter;
    private RadioGroup rg_tabs;
    private WebView mainWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is rebuilt, but init still runs each
        // time, so views are looked up and listeners registered again on the same tree.
        if (mView == null) {
            mView = inflater.inflate(R.layout.setting, container, false);
        }

        init();

        return mView;
    }

    private void init() {
        myApp = (AppContext) getActivity().getApplicationContext();
        // The creator must put the tab adapter into the arguments under "tabAdapter"; only the
        // re-login branch of onClick uses it, to switch tabs.
        mainTabAdapter = getArguments().getParcelable("tabAdapter");

        img_user = mView.findViewById(R.id.setting_img_user);
        text_userName = mView.findViewById(R.id.setting_text_userName);
        text_versionCode = mView.findViewById(R.id.setting_text_versionCode);
        text_hotlineNumber = mView.findViewById(R.id.setting_text_hotlineNumber);
        text_aboutUs = mView.findViewById(R.id.setting_text_aboutUs);

        btn_relogin = mView.findViewById(R.id.setting_btn_relogin);
        btn_clearCatch = mView.findViewById(R.id.setting_btn_clearCatch);
        switch_push = mView.findViewById(R.id.setting_switch_push);

        // Looked up in the activity's layout, not this fragment's, because the bottom tab bar
        // belongs to the host activity.
        rg_tabs = getActivity().findViewById(R.id.tabs_bottom_rg);

        text_versionCode.setOnClickListener(this);
        text_hotlineNumber.setOnClickListener(this);
        text_aboutUs.setOnClickListener(this);
        btn_relogin.setOnClickListener(this);
        btn_clearCatch.setOnClickListener(this);

        String custno = getActivity().getSharedPreferences(SharedPreferencesValue.SpUserInfo, Context.MODE_PRIVATE).getString("custno", "");
        // A missing or empty custno shows the literal "未登录". The re-login branch of onClick
        // compares the label with this same literal to decide whether a user is logged in, so the
        // two strings must stay identical.
        text_userName.setText("".equals(custno) ? "未登录" : custno);

        // The listener is registered before the saved state is restored. If the switch is checked,
        // setChecked(false) fires onCheckedChanged(false), which calls stopPush again and rewrites
        // the same flag. Only the stopped state is restored; when the flag is false the switch
        // keeps its layout state.
        switch_push.setOnCheckedChangeListener(this);
        if (getActivity().getSharedPreferences(SharedPreferencesValue.SpUserInfo, Context.MODE_PRIVATE).getBoolean("isPushStopped", false)) {
            switch_push.setChecked(false);
        }

        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi;
        // If the package lookup fails, the version text keeps whatever the layout set.
        try {
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            text_versionCode.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.setting_text_versionCode:
                // The version check is left to the app context, called with this activity and
                // true.
                myApp.versionCheck(getActivity(), true);
                break;
            case R.id.setting_text_hotlineNumber:
                // ACTION_CALL dials straight away, using the number exactly as the label shows it;
                // without the CALL_PHONE permission startActivity throws a SecurityException.
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + text_hotlineNumber.getText().toString()));
                getActivity().startActivity(intent);
                break;
            case R.id.setting_text_aboutUs:
                final MaterialDialog aboutDialog = new MaterialDialog(getActivity());
                aboutDialog.setTitle("关于");
                aboutDialog.setMessage(R.string.setting_about_text);
                aboutDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aboutDialog.dismiss();
                    }
                });
                // The back key closes the dialog, but a tap outside it does not; the other dialogs
                // here use the same pair of settings.
                aboutDialog.setCancelable(true);
                aboutDialog.setCanceledOnTouchOutside(false);
                aboutDialog.show();
                break;
            case R.id.setting_btn_relogin:
                // Login state comes from the label set in init and after logout, not from a fresh
                // preferences read.
                if (text_userName.getText().equals("未登录")) {
                    //跳转到“我的（自动检测登陆状态）”
                    rg_tabs.check(R.id.tab_rb_myttcj);
                    // The radio button is checked first so the tab bar matches, then the adapter
                    // shows the MY tab. WebViewTab gives the MY tab's WebView the id
                    // webview_myttcj; if that view has not been created yet the lookup returns
                    // null and the re-login page is not loaded.
                    mainTabAdapter.changeTab(TabValue.MY);
                    mainWebView = getActivity().findViewById(R.id.webview_myttcj);
                    if (mainWebView != null)
                        mainWebView.loadUrl(UrlValue.RELOGIN);
                } else {
                    final MaterialDialog reloginDialog = new MaterialDialog(getActivity());
                    reloginDialog.setTitle("重新登录");
                    reloginDialog.setMessage(R.string.setting_relogin_text);
                    reloginDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //清空数据：头像归空,用户名归空（显示“未登录”），本地存储登录信息删除
                            img_user.setImageResource(R.drawable.user_unlogin);
                            // clear() removes every key in SpUserInfo, custno and isPushStopped
                            // included. apply() writes to disk in the background, but later reads
                            // in this process already see the cleared values.
                            SharedPreferences.Editor userInfo = getActivity().getSharedPreferences(SharedPreferencesValue.SpUserInfo, Context.MODE_PRIVATE).edit();
                            userInfo.clear();
                            userInfo.apply();
                            // Resetting the label sends the next press of the button down the
                            // not-logged-in branch.
                            text_userName.setText("未登录");
                            //跳转到“我的（自动检测登陆状态）”
                            rg_tabs.check(R.id.tab_rb_myttcj);
                            mainTabAdapter.changeTab(TabValue.MY);
                            //加载退出页面
                            mainWebView = getActivity().findViewById(R.id.webview_myttcj);
                            if (mainWebView != null)
                                mainWebView.loadUrl(UrlValue.RELOGIN);
                            reloginDialog.dismiss();
                        }
                    });
                    reloginDialog.setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reloginDialog.dismiss();
                        }
                    });
                    reloginDialog.setCancelable(true);
                    reloginDialog.setCanceledOnTouchOutside(false);
                    reloginDialog.show();
                }
                break;
            case R.id.setting_btn_clearCatch:
                final MaterialDialog clearCatchDialog = new MaterialDialog(getActivity());
                clearCatchDialog.setTitle("缓存清理");
                clearCatchDialog.setMessage(R.string.setting_catch_text);
                clearCatchDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //清除缓存
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        // Both the memory cache and the disk cache of the shared ImageLoader are
                        // emptied; the toast appears only after both calls return.
                        imageLoader.clearMemoryCache();
                        imageLoader.clearDiskCache();
                        clearCatchDialog.dismiss();
                        Toast.makeText(getActivity(), "缓存清理完毕", Toast.LENGTH_SHORT).show();
                    }
                });
                clearCatchDialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearCatchDialog.dismiss();
                    }
                });
                clearCatchDialog.setCancelable(true);
                clearCatchDialog.setCanceledOnTouchOutside(false);
                clearCatchDialog.show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is saved along with the JPush call so that init can restore the switch next
        // time; it is read under the same key there.
        SharedPreferences.Editor userInfo = getActivity().getSharedPreferences(SharedPreferencesValue.SpUserInfo, Context.MODE_PRIVATE).edit();
        if (isChecked) {
            JPushInterface.resumePush(getActivity());
            userInfo.putBoolean("isPushStopped", false);
        } else {
            JPushInterface.stopPush(getActivity());
            userInfo.putBoolean("isPushStopped", true);
        }
        userInfo.apply();
    }
}

/*
 * Switches bottom tabs inside one container. A fragment is added on its first visit and is then
 * hidden and shown, so it stays in the fragment manager afterwards. currentTab starts at 0 because
 * the activity adds the first fragment itself. The Parcelable methods write nothing and rebuild
 * nothing: writeToParcel is empty and createFromParcel returns null, so the object can only be
 * passed by reference in an in-memory Bundle.
 */
package tv.raldalia.m.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * 底部Tab切换 (在同一容器中add/hide/show各Fragment)
 * 通过Bundle传给Fragment使用(getParcelable("tabAdapter"))，只在内存中传递，不做序列化
 */
public class FragmentTabAdapter implements Parcelable {

    private FragmentActivity activity;
    private List<Fragment> fragments;//Activity自己的列表，之后可能继续添加，不复制
    private int fragmentContentId;
    private int currentTab = 0;//第0个Fragment已由Activity添加

    public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int fragmentContentId) {
        this.activity = activity;
        this.fragments = fragments;
        this.fragmentContentId = fragmentContentId;
    }

    //切换到第index个Tab
    public void changeTab(int index) {
        // Out-of-range indexes are ignored and currentTab stays unchanged.
        if (index < 0 || index >= fragments.size()) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        //先执行尚未提交完成的事务，保证isAdded()准确，避免重复add
        fm.executePendingTransactions();

        Fragment target = fragments.get(index);
        FragmentTransaction ft = fm.beginTransaction();
        if (target.isAdded()) {
            //再次显示时执行其onResume逻辑 (如购物车刷新)
            target.onResume();
        } else {
            ft.add(fragmentContentId, target);
        }
        // Every other added fragment is hidden in the same transaction, so only the target is
        // visible after commit; fragments that were never added are skipped.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i != index && fragment.isAdded()) {
                ft.hide(fragment);
            }
        }
        ft.show(target);
        ft.commit();
        //立即执行，切换后即可查找到该Tab的View (如设置页面的重新登录)
        fm.executePendingTransactions();

        // currentTab is updated only after the transaction has run, so getCurrentFragment matches
        // what is shown.
        currentTab = index;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public Fragment getCurrentFragment() {
        return fragments.get(currentTab);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //只在内存中的Bundle里传递，不写入任何内容
    }

    /**
     * The creator exists because the Parcelable contract requires it; a parcel round trip yields
     * null instead of an adapter.
     */
    public static final Parcelable.Creator<FragmentTabAdapter> CREATOR = new Parcelable.Creator<FragmentTabAdapter>() {
        @Override
        public FragmentTabAdapter createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public FragmentTabAdapter[] newArray(int size) {
            return new FragmentTabAdapter[size];
        }
    };
}

/*
 * Supplies the top sub-tabs of the home screen. TABS and TITLES are parallel arrays: entry i gives
 * a WebViewTab built for tab code TABS[i] and its title TITLES[i]. The page count comes from TABS
 * alone, so both arrays must keep the same length and order.
 */
package tv.raldalia.m.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.fragment.WebViewTab;

/**
 * 首页顶部子Tab (每页一个WebViewTab)
 */
public class HomeTabAdapter extends FragmentPagerAdapter {

    private static final int[] TABS = new int[]{
            TabValue.TAB_HOME,
            TabValue.TAB_PROMOTION,
            TabValue.TAB_GERDU,
            TabValue.TAB_GROUP_BUYING,
            TabValue.TAB_NEW_ITEM,
            TabValue.TAB_JIADIAN,
            TabValue.TAB_SHIPIN
    };

    private static final String[] TITLES = new String[]{
            "首页", "促销", "格调", "拼购", "上新", "家电馆", "视频"
    };

    public HomeTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return WebViewTab.newInstance(TABS[position]);
    }

    @Override
    public int getCount() {
        return TABS.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}

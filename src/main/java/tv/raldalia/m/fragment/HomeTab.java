/*
 * Builds the home tab as a swipeable pager with a sliding tab strip above it, colored from
 * ThemeController. The pager's adapter is given getChildFragmentManager(), which ties its pages to
 * this fragment rather than to the activity. The strip is bound only after the adapter is set,
 * because PagerSlidingTabStrip reads the pager's adapter to create its tabs and rejects a pager
 * that has none.
 */
package tv.raldalia.m.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import tv.raldalia.m.R;
import tv.raldalia.m.adapter.HomeTabAdapter;
import tv.raldalia.m.util.ThemeController;

public class HomeTab extends Fragment
{

	private ThemeController themeController;

	public HomeTab()
	{
		// One controller per fragment instance, created in the constructor so it already exists
		// when onCreateView asks it for colors.
		themeController = new ThemeController();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tab_home, container, false);
		ViewPager mainTabHomePager = (ViewPager) view.findViewById(R.id.home_pager);
		mainTabHomePager.setAdapter(new HomeTabAdapter(getChildFragmentManager()));
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.home_tabs);
		tabs.setViewPager(mainTabHomePager);
		// The four color lookups take the application context. getActivity() is non-null here
		// because the fragment is attached while its view is created.
		Context context = getActivity().getApplicationContext();
		tabs.setBackgroundColor(themeController.getMainNavbarThemeBackgroundcolor(context));
		tabs.setTextColor(themeController.getMainNavbarThemeTextcolor(context));
		tabs.setDividerColor(themeController.getMainNavbarThemeDividercolor(context));
		tabs.setIndicatorColor(themeController.getMainNavbarThemeIndicatorcolor(context));
		return view;
	}
}

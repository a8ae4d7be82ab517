/*
 * Maps three style keys to styles and reads single attributes from them for the toolbar, the home
 * navigation bar and the bottom bar. Each colour or drawable getter resolves one attr through a
 * private helper. The helper obtains a TypedArray from the named style, reads index 0 and recycles
 * it at once. The toolbar getter returns the TypedArray instead, leaving reading and recycling to
 * the caller. The map is filled in the constructor and getTheme hands it out as it is, so a caller
 * that changes it changes what later lookups read.
 */
package tv.raldalia.m.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import tv.raldalia.m.R;

/**
 * 主题控制: 只有一套主题 NormalTheme, toolbar、首页导航栏和底栏各取其中的样式
 */
public class ThemeController {

    /**
     * Keys must match those used by the getters. A missing key makes theme.get return null, and
     * unboxing that to the int style id throws NullPointerException.
     */
    private Map<String, Integer> theme = new HashMap<>();

    public ThemeController() {
        theme.put("toolbar", R.style.NormalTheme_toolbar);
        theme.put("navbar", R.style.NormalTheme_navbar);
        theme.put("bottomBar", R.style.NormalTheme_bottomBar);
    }

    public Map<String, Integer> getTheme() {
        return theme;
    }

    /**
     * toolbar样式中的属性, 由调用方读取并回收
     */
    public TypedArray getMainToolbarTheme(Context context, int[] attrs) {
        return context.obtainStyledAttributes(theme.get("toolbar"), attrs);
    }

    public int getMainNavbarThemeBackgroundcolor(Context context) {
        return getNavbarColor(context, R.attr.navbarBackground);
    }

    public int getMainNavbarThemeTextcolor(Context context) {
        return getNavbarColor(context, R.attr.navbarText);
    }

    public int getMainNavbarThemeDividercolor(Context context) {
        return getNavbarColor(context, R.attr.navbarDivider);
    }

    public int getMainNavbarThemeIndicatorcolor(Context context) {
        return getNavbarColor(context, R.attr.navbarIndicator);
    }

    public Drawable getBottomBarHomeTheme(Context context) {
        return getBottomBarDrawable(context, R.attr.bottomBarHome);
    }

    public Drawable getBottomBarCategoryTheme(Context context) {
        return getBottomBarDrawable(context, R.attr.bottomBarCategory);
    }

    public Drawable getBottomBarCartTheme(Context context) {
        return getBottomBarDrawable(context, R.attr.bottomBarCart);
    }

    public Drawable getBottomBarMyTheme(Context context) {
        return getBottomBarDrawable(context, R.attr.bottomBarMy);
    }

    public Drawable getBottomBarLiveImgNor(Context context) {
        return getBottomBarDrawable(context, R.attr.bottomBarLiveNor);
    }

    public Drawable getBottomBarLiveImgPre(Context context) {
        return getBottomBarDrawable(context, R.attr.bottomBarLivePre);
    }

    private int getNavbarColor(Context context, int attr) {
        TypedArray navbar = context.obtainStyledAttributes(theme.get("navbar"), new int[]{attr});
        // An attribute the style does not set gives the default 0, a fully transparent colour,
        // rather than an exception.
        int color = navbar.getColor(0, 0);
        // Recycled before returning. The colour is a plain int, so nothing still refers to the
        // array.
        navbar.recycle();
        return color;
    }

    private Drawable getBottomBarDrawable(Context context, int attr) {
        TypedArray bottomBar = context.obtainStyledAttributes(theme.get("bottomBar"), new int[]{attr});
        // getDrawable returns null when the style does not set the attribute, so callers must
        // allow for null.
        Drawable drawable = bottomBar.getDrawable(0);
        bottomBar.recycle();
        return drawable;
    }
}

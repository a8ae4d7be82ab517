/*
 * Classifies in-app URLs for the shop's web pages. verifyTypeA adds an app marker parameter to a
 * URL. verifyCurrentTab strips the query and tests the path against fixed page paths in a set
 * order to pick a TabValue. isLogin, isLogout and isMyZone answer single questions for callers.
 * Each page test reduces its full reference URL through cleanRootUrl, so a match depends on the
 * path alone and not on which host served it.
 */
package tv.raldalia.m.util;

import tv.raldalia.m.bean.TabValue;

/**
 * 验证URL
 */
public class VerifyUrl {

    /**
     * 给URL加上APP标签
     */
    public String verifyTypeA(String requestUrl) {
        // Returns the URL unchanged if the marker text already appears anywhere in it; otherwise
        // the separator depends on whether a query exists, e.g. "/cart.htm" becomes
        // "/cart.htm?type=a" and "/cart.htm?id=1" becomes "/cart.htm?id=1&type=a".
        String returnUrl = requestUrl;

        if (requestUrl.contains("type=a")) {
            returnUrl = requestUrl;
        } else {
            if (requestUrl.contains("?")) {
                returnUrl = requestUrl + "&type=a";
            } else {
                returnUrl = requestUrl + "?type=a";
            }
        }
        return returnUrl;
    }

    /**
     * 验证当前URL的所属的TAB的ID
     * @return 所属的TAB的ID，不属于任何TAB则返回 -9
     */
    public int verifyCurrentTab(String requestUrl) {
        // Keeps only the text before the first "?", so "/cart.htm?id=1" is tested as "/cart.htm";
        // a URL without "?" passes through whole.
        requestUrl = requestUrl.split("\\?")[0]; // 去掉参数
        // Order matters: a tel link is caught before any page test, and the first matching test
        // wins. A URL that matches none falls through to the generic web page value.
        if (isPhoneNumber(requestUrl)) {
            return TabValue.PHONE_NUMBER; // 显示拨号键盘
        }
        if (isHomeTab(requestUrl)) {
            return TabValue.HOME;
        }
        if (isCategory(requestUrl)) {
            return TabValue.CATEGORY;
        }
        if (isTvLive(requestUrl)) {
            return TabValue.TV_LIVE;
        }
        if (isCartTab(requestUrl)) {
            return TabValue.CART;
        }
        if (isMyttcjTab(requestUrl)) {
            return TabValue.MY;
        }
        return TabValue.WEB_ACTIVITY; // 默认跳到指定的页面
    }

    private boolean isPhoneNumber(String requestUrl) {
        // Matches "tel:" anywhere in the string, not only as a scheme prefix.
        if (requestUrl.contains("tel:")) return true;
        return false;
    }

    private boolean isHomeTab(String requestUrl) {
        // Home uses contains for the index page but equals for bare roots; cleanRootUrl strips the
        // host from both sides, so a root with or without its trailing "/" matches.
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/index.htm"))) return true;
        // The whole URL is reduced to its path, so a bare root with a trailing slash becomes "/"
        // and one without it becomes the empty string; both forms are accepted below.
        String requestPath = cleanRootUrl(requestUrl);
        if (requestPath.equals(cleanRootUrl("https://m.shopmall.example"))) return true;
        if (requestPath.equals(cleanRootUrl("http://m.shopmall.example"))) return true;
        if (requestPath.equals(cleanRootUrl("https://ws.shopmall.example"))) return true;
        if (requestPath.equals(cleanRootUrl("https://m.shopmall.example/"))) return true;
        return false;
    }

    private boolean isPromotionTab(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/disp/promotion.htm")))
            return true;
        return false;
    }

    private boolean isNewItemTab(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/disp/newItems.htm")))
            return true;
        return false;
    }

    private boolean isVideoTab(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/disp/tvShortVideo.htm")))
            return true;
        return false;
    }

    private boolean isCategory(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/disp/category.htm")))
            return true;
        return false;
    }

    private boolean isTvLive(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/disp/tvLive.htm")))
            return true;
        return false;
    }

    private boolean isCartTab(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/order/cart.htm")))
            return true;
        return false;
    }

    /**
     * Login, logout and auto-login pages are treated as part of the personal tab as well as the
     * main personal page.
     */
    private boolean isMyttcjTab(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/myzone/myMain.htm")))
            return true;
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/customer/login.htm")))
            return true;
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/customer/logout.htm")))
            return true;
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/customer/autoLogin.htm")))
            return true;
        return false;
    }

    /**
     * Removes every occurrence of the three known host prefixes, leaving the path, e.g. a full
     * cart page URL becomes "/mall/mp/touch/order/cart.htm". On a string with none of these hosts,
     * it returns the string unchanged.
     */
    private String cleanRootUrl(String rootUrl) {
        return rootUrl.replace("https://m.shopmall.example","")
                .replace("http://m.shopmall.example","")
                .replace("https://ws.shopmall.example","");
    }

    /**
     * Tests the URL as given, query included, so a login path followed by parameters still
     * matches.
     */
    public boolean isLogin(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/customer/login.htm")))
            return true;
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/customer/mpQuickLogin.htm")))
            return true;
        return false;
    }

    public boolean isLogout(String requestUrl) {
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/touch/customer/logout.htm")))
            return true;
        return false;
    }

    public boolean isMyZone(String requestUrl) {
        // 排除外链登录
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/mpExtLogin.htm")))
            return false;
        // After the external-login exclusion, any URL containing the customer path segment counts,
        // which includes login and logout pages.
        if (requestUrl.contains("/mall/mp/touch/customer"))
            return true;
        // 外链登录
        if (requestUrl.contains(cleanRootUrl("https://m.shopmall.example/mall/mp/mpExtLogin.htm")))
            return true;
        return false;
    }
}

/*
 * Integer codes used for tab switching and URL classification: bottom tab ids 0 to 4, home sub-tab
 * ids 11 to 17, login states 97 to 99, a phone-call code, and -9 for opening a separate web
 * activity. No two values are equal.
 */
package tv.raldalia.m.bean;

public class TabValue {

	public static final int CATEGORY = 1;//分类Tab页面
	public static final int CART = 3;//购物车Tab页面
	public static final int MY = 4;//我的世界Tab页面
	//TabID
	public static final int HOME = 0;//主页Tab页面
	public static final int TV_LIVE = 2;//电视直播Tab页面

	public static final int LOGIN_DONE = 99;//登录状态
	public static final int LOGIN_CANCEL = 98;
	public static final int LOGIN_OUT = 97;
	/**
	 * MyTtcjTab compares the result of verifyCurrentTab against this value and opens the link in
	 * WebActivity when they match.
	 */
	public static final int WEB_ACTIVITY = -9;

	public static final int PHONE_NUMBER = 21;//拨打电话
	public static final int TAB_HOME = 11;//首页Tab页面
	public static final int TAB_PROMOTION = 12;//促销Tab页面
	public static final int TAB_GERDU = 13;//格调Tab页面
	public static final int TAB_GROUP_BUYING = 14;//拼购Tab页面
    public static final int TAB_NEW_ITEM = 15;//上新Tab页面
	public static final int TAB_JIADIAN = 16;//家电馆Tab页面
	public static final int TAB_SHIPIN = 17;//视频Tab页面
}

/*
 * Names of the SharedPreferences files for guide state, user information and ad page data.
 */
package tv.raldalia.m.bean;

// 持久化SharedPreference信息表
public class SharedPreferencesValue {

	public static final String SpShowGuide = "ShowGuide";//应用新手指引
	public static final String SpUserInfo = "UserInfo";//用户信息
	public static final String SpAdPageInfo = "AdPageInfo";//应用首页广告信息

}

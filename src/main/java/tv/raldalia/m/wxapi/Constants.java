/*
 * Holds the WeChat app id used by the SDK calls, plus a merchant id.
 */
package tv.raldalia.m.wxapi;

public class Constants {

    // APP_ID 替换为你的应用从官方网站申请到的合法appID
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String MCH_ID = "YOUR_MCH_ID";
}

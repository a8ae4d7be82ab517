/*
 * Endpoint table in which each URL appends a path to one of three base addresses: the HTTPS site
 * root, its HTTP twin, or a separate web-service host that serves the /ws endpoints. Every field
 * is a compile-time constant, so Java copies the values into the classes that read them. After a
 * base address changes, every class that uses these fields must be recompiled, not just this one.
 * Several entries end in an open query key such as searchKeyword= or itemCode=, and the caller
 * appends the value.
 */
package tv.raldalia.m.bean;

public class UrlValue {

    /**
     * MyTtcjTab removes this prefix from MYTTCJ with replaceFirst to get a site-relative path, so
     * endpoints used that way must keep starting with it.
     */
    public static final String ROOT_URL = "https://m.shop.example";//接口基准URL(HTTPS)
    public static final String ROOT_URL_HTTP = "http://m.shop.example";//接口基准URL
    public static final String ROOT_URL_WS = "https://ws.shop.example";

    public static final String ALI_PAY_RESULT = ROOT_URL+"/mall/mp/touch/order/alipayReturn.htm";//支付宝支付结果
    public static final String AUTHORIZE_LOGIN_SUCCESS = ROOT_URL + "/mall/mp/mpExtLogin.htm";//Open授权登录成功回调URL
    public static final String AUTHORIZE_LOGIN_FAILED = ROOT_URL + "/mall/mp/touch/customer/authorizeFailed.htm";//Open授权登录失败回调URL
    public static final String WX_PAY_RESULT = ROOT_URL + "/mall/mp/touch/order/wxpayReturn.htm";//微信公众号支付结果
    public static final String UP_PAY_RESULT = ROOT_URL + "/mall/mp/touch/order/upmpResultFront.htm";//银联移动支付结果
    public static final String SHARE_RESULT = ROOT_URL + "/mall/mp/touch/event/shareResult.htm";//分享回调URL

    public static final String URL_PERMISSION_LIST = ROOT_URL+"/xml/appUrlPermissionList.htm";//App域名白名单
    public static final String VIDEO = ROOT_URL+"/mall/mp/touch/disp/tvShortVideo.htm";//视频展播
    public static final String HOME = ROOT_URL+"/mall/mp/touch/index.htm";//首页
    public static final String AUTO_LOGIN = ROOT_URL+"/mall/mp/touch/customer/autoLogin.htm";//自动登录
    /**
     * MyTtcjTab treats any loaded page whose URL contains this full address as the login form when
     * it decides whether a refresh should repeat auto-login.
     */
    public static final String LOGIN = ROOT_URL+"/mall/mp/touch/customer/login.htm";//登录
    public static final String LOGIN_CONTROLLER = ROOT_URL+"/mall/mp/mpLoginController.htm";//登录控制
    /**
     * Personal-center page. MyTtcjTab appends ?type=a and passes the result, with the base
     * removed, as the resumeUrl after auto-login.
     */
    public static final String MYTTCJ = ROOT_URL+"/mall/mp/touch/myzone/myMain.htm";//个人中心
    public static final String LOGIN_DONE = ROOT_URL+"/mall/mp/touch/customer/loginDone.htm";//登陆成功
    public static final String LOGOUT = ROOT_URL+"/mall/mp/touch/customer/logout.htm";//注销
    public static final String NEW_REGISTER = ROOT_URL+"/mall/mp/touch/customer/registerHp.htm";//手机注册
    public static final String TV_REGISTER = ROOT_URL+"/mall/mp/touch/customer/registerTv.htm";//电视注册
    public static final String QUICK_LOGIN = ROOT_URL+"/mall/mp/touch/customer/mpQuickLogin.htm";//快速登录
    public static final String GERDU = ROOT_URL+"/mall/mp/touch/event/gerDu.htm";//格调
    public static final String TV_LIVE = ROOT_URL+"/mall/mp/touch/disp/tvLive.htm";//直播
    /**
     * The live page is listed under both schemes. LIVE_HTTP is the only entry built on
     * ROOT_URL_HTTP.
     */
    public static final String LIVE_HTTP = ROOT_URL_HTTP+"/includeJsp/mp/live.htm";//直播
    public static final String LIVE_HTTPS = ROOT_URL+"/includeJsp/mp/live.htm";//直播
    public static final String SHAKE = ROOT_URL+"/mall/mp/touch/disp/shake.htm";//摇一摇
    public static final String NEW_ITEM = ROOT_URL+"/mall/mp/touch/disp/newItems.htm";//上新
    public static final String TOP = ROOT_URL+"/mall/mp/touch/disp/billboard.htm";//排行榜
    public static final String RECOMMEND = ROOT_URL+"/mall/mp/touch/disp/newItems.htm";//推荐
    public static final String SEC_KILL = ROOT_URL+"/mall/mp/touch/disp/instantKilling.htm";//秒杀
    public static final String PROMOTION = ROOT_URL+"/mall/mp/touch/disp/promotion.htm";//天天折扣
    public static final String GROUP_BUYING = ROOT_URL+"/mall/mp/touch/disp/groupBuying.htm";//拼购
    /**
     * CategoryTab fetches this with a POST. Despite the XML naming, the response is parsed as a
     * JSON object whose catelist array fills the category panes.
     */
    public static final String CATEGORY = ROOT_URL+"/xml/appcategoryjson.htm";//分类XML
    public static final String CATEGORY_PAGE = ROOT_URL+"/mall/mp/touch/disp/category.htm";//分类Page
    public static final String WISH = ROOT_URL+"/mall/mp/touch/wish/wishHome.htm";//愿望
    /**
     * Logout request that carries the login page as srcAddr, given as a site-relative path without
     * the base address.
     */
    public static final String RELOGIN = ROOT_URL+"/mall/mp/touch/customer/logout.htm?srcAddr=/mall/mp/touch/customer/login.htm";//注销自动登录
    /**
     * This entry, ITEM_INFO and REALTIME_SEARCH end in an open query parameter. The value is
     * concatenated directly, so callers must URL-encode it first.
     */
    public static final String SEARCH_KEYWORD = ROOT_URL+"/mall/mp/touch/disp/search.htm?searchKeyword=";//关键字搜索
    public static final String CART = ROOT_URL+"/mall/mp/touch/order/cart.htm";  // 购物车
    public static final String DELETE_CART = ROOT_URL+"/mall/mp/touch/order/deleteCart.htm";//删除购物车商品
    public static final String ITEM_INFO = ROOT_URL+"/mall/mp/touch/disp/itemInfo.htm?itemCode=";//商品详情
    public static final String VERSION_SUMMARY = ROOT_URL+"/xml/appupgragejson.htm";//版本升级描述
    public static final String VERSION_CHECK = ROOT_URL+"/mall/mp/touch/appmgr/versionCheck.htm";//版本升级
    public static final String CART_ITEM_COUNT = ROOT_URL_WS+"/ws/disp/getCartItemCnt";//获取购物车中商品数
    public static final String BOOKING_ITEM = ROOT_URL+"/mall/mp/touch/event/bookingShow.htm";//需要预约的商品

    public static final String PUSH_MESSAGE = ROOT_URL_WS+"/ws/appPush/inquireJiguangPush";//获取推送消息
    public static final String POP_KEYWORD = ROOT_URL_WS+"/ws/disp/popKeyword";//热门搜索关键词
    public static final String REALTIME_SEARCH = ROOT_URL_WS+"/ws/disp/itemSearch?searchKeyword=";//实时搜索关键词
    public static final String LAUNCH_SCREEN_AD = ROOT_URL_WS+"/ws/disp/appLaunchScreenAd";//应用启动页广告
    /**
     * Each of these two tab pages uses the same code twice: once in the path and once in the
     * orderSrc value, after an AND_APP_ prefix.
     */
    public static final String JIADIAN = ROOT_URL+"/m/201805220011"+"?orderSrc="+"AND_APP_201805220011";//tab家电
    public static final String SHIPIN = ROOT_URL+"/m/201808100002"+"?orderSrc="+"AND_APP_201808100002";//可爱视频
}

// Stand-in for the sharing SDK: app-extend content with its extra info text.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements IMediaObject {

    public String extInfo;
}

// Stand-in for the sharing SDK: a message handed to the app, holding one media object.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

    public IMediaObject mediaObject;
}

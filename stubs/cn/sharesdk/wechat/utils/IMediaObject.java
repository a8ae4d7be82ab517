// Stand-in for the sharing SDK: the content carried by a media message.
package cn.sharesdk.wechat.utils;

public interface IMediaObject {
}

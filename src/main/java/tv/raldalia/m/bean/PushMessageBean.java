/*
 * Data holder for one push message whose fields match the push_message table's columns.
 * PushMessageDatabaseHelper fills it from a cursor and reads it back on insert, using seq as the
 * key that keeps each message unique.
 */
package tv.raldalia.m.bean;

//推送消息 (字段名与服务器JSON的key一致，由Gson填充)
public class PushMessageBean {

    private String seq;//消息序号
    private String title;//标题
    private String content;//内容
    private String sendTime;//发送时间
    /**
     * insertRecord always stores "no", and markRead changes it to "yes".
     */
    private String isRead;//是否已读 "no"/"yes"

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

}

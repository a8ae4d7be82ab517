/*
 * List adapter for push messages that also marks every stored message as read. The constructor
 * opens the local push-message database, sets isRead to yes on all rows through markRead and
 * closes it, so creating the adapter clears the unread state. getView then binds the title,
 * content and send time into recycled rows through a ViewHolder.
 */
package tv.raldalia.m.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tv.raldalia.m.R;
import tv.raldalia.m.bean.DatabaseValuse;
import tv.raldalia.m.bean.PushMessageBean;
import tv.raldalia.m.util.PushMessageDatabaseHelper;

/**
 * 推送消息列表
 */
public class PushMessageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PushMessageBean> messages;

    public PushMessageAdapter(Context context, List<PushMessageBean> messages) {
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;

        //消息已展示，本地记录全部标记为已读 (主页面角标随之消失)
        PushMessageDatabaseHelper dbHelper = new PushMessageDatabaseHelper(
                context, DatabaseValuse.PUSH_MESSAGE_DATABASE_NAME, null,
                DatabaseValuse.PUSH_MESSAGE_DATABASE_VERSION);
        // getWritableDatabase may create or upgrade the database file, and onUpgrade drops all
        // stored messages when the version changes.
        SQLiteDatabase db_local = dbHelper.getWritableDatabase();
        dbHelper.markRead(db_local);
        dbHelper.close();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.push_message_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.push_message_title);
            holder.content = (TextView) convertView.findViewById(R.id.push_message_content);
            holder.time = (TextView) convertView.findViewById(R.id.push_message_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // isRead is not bound, so read and unread rows look the same.
        PushMessageBean message = messages.get(position);
        holder.title.setText(message.getTitle());
        holder.content.setText(message.getContent());
        holder.time.setText(message.getSendTime());
        return convertView;
    }

    /**
     * Holds a row's three TextViews so they are looked up only when the row is first inflated.
     */
    private static class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
    }
}

/*
 * SQLite store for push messages in one table keyed by seq. insertRecord adds a message as unread
 * and ignores a seq that is already stored. getMessage reads all rows, newest first, into
 * PushMessageBean objects, and markRead flags every row as read. Each method takes an open
 * database from the caller, who opens and closes it; a version change drops the table with all
 * stored messages.
 */
package tv.raldalia.m.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tv.raldalia.m.bean.PushMessageBean;

/**
 * 推送消息本地持久化 (以seq为主键)
 */
public class PushMessageDatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "push_message";

    public PushMessageDatabaseHelper(Context context, String name,
                                     SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // seq is the primary key, and every column is TEXT, so isRead holds the strings "no" or
        // "yes".
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "seq TEXT PRIMARY KEY, "
                + "title TEXT, "
                + "content TEXT, "
                + "sendTime TEXT, "
                + "isRead TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //版本升级时重建表
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    //读取全部消息，最新插入的在前
    public List<PushMessageBean> getMessage(SQLiteDatabase db) {
        List<PushMessageBean> messages = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{"seq", "title", "content", "sendTime", "isRead"},
                null, null, null, null, "rowid DESC");
        try {
            while (cursor.moveToNext()) {
                PushMessageBean message = new PushMessageBean();
                // The column indexes follow the order of the projection array above.
                message.setSeq(cursor.getString(0));
                message.setTitle(cursor.getString(1));
                message.setContent(cursor.getString(2));
                message.setSendTime(cursor.getString(3));
                message.setIsRead(cursor.getString(4));
                messages.add(message);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if a getter throws.
            cursor.close();
        }
        return messages;
    }

    //保存一条新消息 (未读)
    public void insertRecord(SQLiteDatabase db, PushMessageBean message) {
        //没有seq的消息无法去重，不保存
        if (message == null || message.getSeq() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("seq", message.getSeq());
        values.put("title", message.getTitle());
        values.put("content", message.getContent());
        values.put("sendTime", message.getSendTime());
        values.put("isRead", "no");
        //同一seq已存在时保留原记录(及其已读状态)
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    //全部标记为已读
    public void markRead(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("isRead", "yes");
        // A null where clause updates every row in the table.
        db.update(TABLE_NAME, values, null, null);
    }
}

/*
 * Keeps search keywords in one SQLite table, and the caller opens the database and passes it to
 * each read or write. Each row gets an AUTOINCREMENT id, so ordering by id descending lists the
 * newest first. insertRecord deletes any equal keyword before inserting, inside one transaction,
 * so a repeated keyword moves to the front instead of appearing twice. Any version change drops
 * the table, which loses all history.
 */
package tv.raldalia.m.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史本地持久化
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "search_history";

    public SearchDatabaseHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id is the only ordering key, and getHistory relies on it rising with
        // each insert.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "keyword TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //版本升级时重建表
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    //读取搜索历史，最新的在前
    public List<String> getHistory(SQLiteDatabase db) {
        List<String> history = new ArrayList<>();
        // Example: inserting a, b, then a again leaves rows b (id 2) and a (id 3), which read back
        // as [a, b].
        Cursor cursor = db.query(TABLE_NAME, new String[]{"keyword"},
                null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                history.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return history;
    }

    //保存关键字，重复的关键字只保留最新一条
    public void insertRecord(SQLiteDatabase db, String keyword) {
        // A null keyword is ignored rather than stored as a NULL row.
        if (keyword == null) {
            return;
        }
        // Delete and insert share one transaction, so a failure between them cannot remove the old
        // row without adding the new one.
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, "keyword = ?", new String[]{keyword});
            ContentValues values = new ContentValues();
            values.put("keyword", keyword);
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //清空搜索历史
    public void cleanHistory(SQLiteDatabase db) {
        // A null where clause deletes every row, and AUTOINCREMENT does not reuse old ids
        // afterwards.
        db.delete(TABLE_NAME, null, null);
    }
}

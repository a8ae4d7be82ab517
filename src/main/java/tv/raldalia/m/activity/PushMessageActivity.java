/*
 * Lists the push messages stored on the device: onCreate sets the status bar color and lets the
 * toolbar's navigation button close the screen, then initPushData reads every record from the
 * message database and hands the list to PushMessageAdapter for the ListView.
 */
package tv.raldalia.m.activity;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.githang.statusbar.StatusBarCompat;

import java.util.List;

import tv.raldalia.m.R;
import tv.raldalia.m.adapter.PushMessageAdapter;
import tv.raldalia.m.bean.DatabaseValuse;
import tv.raldalia.m.bean.PushMessageBean;
import tv.raldalia.m.util.PushMessageDatabaseHelper;

public class PushMessageActivity extends Activity {
    private ListView listView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_message);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.status_bar_bg));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_message);
        // The navigation icon only finishes this screen, which returns to whatever opened it, such
        // as the message button in MainActivity's toolbar.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.list_push_message);
        initPushData();
    }

    private void initPushData() {
        //配置ListView的Adapter 适配数据
        PushMessageDatabaseHelper dbHelper = new PushMessageDatabaseHelper(
                PushMessageActivity.this, DatabaseValuse.PUSH_MESSAGE_DATABASE_NAME, null,
                DatabaseValuse.PUSH_MESSAGE_DATABASE_VERSION);
        SQLiteDatabase db_local = dbHelper.getReadableDatabase();
        // The list is read once at creation, so messages stored while this screen is open appear
        // only after it is reopened.
        List<PushMessageBean> messages = dbHelper.getMessage(db_local);
        PushMessageAdapter adapter_pushMessage = new PushMessageAdapter(PushMessageActivity.this, messages);
        listView.setAdapter(adapter_pushMessage);
    }
}

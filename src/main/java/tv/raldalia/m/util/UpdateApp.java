/*
 * Downloads an update package through the system DownloadManager into the public Downloads
 * directory, typed as an Android install package, with a notification that stays after it
 * completes. The caller builds it with an Activity and the package URL, then calls download. When
 * external storage is not mounted, it only shows a short toast and starts nothing.
 */
package tv.raldalia.m.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class UpdateApp {
    private DownloadManager downloadManager;
    private Activity context;
    private String downUrl;

    public UpdateApp(Activity context, String downUrl) {
        this.context = context;
        this.downUrl = downUrl;
    }

    public void download() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downUrl);
            // The saved file takes the URL's last path segment as its name, so a URL ending in
            // "/app/shop.apk?v=2" saves as "shop.apk"; the query is not part of it.
            String fileName = uri.getLastPathSegment();
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path.mkdir();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setTitle("示例商城");
            // The returned download id is discarded; the system service runs the transfer and
            // shows its own notification.
            downloadManager.enqueue(request);
        } else {
            Toast.makeText(context, "检测不到存储空间", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks for a fixed file name in public Downloads and deletes it. True means the file existed
     * when checked, not that the delete succeeded.
     */
    private boolean deleteExistFile() {
        File existFile = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "shopmall.apk");
        if (existFile.exists()) {
            existFile.delete();
            return true;
        } else {
            return false;
        }
    }
}

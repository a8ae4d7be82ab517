// Stand-in for the status bar helper library: sets the window's status bar color.
package com.githang.statusbar;

import android.app.Activity;
import android.os.Build;

public class StatusBarCompat {

    public static void setStatusBarColor(Activity activity, int statusColor) {
        // Below API 21 this stub does nothing, while the library also tints the status bar on API
        // 19.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(statusColor);
        }
    }
}

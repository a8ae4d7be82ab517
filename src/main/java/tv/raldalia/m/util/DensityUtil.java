/*
 * Converts pixels to dp by dividing by the display density; adding 0.5 before the int cast rounds
 * positive values, so 100 px at density 3 gives 33.83 and then 33.
 */
package tv.raldalia.m.util;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public class DensityUtil {

    //px转dp
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}

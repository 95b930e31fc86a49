/*
 * Device facts from the platform: a manufacturer and model name that ignores its context, and a
 * tablet test that counts large and extra-large screens.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class ActivityHelper {

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

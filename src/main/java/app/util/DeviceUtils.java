/*
 * Stateless helpers; each mode method replaces the decor view's whole system-UI flag set.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

/**
 * System-UI modes and screen width through the framework, the network check through ConnectivityManager.
 */
public class DeviceUtils {
    /** Normal (portrait) mode: system bars shown. */
    public static void setNormalMode(Activity activity) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag that setFullscreenMode set.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Fullscreen immersive (landscape video) mode: system bars hidden. */
    public static void setFullscreenMode(Activity activity) {
        // The LAYOUT flags lay content out as if the bars were gone, so it doesn't shift when they
        // appear; sticky immersive lets a swipe show the bars briefly without leaving this mode.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether a network is connected. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the result is null, and that counts as not connected.
        return info != null && info.isConnected();
    }
}

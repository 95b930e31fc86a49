// Stand-in for the support library's static helpers (a.a.d.a.c0): system-UI modes and screen
// width through the framework, the network check through ConnectivityManager.
package a.a.d.a;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class c0 {
    /** Normal (portrait) mode: system bars shown. */
    public static void a(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Fullscreen immersive (landscape video) mode: system bars hidden. */
    public static void b(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Screen width in pixels. */
    public static int c(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether a network is connected. */
    public static boolean d(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

// Stand-in for the support library's merged static helpers (obfuscated a.a.d.a.c0): system-UI modes and screen
// width through the framework, the network check through ConnectivityManager, cache directories and executors
// handed on to universal-image-loader (StorageUtils, DefaultConfigurationFactory).
package a.a.d.a;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import c.d.a.b.k.g;

import java.io.File;
import java.util.concurrent.Executor;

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

    /** Image cache directory. */
    public static File a(Context context) {
        return StorageUtils.getCacheDirectory(context);
    }

    public static File a(Context context, boolean preferExternal) {
        return StorageUtils.getCacheDirectory(context, preferExternal);
    }

    /** Image loader task executor. */
    public static Executor a(int poolSize, int priority, g order) {
        return DefaultConfigurationFactory.createExecutor(poolSize, priority, QueueProcessingType.valueOf(order.name()));
    }
}

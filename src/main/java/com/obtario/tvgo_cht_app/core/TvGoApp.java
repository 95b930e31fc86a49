package com.obtario.tvgo_cht_app.core;

import a.a.d.a.c0;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import c.d.a.a.a.c.a_2;
import c.d.a.a.a.c.b_2;
import c.d.a.b.e_2;
import c.d.a.b.k.g;
import c.d.a.c.c_2;
import c.d.a.c.d_2;

import app.config.SilentLogAdapter;
import app.push.PushClient;
import com.facebook.FacebookSdk;
import com.obtario.tvgo_cht_app.R;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.io.IOException;

/**
 * Sets up the image cache, push client, notification channel and logging once per process.
 */
public class TvGoApp extends Application implements PushClient.PushCallback {
    public static boolean initialized;
    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        /**
         * Image loader configuration
         */
        e_2.b_2 builder = new e_2.b_2(getApplicationContext());
        // This check only logs; the setting below still applies.
        if (builder.g_3 != null || builder.h != null) {
            c_2.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.l = Thread.NORM_PRIORITY - 2;
        builder.m = true;
        c.d.a.a.a.c.c_2 nameGenerator = new c.d.a.a.a.c.c_2();
        if (builder.s != null) {
            c_2.c("diskCache() and diskCacheFileNameGenerator() calls overlap each other");
        }
        builder.t = nameGenerator;
        if (builder.s != null) {
            c_2.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
        }
        builder.p = 50 * 1024 * 1024; // 50 MB
        g order = g.LIFO;
        if (builder.g_3 != null || builder.h != null) {
            c_2.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.n = order;
        builder.x = true;

        // Fill the fields that were not configured with default values
        if (builder.g_3 == null) {
            // When unset, both executors are built from the same k, l and n values set above. i
            // and j record that a caller supplied them instead.
            builder.g_3 = c0.a(builder.k, builder.l, builder.n);
        } else {
            builder.i = true;
        }
        if (builder.h == null) {
            builder.h = c0.a(builder.k, builder.l, builder.n);
        } else {
            builder.j = true;
        }
        if (builder.s == null) {
            if (builder.t == null) {
                builder.t = new b_2();
            }
            Context context = builder.a;
            a_2 fileNameGenerator = builder.t;
            long maxCacheSize = builder.p;
            int maxFileCount = builder.q;
            File reserveCacheDir = c0.a(context, false);
            File individualReserveDir = new File(reserveCacheDir, "uil-images");
            // If the "uil-images" subdirectory cannot be created, the reserve cache uses the
            // parent directory itself.
            if (individualReserveDir.exists() || individualReserveDir.mkdir()) {
                reserveCacheDir = individualReserveDir;
            }
            c.d.a.a.a.a_2 diskCache;
            createCache: {
                // The size-limited cache is used whenever a size or count limit is set; here p is
                // 50 MB. If that constructor throws IOException, control falls through to the
                // unlimited cache in the same directory. The break skips that fallback.
                if (maxCacheSize > 0L || maxFileCount > 0) {
                    File cacheDir = c0.a(context);
                    File individualCacheDir = new File(cacheDir, "uil-images");
                    File lruCacheDir = !individualCacheDir.exists() && !individualCacheDir.mkdir() ? cacheDir : individualCacheDir;
                    try {
                        diskCache = new c.d.a.a.a.b.c.b_2(lruCacheDir, reserveCacheDir, fileNameGenerator, maxCacheSize, maxFileCount);
                        break createCache;
                    } catch (IOException e) {
                        c_2.a(e);
                    }
                }
                File cacheDir = c0.a(context);
                diskCache = new c.d.a.a.a.b.b_2(cacheDir, reserveCacheDir, fileNameGenerator);
            }
            builder.s = diskCache;
        }
        if (builder.r == null) {
            Context context = builder.a;
            int memoryCacheSize = builder.o;
            // Zero means derive the size: one eighth of the heap class, which is the large class
            // when the manifest large heap flag is set. For example, a 192 MB class gives 192 *
            // 1048576 / 8 = 25,165,824 bytes.
            if (memoryCacheSize == 0) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
                int memoryClass = activityManager.getMemoryClass();
                int sdkInt = Build.VERSION.SDK_INT;
                // 0x100000 is the large heap flag of the application
                memoryCacheSize = (((context.getApplicationInfo().flags & 0x100000) != 0 ? 1 : 0) != 0
                        ? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
            }
            builder.r = new c.d.a.a.b.b.b_2(memoryCacheSize);
        }
        // m is set true earlier, so the memory cache built above is always wrapped.
        if (builder.m) {
            builder.r = new c.d.a.a.b.b.a_2(builder.r, new d_2());
        }
        if (builder.u == null) {
            Context context = builder.a;
            builder.u = new c.d.a.b.n.a_2(context);
        }
        if (builder.v == null) {
            boolean writeLogs = builder.x;
            builder.v = new c.d.a.b.l.a_2(writeLogs);
        }
        if (builder.w == null) {
            builder.w = new c.d.a.b.c_2.b_2().a();
        }

        // All null fields have been filled above, so the config is complete before the image
        // loader is initialised with it.
        e_2 config = new e_2(builder, null);
        //Initialize ImageLoader with configuration.
        c.d.a.b.d_2.a().a(config);

        FacebookSdk.sdkInitialize(getApplicationContext());

        /**
         * Push configuration
         */
        PushClient.init(getResources().getString(R.string.push), this);
        PushClient.getInstance().setDebugEnabled(Boolean.valueOf(false));
        PushClient.getInstance().setCallback(this);

        // Channels exist only on API 26+. Creating one with an existing id does not reset the
        // importance the user chose, so this is repeated on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.push_channel_id);
            String channelName = getString(R.string.push_channel_name);
            String channelDescription = getString(R.string.push_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            // Register the channel with the system.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        /**
         * Logger configuration
         */
        PrettyFormatStrategy.Builder formatBuilder = PrettyFormatStrategy.newBuilder();
        formatBuilder.showThreadInfo(true);
        formatBuilder.methodCount(3);
        formatBuilder.methodOffset(5);
        formatBuilder.tag("com.example.player");
        PrettyFormatStrategy formatStrategy = formatBuilder.build();
        SilentLogAdapter logAdapter = new SilentLogAdapter(this, formatStrategy);
        Logger.addLogAdapter(logAdapter);
    }

    // Reports the push message id carried by the bundle, if any
    public static void reportPushOpened(Bundle bundle) {
        // Nothing is sent before the client is initialised, or when the bundle has no message id.
        if (PushClient.getInstance() != null && bundle != null && bundle.containsKey("pushMsgId")) {
            PushClient.getInstance().send(bundle.getString("pushMsgId"));
        }
    }

    /**
     * Implementation of PushCallback interface
     */

    @Override
    public void onMessage(Bundle data) {
        reportPushOpened(data);

    }

    @Override
    public void onError(String errorMessage) {

    }
}

/*
 * Sets up app-wide services once per process: the image loader, the Facebook SDK, the push client,
 * the notification channel used by GCMIntentService and the Logger adapter. The app also acts as
 * PushClient's callback, so push bundles come back to onMessage and are reported through
 * reportPushOpened. appContext is stored first so that static code can reach a context.
 */
package com.obtario.tvgo_cht_app.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.config.SilentLogAdapter;
import app.push.PushClient;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obtario.tvgo_cht_app.R;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class TvGoApp extends Application implements PushClient.PushCallback {
    public static boolean illegalRegion;
    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        /**
         * Image loader configuration
         */
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        // NORM_PRIORITY - 2 is 3, below the normal priority of 5, so image threads yield to busier
        // ones.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // Only one decoded size per image is kept in the memory cache.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(50 * 1024 * 1024); // 50 MB
        // LIFO loads the most recently requested image first, such as rows just scrolled into
        // view.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.writeDebugLogs();
        ImageLoaderConfiguration config = builder.build();
        //Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        FacebookSdk.sdkInitialize(getApplicationContext());

        /**
         * Push configuration
         */
        PushClient.init(getResources().getString(R.string.push), this);
        PushClient.getInstance().setDebugEnabled(false);
        // Registering this as the callback routes message bundles to onMessage below.
        PushClient.getInstance().setCallback(this);

        // Channels exist only from Android 8.0; on older versions NotificationCompat ignores the
        // channel id that GCMIntentService passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // GCMIntentService reads this same resource, so both use one channel id.
            String channelId  = getString(R.string.push_channel_id);
            String channelName = getString(R.string.push_channel_name);
            String channelDescription = getString(R.string.push_channel_description);
            // Default importance lets the notification make its sound without appearing as a
            // heads-up banner.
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
        // Each log shows thread info and three stack frames, after skipping the first five.
        formatBuilder.methodCount(3);
        formatBuilder.methodOffset(5);
        formatBuilder.tag("com.example.player");
        PrettyFormatStrategy formatStrategy = formatBuilder.build();
        SilentLogAdapter logAdapter = new SilentLogAdapter(this, formatStrategy);
        // Logger calls elsewhere, such as those in GCMIntentService, go through this adapter once
        // it is added.
        Logger.addLogAdapter(logAdapter);
    }

    // Reports the push message id carried by the bundle, if any
    public static void reportPushOpened(Bundle bundle) {
        // Bundles that GCMIntentService hands to the callback reach here only with a non-empty
        // pushMsgId.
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

    /**
     * Push errors delivered to this callback are ignored.
     */
    @Override
    public void onError(String errorMessage) {

    }
}

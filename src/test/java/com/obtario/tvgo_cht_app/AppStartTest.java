/*
 * Runs the application's onCreate and checks what it sets up: an initialised image loader with
 * disk and memory caches, the push notification channel, exactly one new Logger adapter, and a
 * start of RegistrationIntentService.
 */
package com.obtario.tvgo_cht_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtario.tvgo_cht_app.core.TvGoApp;
import com.orhanobut.logger.Logger;
import app.push.PushClient;
import com.obtario.wgpushsdk.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSetsUpImagesPushChannelAndLogger() {
        TvGoApp app = (TvGoApp) RuntimeEnvironment.getApplication();
        // The push client is static and outlives one test's application: start the app as a new process would.
        PushClient.instance = null;
        // Counted before onCreate because Logger's printer is shared and keeps adapters added
        // earlier, so only growth by exactly one is checked.
        int adapters = Logger.printer.logAdapters.size();
        app.onCreate();

        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(ImageLoader.getInstance().getDiskCache());
        assertNotNull(ImageLoader.getInstance().getMemoryCache());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.push_channel_id)));
        assertEquals(adapters + 1, Logger.printer.logAdapters.size());
        // getNextStartedService removes and returns the oldest service start recorded on the
        // shadow application.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
    }
}

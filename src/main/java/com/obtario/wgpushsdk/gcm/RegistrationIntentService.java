/*
 * Runs on the main thread each time it is started. It fetches the instance token, then records
 * either the token or the failure text in PushClient's preferences. It fires the upload event only
 * when PushClient.member is already set.
 */
package com.obtario.wgpushsdk.gcm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import app.push.PushClient;
import com.obtario.tvgo_cht_app.R;

/**
 * Started by PushClient on "event_register". Stores the registration token under
 * "registration_id" (or the reason under "registration_error"), then runs the upload if the user
 * info has already been given to PushClient, and stops.
 */
public class RegistrationIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from API 26, so it must go to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service begun with startForegroundService must call startForeground
            // soon after, or the system stops the app; the notification's channel must already
            // exist by then.
            Notification notification = new Notification.Builder(this, getString(R.string.push_channel_id))
                    .setSmallIcon(R.drawable.icon_push_metal_design_72x72)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            startForeground(1, notification);
        }

        String token = null;
        // Default text for a null or empty token; an exception replaces it with its own
        // description.
        String error = "registration error: no token.";
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            error = "registration error: " + e;
        }
        if (TextUtils.isEmpty(token)) {
            PushClient.getPreferences(this).edit().putString("registration_error", error).apply();
        } else {
            PushClient.getPreferences(this).edit().putString("registration_id", token).apply();
        }

        // uploadUserInfo already ran (before the token was here): upload now, or report the error.
        if (PushClient.member != null) {
            PushClient.handleEvent("event_upload");
        }

        // stopSelf with startId stops only if no newer start has arrived since, and
        // START_NOT_STICKY keeps the system from restarting the service after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

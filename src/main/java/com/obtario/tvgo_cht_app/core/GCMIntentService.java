/*
 * Turns each incoming Firebase data message into a notification. The four data fields pushMsgId,
 * action, message and push_icon are copied into a Bundle. When pushMsgId is non-empty, the bundle
 * goes to PushClient's static callback and the id is passed to PushClient.sendInBackground. The
 * same bundle rides in the tap intent for LauncherActivity. The notification is posted on the
 * channel whose id TvGoApp registers on Android 8.0 and later.
 */
package com.obtario.tvgo_cht_app.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import app.push.PushClient;
import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.LauncherActivity;

import java.util.Map;
import java.util.Random;

public class GCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.t("GCMIntentService");
        Logger.d("get firebase messaging");
        Logger.t("GCMIntentService");
        Logger.d(remoteMessage.getData().toString());

        // Any missing key yields null here, and that null is stored in the bundle as it is.
        Map<String, String> data = remoteMessage.getData();
        String pushMsgId = data.get("pushMsgId");
        String action = data.get("action");
        String message = data.get("message");
        String icon = data.get("push_icon");

        Bundle extras = new Bundle();
        extras.putString("pushMsgId", pushMsgId);
        extras.putString("action", action);
        extras.putString("message", message);
        extras.putString("push_icon", icon);
        Logger.t("GCMIntentService");
        Logger.d(extras.toString());
        // A message without a pushMsgId skips the callback and the send below but still produces a
        // notification.
        if (!TextUtils.isEmpty(pushMsgId)) {
            PushClient.PushCallback callback = PushClient.callback;
            if (callback != null) callback.onMessage(extras);
        }
        Logger.t("GCMIntentService");
        Logger.d("onHandleIntent");
        // Read from the same resource TvGoApp uses to create the channel, so both sides agree on
        // the id.
        String channelId = getString(R.string.push_channel_id);
        if (!TextUtils.isEmpty(pushMsgId)) {
            PushClient.sendInBackground(pushMsgId);
        }

        Intent intent = new Intent(this, LauncherActivity.class);
        intent.putExtras(extras);
        // If LauncherActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // nextInt(8999) returns 0 to 8998, so ids run from 1000 to 9998. The id serves as both the
        // notification id and the PendingIntent request code, so separate pushes keep their own
        // extras under FLAG_UPDATE_CURRENT. An id drawn twice replaces the earlier notification.
        int id = 1000 + new Random().nextInt(8999);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.icon_push_metal_design_72x72);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        // The message appears as the collapsed text and, through BigTextStyle, in full when
        // expanded.
        builder.setContentText(message);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setSound(soundUri);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(message);
        builder.setGroup("com.example.player");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());

    }
}

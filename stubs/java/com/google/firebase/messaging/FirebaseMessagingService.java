// Stand-in for Firebase's FirebaseMessagingService: an android.app.Service whose onMessageReceived the app overrides;
// the real delivery cannot be had, so a test calls it with a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

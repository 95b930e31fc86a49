// Stand-in for Firebase's FirebaseMessagingService: an android.app.Service to which a message is delivered through
// onMessageReceived (by a test or a push stand-in; the real service cannot be had), handed on to a(...).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import c.c.b.f.a_2;

public class FirebaseMessagingService extends Service {
    /** onMessageReceived(message), overridden by the app. */
    public void a(a_2 message) {
    }

    /** Delivers a message. */
    public void onMessageReceived(a_2 message) {
        a(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

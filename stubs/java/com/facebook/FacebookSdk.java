// Stand-in for the Facebook SDK's FacebookSdk: sdkInitialize keeps the application context; the share (ShareDialog)
// needs nothing more.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}

// Stand-in for the logger's LogcatLogStrategy: writes to android.util.Log.
package com.orhanobut.logger;

import android.util.Log;

public class LogcatLogStrategy {
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}

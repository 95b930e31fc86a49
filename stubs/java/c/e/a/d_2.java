// Stand-in for the logger's LogcatLogStrategy (obfuscated c.e.a.d_2): writes to android.util.Log.
package c.e.a;

import android.util.Log;

public class d_2 {
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}

// Stand-in for the Facebook SDK's FacebookSdk (obfuscated c.b.l): sdkInitialize keeps the application context; the
// share (c.b.l0.d.a_2) needs nothing more.
package c.b;

import android.content.Context;

public class l {
    public static Context context;

    /** sdkInitialize(context). */
    public static void c(Context context) {
        l.context = context.getApplicationContext();
    }
}

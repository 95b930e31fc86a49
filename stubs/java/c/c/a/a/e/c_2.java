// Stand-in for Play services' GoogleApiAvailability (obfuscated c.c.a.a.e.c_2): the services are taken as present.
package c.c.a.a.e;

import android.content.Context;

public class c_2 {
    /** getInstance(). */
    public static final c_2 b = new c_2();

    /** isGooglePlayServicesAvailable(context): 0 = SUCCESS. */
    public int a(Context context) {
        return 0;
    }
}

// Stand-in for Play services' GoogleApiAvailability (obfuscated c.c.a.a.e.c_2): the services are taken as present
// unless a test sets another result.
package c.c.a.a.e;

import android.content.Context;

public class c_2 {
    /** getInstance(). */
    public static final c_2 b = new c_2();

    /** The result reported: 0 = SUCCESS; a test may set another ConnectionResult code. */
    public int result;

    /** isGooglePlayServicesAvailable(context). */
    public int a(Context context) {
        return result;
    }
}

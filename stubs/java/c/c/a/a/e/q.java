// Stand-in for Play services' GooglePlayServicesUtil (obfuscated c.c.a.a.e.q): which availability results the user
// can resolve.
package c.c.a.a.e;

public class q {
    /** isUserRecoverableError(code): SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID. */
    public static boolean b(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}

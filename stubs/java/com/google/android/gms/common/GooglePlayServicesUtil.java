// Stand-in for Play services' GooglePlayServicesUtil: which availability results the user can resolve.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    /** SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}

// Stand-in for Play services' GoogleApiAvailability: the services are taken as present unless a test sets another
// result.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    /** The result reported: 0 = SUCCESS; a test may set another ConnectionResult code. */
    public int result;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context, unlike Play services, which checks the services installed on the
        // device.
        return result;
    }
}

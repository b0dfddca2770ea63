// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: a plain
// replacement holding the two status codes LoginActivity compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}

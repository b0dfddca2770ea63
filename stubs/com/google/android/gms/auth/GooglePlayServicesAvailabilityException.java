// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException:
// a plain replacement for the failure that LoginActivity answers with an error dialog.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
            Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}

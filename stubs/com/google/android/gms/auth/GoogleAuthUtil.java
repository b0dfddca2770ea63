// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: a plain
// replacement. The token for an account is "google:" + the account name, whatever the scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "google:" + accountName;
    }
}

// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException: a plain
// replacement for the sign-in failure that LoginActivity catches.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

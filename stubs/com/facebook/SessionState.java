// Stand-in for the Facebook SDK 3.x class com.facebook.SessionState: a plain replacement written
// from LoginActivity's calls, so the sign-in code runs without Facebook.
package com.facebook;

/**
 * The states a stand-in {@link Session} passes through.
 */
public enum SessionState {
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}

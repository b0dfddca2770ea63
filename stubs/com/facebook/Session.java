// Stand-in for the Facebook SDK 3.x class com.facebook.Session: a plain replacement written from
// LoginActivity's calls, so the sign-in code runs without Facebook. The account comes from the
// Java system property "facebook.account" (an e-mail address); the access token is
// "facebook:" + that account. Without the property, opening fails as if the user had cancelled.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    /** The system property that holds the Facebook account the stand-in signs in with. */
    private static final String ACCOUNT_PROPERTY = "facebook.account";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    static synchronized Session getOrCreateActiveSession() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Opens the session with the account of the "facebook.account" property, or fails as a
     * cancelled login when it is not set.
     */
    public void openForRead() {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account != null && !account.isEmpty()) {
            accessToken = "facebook:" + account;
            setState(SessionState.OPENED, null);
        } else {
            accessToken = null;
            setState(SessionState.CLOSED_LOGIN_FAILED,
                    new Exception("Log in attempt cancelled: no " + ACCOUNT_PROPERTY + " set"));
        }
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, exception);
        }
    }
}

// Stand-in for the Facebook SDK 3.x class com.facebook.UiLifecycleHelper: a plain replacement
// written from LoginActivity's calls. It makes sure a session exists and registers the activity's
// callback with it while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.getOrCreateActiveSession();
    }

    public void onResume() {
        Session.getOrCreateActiveSession().addCallback(callback);
    }

    public void onPause() {
        Session.getOrCreateActiveSession().removeCallback(callback);
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** No Facebook activity answers here, so there is no result to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

/*
 * Same lifecycle reporting as the ActionBarActivity variant, but for FragmentActivity: the context
 * goes to EasyTracker in onCreate, start and stop drive the active count and stop events, and
 * retaining the non-configuration instance clears the session flag.
 */
package com.fenvator.app.sharyshop.utils.tracking;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * A drop-in replacement for {@link FragmentActivity} that tracks
 * activity start and stop events.
 */
public class TrackedFragmentActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each tracker call sits in a try block, so a tracking failure is logged as a warning and the
    // activity keeps running normally.
    try {
      EasyTracker.getTracker().setContext(this);
    } catch (Exception e) {
      Log.w(EasyTracker.LOG_TAG, "Could not set context", e);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    try {
      EasyTracker.getTracker().trackActivityStart(this);
    } catch (Exception e) {
      Log.w(EasyTracker.LOG_TAG, "Could not track activity start", e);
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    Object o = super.onRetainCustomNonConfigurationInstance();
    try {
      EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
    } catch (Exception e) {
      Log.w(EasyTracker.LOG_TAG, "Could not track onRetainNonConfigurationInstance()", e);
    }
    return o;
  }

  @Override
  protected void onStop() {
    super.onStop();
    try {
      EasyTracker.getTracker().trackActivityStop(this);
    } catch (Exception e) {
      Log.w(EasyTracker.LOG_TAG, "Could not track activity stop", e);
    }
  }
}

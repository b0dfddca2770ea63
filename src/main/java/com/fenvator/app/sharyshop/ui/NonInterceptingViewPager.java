/*
 * Wraps the support ViewPager so that paging by touch can be switched off. Both touch hooks pass
 * the event to the pager only when DISABLE_SWIPING is false, the device runs Ice Cream Sandwich or
 * later, and mTouchAllowed is true; otherwise they report the event as unhandled.
 */
package com.fenvator.app.sharyshop.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A non-intercepting {@link ViewPager} that can disable swipe views. */
public class NonInterceptingViewPager extends ViewPager {
  /**
   * Shared by every instance: while it is true, both overrides return false whatever mTouchAllowed
   * holds.
   */
  private static boolean DISABLE_SWIPING = true;
  private boolean mTouchAllowed = true;

  public NonInterceptingViewPager(final Context context) {
    super(context);
  }

  public NonInterceptingViewPager(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean isTouchAllowed() {
    return mTouchAllowed;
  }

  public void setTouchAllowed(boolean touchAllowed) {
    this.mTouchAllowed = touchAllowed;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Returning false here leaves the gesture to the child pages, so taps inside a page still
    // reach it while paging is off.
    return !DISABLE_SWIPING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mTouchAllowed
        ? super.onInterceptTouchEvent(event)
        : false;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return !DISABLE_SWIPING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mTouchAllowed
        ? super.onTouchEvent(event)
        : false;
  }
}

package com.example.android.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.EnumSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Lets the rows of a ListView be swiped sideways. Set it with ListView.setOnTouchListener, and
 * its makeScrollListener with ListView.setOnScrollListener so that no swipe starts while the list
 * scrolls. A row let go more than a third of the list's width away, in an allowed direction,
 * slides out; once every row sliding out has gone, their positions are reported to the
 * OnDismissCallback, highest first. A row let go in another direction, or nearer, springs back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public enum SwipeDirection {
        LEFT, RIGHT
    }

    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final OnDismissCallback mCallback;
    private final int mSlop;
    private final long mAnimationTime;
    private EnumSet<SwipeDirection> mAllowedSwipeDirections = EnumSet.allOf(SwipeDirection.class);
    private boolean mEnabled = true;
    private boolean mScrolling;

    // The touched row of the gesture in progress
    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    // Rows sliding out, by position
    private final SortedMap<Integer, View> mPendingDismisses = new TreeMap<Integer, View>();
    private int mDismissAnimationCount;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        mListView = listView;
        mCallback = callback;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setAllowedSwipeDirections(EnumSet<SwipeDirection> directions) {
        mAllowedSwipeDirections = EnumSet.copyOf(directions);
    }

    /**
     * Allows no direction, so no row can be swiped.
     */
    public void setAllowedSwipeDirections() {
        mAllowedSwipeDirections = EnumSet.noneOf(SwipeDirection.class);
    }

    public boolean isSwiping() {
        return mSwiping;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownView = null;
                mSwiping = false;
                final int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION) {
                    mDownPosition = position;
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownX = event.getX();
                    mDownY = event.getY();
                }
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) {
                    return false;
                }
                final float dx = event.getX() - mDownX;
                if (!mSwiping) {
                    // A swipe starts with a sideways move, unless swiping is off or the list
                    // scrolls.
                    if (!mEnabled || mScrolling || mAllowedSwipeDirections.isEmpty()
                            || Math.abs(dx) <= mSlop
                            || Math.abs(event.getY() - mDownY) > Math.abs(dx) / 2) {
                        return false;
                    }
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list forgets the press, so it neither clicks nor long-clicks the row.
                    final MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                mDownView.setTranslationX(dx);
                mDownView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / mListView.getWidth()));
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mSwiping) {
                    mDownView = null;
                    return false;
                }
                final float dx = event.getX() - mDownX;
                final SwipeDirection direction = dx > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && mAllowedSwipeDirections.contains(direction)
                        && Math.abs(dx) > mListView.getWidth() / 3) {
                    dismiss(mDownView, mDownPosition, dx > 0);
                } else {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
                            .setListener(null);
                }
                mDownView = null;
                mSwiping = false;
                return true;
            }
        }
        return false;
    }

    private void dismiss(View view, int position, boolean toRight) {
        mPendingDismisses.put(position, view);
        mDismissAnimationCount++;
        final int width = mListView.getWidth();
        view.animate().translationX(toRight ? width : -width).alpha(0).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (--mDismissAnimationCount == 0) {
                            reportDismisses();
                        }
                    }
                });
    }

    /**
     * Stops the row at this position from sliding out and puts it back. It is not reported.
     */
    public void cancelDismissForPosition(int position) {
        final View view = mPendingDismisses.remove(position);
        if (view != null) {
            // Ends the row's animation, which reports the other rows if they have gone already.
            view.animate().cancel();
            view.setTranslationX(0);
            view.setAlpha(1);
        }
    }

    private void reportDismisses() {
        final int[] positions = new int[mPendingDismisses.size()];
        int i = positions.length;
        for (Map.Entry<Integer, View> entry : mPendingDismisses.entrySet()) {
            positions[--i] = entry.getKey();
            // The row's view shows another item once the list has changed.
            entry.getValue().setTranslationX(0);
            entry.getValue().setAlpha(1);
        }
        mPendingDismisses.clear();
        if (positions.length > 0) {
            mCallback.onDismiss(mListView, positions);
        }
    }
}

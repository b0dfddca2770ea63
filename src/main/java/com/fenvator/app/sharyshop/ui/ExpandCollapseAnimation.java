package com.fenvator.app.sharyshop.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height. EXPAND makes the view visible and grows it to the height it measures;
 * COLLAPSE shrinks it to 0 and leaves it GONE. At the end the view gets back its own layout
 * height.
 */
public class ExpandCollapseAnimation extends Animation {

    public enum Type {
        EXPAND, COLLAPSE
    }

    private final View mView;
    private final Type mType;
    private final int mLayoutHeight;
    private final int mFromHeight;
    private final int mToHeight;

    public ExpandCollapseAnimation(View view, int durationMillis, Type type) {
        mView = view;
        mType = type;
        setDuration(durationMillis);
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view still in an earlier expand or collapse has its height set by that animation.
        final Animation running = view.getAnimation();
        mLayoutHeight = running instanceof ExpandCollapseAnimation
                ? ((ExpandCollapseAnimation) running).mLayoutHeight : lp.height;
        mFromHeight = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        if (type == Type.EXPAND) {
            final View parent = (View) view.getParent();
            view.measure(View.MeasureSpec.makeMeasureSpec(
                            parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mToHeight = view.getMeasuredHeight();
            lp.height = mFromHeight;
            view.setVisibility(View.VISIBLE);
        } else {
            mToHeight = 0;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (interpolatedTime < 1f) {
            lp.height = mFromHeight + (int) ((mToHeight - mFromHeight) * interpolatedTime);
        } else {
            lp.height = mLayoutHeight;
            if (mType == Type.COLLAPSE) {
                mView.setVisibility(View.GONE);
            }
        }
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

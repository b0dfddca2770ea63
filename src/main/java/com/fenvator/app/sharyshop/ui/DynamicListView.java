package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging. A long press lifts the row, which then follows
 * the finger. Each time the middle of the lifted row moves into a neighbouring row, the
 * OnSwapListener is told to swap the two adapter positions; the listener swaps its own data, so
 * the dragged item always sits at the position being dragged. Lifting the finger ends the drag.
 * Only rows of the same view type swap.
 */
public class DynamicListView extends ListView {

    public interface OnSwapListener {
        void onSwap(int position1, int position2);
    }

    public interface OnDragEndedListener {
        void onDragFinished();
    }

    private OnSwapListener mOnSwapListener;
    private OnDragEndedListener mOnDragEndedListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private boolean mDrawCellBorder = true;
    private final Paint mBorderPaint = new Paint();

    /** Adapter position of the dragged row, or INVALID_POSITION while nothing is dragged. */
    private int mDragPosition = INVALID_POSITION;
    private int mTouchY;
    /** The lifted row's top minus the finger's y, and its height, both taken when it is lifted. */
    private int mHoverOffset;
    private int mHoverHeight;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.DKGRAY);
        // The caller's long click listener runs first; unless it consumes the long press, the
        // pressed row is lifted.
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemLongClickListener != null
                        && mOnItemLongClickListener.onItemLongClick(parent, view, position, id)) {
                    return true;
                }
                mDragPosition = position;
                mHoverOffset = view.getTop() - mTouchY;
                mHoverHeight = view.getHeight();
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnSwapListener(OnSwapListener listener) {
        mOnSwapListener = listener;
    }

    public void setOnDragEndedListener(OnDragEndedListener listener) {
        mOnDragEndedListener = listener;
    }

    public void setDrawCellBorder(boolean drawCellBorder) {
        mDrawCellBorder = drawCellBorder;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchY = (int) event.getY();
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveHoverCell();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                // Lets the list end its own touch handling; after a long press it clicks nothing.
                super.onTouchEvent(event);
                invalidate();
                if (mOnDragEndedListener != null) {
                    mOnDragEndedListener.onDragFinished();
                }
                break;
        }
        return true;
    }

    private void moveHoverCell() {
        final int top = mTouchY + mHoverOffset;
        final int target = pointToPosition(getWidth() / 2, top + mHoverHeight / 2);
        final ListAdapter adapter = getAdapter();
        while (target != INVALID_POSITION && target != mDragPosition) {
            final int next = mDragPosition + (target > mDragPosition ? 1 : -1);
            if (adapter.getItemViewType(next) != adapter.getItemViewType(mDragPosition)) {
                break;
            }
            if (mOnSwapListener != null) {
                mOnSwapListener.onSwap(mDragPosition, next);
            }
            mDragPosition = next;
        }
        // A row lifted past the top or bottom edge scrolls the list by the overhang.
        final int overhang = top < 0 ? top : Math.max(0, top + mHoverHeight - getHeight());
        if (overhang != 0) {
            smoothScrollBy(overhang, 100);
        }
        invalidate();
    }

    private View getDraggedChild() {
        return mDragPosition == INVALID_POSITION
                ? null : getChildAt(mDragPosition - getFirstVisiblePosition());
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row's slot stays empty; dispatchDraw draws the row under the finger.
        return child != getDraggedChild() && super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final View dragged = getDraggedChild();
        if (dragged != null) {
            final int top = mTouchY + mHoverOffset;
            canvas.save();
            canvas.translate(0, top - dragged.getTop());
            super.drawChild(canvas, dragged, getDrawingTime());
            canvas.restore();
            if (mDrawCellBorder) {
                canvas.drawRect(dragged.getLeft(), top, dragged.getRight(),
                        top + dragged.getHeight(), mBorderPaint);
            }
        }
    }
}

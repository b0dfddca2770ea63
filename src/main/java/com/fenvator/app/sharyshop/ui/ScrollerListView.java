/*
 * Scrollable list that builds one view per adapter row inside a vertical LinearLayout, the scroll
 * view's only child. Any data change rebuilds every row, asking getView with no view to reuse. The
 * adapter is observed only while the view is attached: attaching rebuilds and registers, detaching
 * unregisters.
 */
package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class ScrollerListView extends ScrollView {

  private LinearLayout layout;
  private ListAdapter adapter;

  /**
   * A change notice rebuilds all rows; an invalidation notice does nothing beyond the base class.
   */
  private final DataSetObserver observer = new DataSetObserver() {
    @Override public void onChanged() {
      super.onChanged();
      updateData();
    }

    @Override public void onInvalidated() {
      super.onInvalidated();
    }
  };

  public ScrollerListView(Context context) {
    super(context);
    init();
  }

  public ScrollerListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ScrollerListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    addView(layout);
  }

  public ListAdapter getAdapter() {
    return adapter;
  }

  /**
   * Rows are rebuilt at once, even while detached; a null adapter leaves the list empty.
   */
  public void setAdapter(ListAdapter adapter) {
    // An adapter is observed only while the view is attached, so the old one lets go of the view.
    if (this.adapter != null && ViewCompat.isAttachedToWindow(this)) {
      this.adapter.unregisterDataSetObserver(observer);
    }
    this.adapter = adapter;
    updateData();
    if (adapter != null && ViewCompat.isAttachedToWindow(this)) {
      adapter.registerDataSetObserver(observer);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (adapter != null) {
      // Changes made while the view was detached were not observed, so the rows are built anew.
      updateData();
      adapter.registerDataSetObserver(observer);
    }
  }

  @Override protected void onDetachedFromWindow() {
    if (adapter != null) {
      adapter.unregisterDataSetObserver(observer);
    }
    super.onDetachedFromWindow();
  }

  /**
   * Removing all rows first means an empty or null adapter leaves nothing on screen.
   */
  private void updateData() {
    layout.removeAllViews();
    if (adapter == null) {
      return;
    }
    for (int i = 0; i < adapter.getCount(); ++i) {
      // Passing null as the view to reuse makes the adapter create a fresh view for every row on
      // each rebuild.
      View child = adapter.getView(i, null, layout);
      layout.addView(child);
    }
  }
}

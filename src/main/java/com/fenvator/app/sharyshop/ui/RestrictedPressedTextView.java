/*
 * Text view that ignores being set pressed while its parent view is already pressed, so a pressed
 * parent row does not also show this text as pressed. Clearing the pressed state always passes
 * through.
 */
package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** Text view which disallows the pressed state if in a pressed view. */
public class RestrictedPressedTextView extends TextView {
  public RestrictedPressedTextView(final Context context) {
    super(context);
  }

  public RestrictedPressedTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public RestrictedPressedTextView(
      final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setPressed(final boolean pressed) {
    if (!pressed || !(getParent() instanceof View) || !((View) getParent()).isPressed()) {
      super.setPressed(pressed);
    }
  }
}

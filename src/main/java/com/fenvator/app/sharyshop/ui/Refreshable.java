package com.fenvator.app.sharyshop.ui;

/** Interface for UI components that can be refreshed. */
public interface Refreshable {
  /** Tells the UI component to refresh its data-dependent display. */
  void refresh();
}

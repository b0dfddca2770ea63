/*
 * Shows and hides a single blocking "please wait" dialog for either an activity or a fragment. It
 * keeps the dialog it last showed so that hideProgressDialog can dismiss it later.
 */
package com.fenvator.app.sharyshop.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.fenvator.app.sharyshop.R;

public class ProgressDialogHelper {
  private final Activity activity;
  private final Fragment fragment;
  private ProgressDialog progressDlg;

  public ProgressDialogHelper(Activity activity) {
    this.activity = activity;
    this.fragment = null;
  }

  public ProgressDialogHelper(Fragment fragment) {
    this.activity = null;
    this.fragment = fragment;
  }

  public ProgressDialog showProgressDialog() {
    // A fragment's activity is looked up at show time; if the fragment is not attached, that is
    // null and nothing is shown.
    Activity activity = this.activity != null ? this.activity : fragment.getActivity();
    if (activity == null) {
      return null;
    }

    // Dismissing any earlier dialog first means only one dialog is ever tracked.
    if (progressDlg != null) {
      hideProgressDialog();
    }

    progressDlg = ProgressDialog.show(activity,
        activity.getString(R.string.title_please_wait),
        activity.getString(R.string.body_please_wait));
    // The user cannot close the dialog, so the caller must call hideProgressDialog.
    progressDlg.setCancelable(false);
    progressDlg.setCanceledOnTouchOutside(false);

    return progressDlg;
  }

  public void hideProgressDialog() {
    if (progressDlg != null) {
      // Exceptions from dismiss are swallowed, and the reference is cleared either way.
      try {
        progressDlg.dismiss();
      } catch (Exception ignore) {
      }
      progressDlg = null;
    }
  }
}

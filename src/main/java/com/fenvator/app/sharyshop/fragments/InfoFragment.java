/*
 * Builds the info screen's view and puts the action bar into standard navigation once the view
 * exists. It also sends a screen-show tracking event on every resume.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

/**
 * Shows the app's name and the version from its manifest. Opened from the drawer's info entry.
 */
public class InfoFragment extends SharyShopFragment {
    static final String TAG = InfoFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        Activity activity = getActivity();
        ((TextView) rootView.findViewById(R.id.textView_app_name)).setText(R.string.app_name);
        // Looks up the app's own package; on NameNotFoundException the version view keeps the text
        // from the layout, and only a warning is logged.
        try {
            ((TextView) rootView.findViewById(R.id.textView_version)).setText(activity
                    .getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read the version", e);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActionBar may return null, so the navigation mode is set only when an action bar
        // exists.
        ActionBar actionBar = getActionBar(getActivity());
        if (actionBar != null) {
            // Standard mode shows neither tabs nor list navigation in the action bar.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Saves nothing, because the view is rebuilt from resources and package info each time it is
     * created.
     */
    @Override
    public void onSaveFragmentInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen logs another show event, each with
        // value 1.
        EasyTracker.getTracker().trackEvent(
                "screen",
                "show",
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.info,
                1L,
                "");
    }
}

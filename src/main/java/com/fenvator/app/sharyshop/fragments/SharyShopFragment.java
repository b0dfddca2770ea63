package com.fenvator.app.sharyshop.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvator.app.sharyshop.R;

/**
 * Base fragment that keeps subclass state in its own bundle. The bundle survives both destruction
 * of the view while the fragment lives on, for example on the back stack, and saving of the
 * instance state.
 */
public abstract class SharyShopFragment extends Fragment {
    // Save state key
    private static final String SAVED_BUNDLE_STATE =
            SharyShopFragment.class.getName() + ".saved_bundle_state";

    // State bundle
    private Bundle savedState;
    private boolean hasActivityCreated;
    private boolean createdStateInOnDestroyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the nested bundle is restored. Subclasses read it with
            // getSavedFragmentInstanceState in their onCreate.
            savedState = savedInstanceState.getBundle(SAVED_BUNDLE_STATE);
        }
    }

    @Override
    public void onDestroyView() {
        // Retrieve a copy of the current state:
        savedState = saveState();
        createdStateInOnDestroyView = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Before this point subclass fields may not be set up yet, so saving falls back to the
        // stored bundle. From here on the view is alive, also when it was created anew from the
        // back stack, so saving collects fresh state again.
        hasActivityCreated = true;
        createdStateInOnDestroyView = false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs on every restore of the view for which a bundle exists, including a view
        // recreated from the back stack.
        if (savedState != null) {
            // Restore the saved state if it has been saved
            onRestoreFragmentInstanceState(savedState);
        }
    }

    /**
     * May return null when no state was ever saved or restored.
     */
    public Bundle getSavedFragmentInstanceState() {
        return savedState;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fresh state is collected only while the view is alive. Otherwise the last snapshot is
        // written, as often as the state is saved, which may be null if none exists.
        if (hasActivityCreated && !createdStateInOnDestroyView) {
            // Create a new Bundle to hold the saved state:
            outState.putBundle(SAVED_BUNDLE_STATE, saveState());
        } else {
            outState.putBundle(SAVED_BUNDLE_STATE, savedState);
        }
    }

    Bundle saveState() {
        final Bundle outState = new Bundle();
        onSaveFragmentInstanceState(outState);
        return outState;
    }

    public abstract void onSaveFragmentInstanceState(Bundle outState);

    public void onRestoreFragmentInstanceState(Bundle savedInstanceState) {
        // Override this method in sub-classes as needed.
    }

    protected ActionBar getActionBar(Activity activity) {
        if (activity instanceof ActionBarActivity) {
            final ActionBarActivity actActivity = (ActionBarActivity) activity;
            return actActivity.getSupportActionBar();
        }
        return null;
    }

    protected boolean setupActionBarTabs(Activity activity, ViewPager viewPager,
                               FragmentPagerAdapter pagerAdapter) {
        return setupActionBarTabs(activity, null, viewPager, pagerAdapter);
    }

    @SuppressLint("InflateParams")
    protected boolean setupActionBarTabs(Activity activity, ActionBar.TabListener tabListener, final ViewPager mViewPager,
                               FragmentPagerAdapter mSectionsPagerAdapter) {
        final ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            // Tabs from an earlier setup are removed first, so calling this again does not
            // duplicate them.
            actionBar.removeAllTabs();
            // Specify that we will be displaying tabs in the action bar.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            if (tabListener == null) {
                // Create a tab listener that is called when the user changes tabs.
                tabListener = new ActionBar.TabListener() {

                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        // When the tab is selected, switch to the corresponding page in the ViewPager.
                        mViewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                };
            }

            // For each of the sections in the app, add a tab to the action bar.
            LayoutInflater inflater = LayoutInflater.from(activity);
            final int numTabs = mSectionsPagerAdapter.getCount();
            // Same as numTabs > 1. A single tab gets the shape with all four corners rounded.
            final boolean hasAtLeastTwoTabs = mSectionsPagerAdapter.getCount() > 1;
            for (int i = 0; i < numTabs; i++) {
                // Create a tab with text corresponding to the page title defined by the adapter.
                final View customTabView = inflater.inflate(R.layout.tab_title, null);
                final TextView tv = (TextView) customTabView.findViewById(android.R.id.title);
                // Set and adjust padding for tab view
                tv.setText("\u00A0\u00A0\u00A0" + mSectionsPagerAdapter.getPageTitle(i) + "\u00A0\u00A0\u00A0");
                if (hasAtLeastTwoTabs) {
                    // The first tab gets the left corner shape, the last the right, and any in
                    // between the middle shape.
                    if (i == 0) {
                        // Left corner shape
                        tv.setBackgroundResource(R.drawable.tab_bar_bg_left);
                    } else if (i == numTabs - 1) {
                        // Right corner shape
                        tv.setBackgroundResource(R.drawable.tab_bar_bg_right);
                    } else {
                        // Middle shape
                        tv.setBackgroundResource(R.drawable.tab_bar_bg_middle);
                    }
                } else {
                    // A single tab has corners on all sides
                    tv.setBackgroundResource(R.drawable.tab_bar_bg);
                }
                actionBar.addTab(
                        actionBar.newTab()
                                .setCustomView(customTabView)
                                .setTabListener(tabListener));
            }
            // When swiping between different sections, select the corresponding
            // tab in the action bar.
            mViewPager.setOnPageChangeListener(
                    new ViewPager.SimpleOnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                            actionBar.setSelectedNavigationItem(position);
                        }
                    });
            // False means the activity has no support action bar and no tabs were created.
            return true;
        }
        return false;
    }
}

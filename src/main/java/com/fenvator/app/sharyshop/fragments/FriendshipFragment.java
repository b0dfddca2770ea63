/*
 * Shows two pages, the friends list and the pending friends list, in a ViewPager with a matching
 * action bar tab for each. The two child fragments are created once, and the pager adapter hands
 * out those same instances; across recreation they are stored and found again through the child
 * fragment manager under keys built from SAVE_FRAGMENT_KEY_PREFIX. A caller can pick the first
 * page with ARG_INITIAL_PAGE, and the friendship manager, present only with a logged-in profile,
 * is saved to preferences on each pause.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.fragments.friendships.FriendsListFragment;
import com.fenvator.app.sharyshop.fragments.friendships.PendingFriendsListFragment;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.NonInterceptingViewPager;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

import java.util.Locale;

/**
 * PAGE_FRIENDS and PAGE_MANAGE must stay below NUM_PAGES, because the adapter reports that count
 * and returns null for any other position.
 */
public class FriendshipFragment extends SharyShopFragment {
    // The number of pages supported by this ViewPager
    public static final int NUM_PAGES = 2;
    // The index of the Friends page
    public static final int PAGE_FRIENDS = 0;
    // The index of the Manage Friends page
    public static final int PAGE_MANAGE = 1;
    // The argument for the initial page
    public static final String ARG_INITIAL_PAGE =
            FriendshipFragment.class.getName() + ".initial_page";
    // Save state key prefix
    static final String SAVE_FRAGMENT_KEY_PREFIX =
            ShoppingListFragment.class.getName() + ".fragment_";

    // Logged in profile
    Profile profile;

    // Sub-fragments
    Fragment friendsFragment;
    /**
     * Both references are replaced in onCreateView, by new instances or by those the child manager
     * restores, so they are set before the adapter asks for them.
     */
    Fragment pendingFriendsFragment;

    // UI components
    NonInterceptingViewPager viewPager;
    /**
     * Built anew in each onCreateView and handed to setupActionBarTabs, which reads its count and
     * page titles.
     */
    SectionsPagerAdapter sectionsPagerAdapter;

    // Friendship manager
    FriendshipManager friendshipManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the saved instance state:
        getSavedFragmentInstanceState();

        final Activity activity = getActivity();
        // With no profile, friendshipManager stays null, which onPause checks.
        profile = Profile.loadFromPreferences(activity);
        if (profile != null) {
            // Create friendship manager according to profile
            friendshipManager = FriendshipManager.getInstance(activity);
        }
    }

    @Override
    public void onSaveFragmentInstanceState(Bundle outState) {
        // Store the fragment instances in a Bundle:
        final FragmentManager fragMgr = getChildFragmentManager();
        // putFragment records a reference to a fragment held by the child manager, so getFragment
        // in onCreateView returns that same instance rather than a new one.
        fragMgr.putFragment(outState,
                SAVE_FRAGMENT_KEY_PREFIX + "friends",
                friendsFragment);
        fragMgr.putFragment(outState,
                SAVE_FRAGMENT_KEY_PREFIX + "pending_friends",
                pendingFriendsFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restore the saved instance state:
        final Bundle savedState = getSavedFragmentInstanceState();

        final View rootView = inflater.inflate(R.layout.root_view_pager, container, false);

        // Set up the ViewPager with the sections adapter.
        viewPager = (NonInterceptingViewPager) rootView.findViewById(R.id.pager);

        // -1 means no page was asked for. Restored state leaves it at -1, so setCurrentItem runs
        // only on a fresh start with a page in the arguments; for example ARG_INITIAL_PAGE set to
        // 1 opens on PAGE_MANAGE.
        int initPage = -1;

        if (savedState != null) {
            // Restore the fragment instances:
            final FragmentManager fragMgr = getChildFragmentManager();
            friendsFragment = fragMgr.getFragment(
                    savedState, SAVE_FRAGMENT_KEY_PREFIX + "friends");
            pendingFriendsFragment = fragMgr.getFragment(
                    savedState, SAVE_FRAGMENT_KEY_PREFIX + "pending_friends");
        } else {
            // Create fragment instances:
            friendsFragment = new FriendsListFragment();
            pendingFriendsFragment = new PendingFriendsListFragment();

            // Obtain data from given arguments
            final Bundle args = getArguments();
            if (args != null) {
                initPage = args.getInt(ARG_INITIAL_PAGE, -1);
            }
        }

        // The child fragment manager is used so the page fragments belong to this fragment and are
        // saved with it.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);

        // If given, initialize with the specified initial page
        if (initPage >= 0) {
            viewPager.setCurrentItem(initPage);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        // Tabs are built once the view exists; setupActionBarTabs links tab selection to pages and
        // page swipes to tabs.
        setupActionBarTabs(activity, viewPager, sectionsPagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking
        EasyTracker.getTracker().trackEvent(
                "screen",
                "show",
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.friends,
                1L,
                "");
    }

    @Override
    public void onPause() {
        // No manager exists without a logged in profile
        if (friendshipManager != null) {
            // Written before super.onPause, so the manager's state is stored each time the screen
            // is left.
            friendshipManager.saveToPreferences();
        }
        super.onPause();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns the friends and pending friends fragments.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_FRIENDS:
                    // The same instance is returned on every call, so the pager shows the
                    // fragments that were created or restored in onCreateView.
                    return friendsFragment;

                case PAGE_MANAGE:
                    return pendingFriendsFragment;

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final Locale l = Locale.getDefault();
            switch (position) {
                case PAGE_FRIENDS:
                    // Titles are upper-cased with the default locale; setupActionBarTabs then pads
                    // each one with non-breaking spaces for its tab.
                    return getString(R.string.title_tab_friends).toUpperCase(l);

                case PAGE_MANAGE:
                    return getString(R.string.title_tab_manage_friends).toUpperCase(l);

                default:
                    return null;
            }
        }
    }


}

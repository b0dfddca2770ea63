package com.fenvator.app.sharyshop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.fragments.BonusCardsListFragment;
import com.fenvator.app.sharyshop.fragments.CategoryListFragment;
import com.fenvator.app.sharyshop.fragments.EditProfileFragment;
import com.fenvator.app.sharyshop.fragments.FriendshipFragment;
import com.fenvator.app.sharyshop.fragments.InfoFragment;
import com.fenvator.app.sharyshop.fragments.ShoppingListFragment;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.NavigationListItemAdapter;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;

/**
 * The main app activity, which will contain our navigation drawer.
 */
public class MainActivity extends TrackedActionBarActivity implements AdapterView.OnItemClickListener {
    /**
     * The value is a navigation title string id, the same id that openScreen switches on.
     */
    public static final String EXTRA_INITIAL_FRAGMENT_NAV_TITLE_ID = MainActivity.class.getName() + ".navigation_title_id";
    public static final String EXTRA_INITIAL_FRAGMENT_ARGS = MainActivity.class.getName() + ".fragment_args";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private SlidingTitleActionBarDrawerToggle mDrawerToggle;

    /** This task is run on activity creation to verify that the user's profile still exists in
     * the server. We run this check because the profile may have been deleted from the server while
     * the app was installed, but while it is running, there is no way for the app to know it did happen.
     */
    private ParallelAsyncTask<?, ?, ?> mVerifyProfileTask;

    /** Set to true once we've verified that the profile either points to a valid user in the server
     * or that we couldn't tell due to network issues, so trying again came out inconclusive. This helps
     * us remember thru rotations and other activity destroy/create cycles that we already took care
     * of verifying, so we don't need to keep doing it.
     */
    private boolean mHasVerifiedProfile;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String prefix = getClass().getName();
        // This flag survives rotation, so a recreated activity does not repeat the server check.
        outState.putBoolean(prefix  + ".has_verified_profile", mHasVerifiedProfile);
        mDrawerToggle.saveState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_drawer);

        if (savedInstanceState != null) {
            String prefix = getClass().getName();
            mHasVerifiedProfile = savedInstanceState.getBoolean(prefix + ".has_verified_profile");
        }

        // Verify that the user is logged in
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Profile profile = Profile.loadFromPreferences(prefs);
        // A profile that an earlier check marked invalid is handled like no profile at all, and
        // the user is sent to login.
        if (profile != null && !prefs.getBoolean(PreferenceConstants.PREF_INVALID_PROFILE, false)) {
            if (Utils.isNullOrEmpty(profile.name)) { // Have the user set their name
                Intent intent = new Intent(this, SetUserNameImageActivity.class);
                startActivity(intent);
                finish();
            } else if (!mHasVerifiedProfile) {
                // The start time is taken before the task runs so that onPostExecute can measure
                // the whole round trip.
                final long tStart = SystemClock.elapsedRealtime();
                mVerifyProfileTask = new ParallelAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return UserNetworkManager.verifyLogin(MainActivity.this, profile);
                    }

                    @SuppressLint("CommitPrefEdits")
                    @Override
                    protected void onPostExecute(Boolean verified) {
                        // Results that arrive after the activity finished or after onPause
                        // cancelled the task are dropped. In that case the flag stays false, and
                        // the check runs again only on the next onCreate.
                        if (!isFinishing() && !isCancelled()) {
                            mHasVerifiedProfile = true;
                            mVerifyProfileTask = null;
                            // A null result means the check was inconclusive, for example because
                            // of network trouble. It counts as verified so the user is not logged
                            // out.
                            if (verified == null)
                                verified = true;

                            if (!verified) {
                                // Invalidate profile
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(PreferenceConstants.PREF_INVALID_PROFILE, true);
                                Utils.applyEditor(editor);

                                // If the task took more than 3 seconds, don't do a big deal about this,
                                // and instead, just continue with the flow and show the main screen
                                long tDuration = SystemClock.elapsedRealtime() - tStart;
                                // A slow result (above 3000 ms) keeps the user on the current
                                // screen. The invalid flag is still stored, so the next launch
                                // goes to login.
                                if (tDuration <= Constants.REDIRECT_INVALID_PROFILE_TO_LOGIN_WITHIN_MILLIS) {
                                    // Go to the login screen
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }

                }.execute();
            }
        } else { // Not logged in - go to login activity
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }


        // Don't do anything if we're in a process of being destroyed (since we'll start a new activity)
        if (!isFinishing()) {
            // Show the walkthrough if the user hasn't seen it yet
            showWalkthroughIfNotSeen(prefs);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);

        mDrawerList.setAdapter(new NavigationListItemAdapter(this));
        mDrawerList.setOnItemClickListener(this);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // With the drawer locked, the home button in onOptionsItemSelected is the only way to open
        // it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // don't let the user open the drawer by swiping
        mDrawerToggle = new SlidingTitleActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        if (savedInstanceState != null)
            mDrawerToggle.restoreState(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        // Set default fragment if this is the first launch
        if (savedInstanceState == null) {
            // Open the screen (and arguments) passed in the intent, or the shopping list by default
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_INITIAL_FRAGMENT_NAV_TITLE_ID)) {
                // The default 0 matches no screen, so openScreen then only closes the drawer.
                int screenId = intent.getIntExtra(EXTRA_INITIAL_FRAGMENT_NAV_TITLE_ID, 0);
                Bundle args = intent.getBundleExtra(EXTRA_INITIAL_FRAGMENT_ARGS);
                openScreen(screenId, args);
            } else {
                openScreen(R.string.navigation_item_shopping_list, null);
            }
        }
    }

    private void showWalkthroughIfNotSeen(SharedPreferences prefs) {
        int seenVersion = prefs.getInt(PreferenceConstants.PREF_SEEN_WALKTHROUGH_VERSION, 0);
        // Any stored version below 1, including a missing preference, shows the walkthrough and
        // closes this activity.
        if (seenVersion < Constants.CURRENT_WALKTHROUGH_VERSION) {
            Intent intent = new Intent(this, WalkthroughActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The action bar title switches to the drawer title once the drawer is more than half open.
     * oldTitle is non-null exactly while that swap is in effect.
     */
    class SlidingTitleActionBarDrawerToggle extends ActionBarDrawerToggle {
        private CharSequence oldTitle;

        public SlidingTitleActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public void saveState(Bundle outState) {
            String prefix = getClass().getName();
            outState.putCharSequence(prefix + ".oldTitle", oldTitle);
        }

        public void restoreState(Bundle inState) {
            String prefix = getClass().getName();
            oldTitle = inState.getCharSequence(prefix + ".oldTitle");
            // A saved oldTitle means the drawer was open, so the drawer title is shown again.
            if (oldTitle != null) {
                // Make sure title is showing the navigation drawer string
                getSupportActionBar().setTitle(R.string.navigation_drawer_title);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Put back the old title
            if (oldTitle != null) {
                getSupportActionBar().setTitle(oldTitle);
                oldTitle = null;
            }

            // Update the action bar
            ActivityCompat.invalidateOptionsMenu(MainActivity.this);

            // Track event
            EasyTracker.getTracker().trackEvent("screen", "show", TrackingConstants.ScreenEventCategory.EventShow.ScreenName.menu, 1L, "closed");
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Save the old title and set the drawer string only if the old title hasn't been changed
            if (oldTitle == null) {
                oldTitle = getSupportActionBar().getTitle();
                getSupportActionBar().setTitle(R.string.navigation_drawer_title);
            }

            // Update the action bar
            ActivityCompat.invalidateOptionsMenu(MainActivity.this);

            // Track event
            EasyTracker.getTracker().trackEvent("screen", "show", TrackingConstants.ScreenEventCategory.EventShow.ScreenName.menu, 1L, "opened");
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            // Save the old title and set the drawer string only if the old title hasn't been changed
            if (oldTitle == null && slideOffset > 0.5) {
                oldTitle = getSupportActionBar().getTitle();
                getSupportActionBar().setTitle(R.string.navigation_drawer_title);
            } else if (oldTitle != null && slideOffset < 0.5) {
                // Put back the old title
                getSupportActionBar().setTitle(oldTitle);
                oldTitle = null;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // The pending verification is cancelled so its result cannot act on a paused activity.
        if (mVerifyProfileTask != null) {
            mVerifyProfileTask.cancel(true);
            mVerifyProfileTask = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // The home button toggles the drawer
        if (item.getItemId() == android.R.id.home) {
            // isDrawerVisible is also true while the drawer is only partly open, so the button
            // closes a drawer that is mid-slide.
            if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FragmentManager fragMgr = getSupportFragmentManager();
        if (fragMgr.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // Below API 19 the invalidation is posted 250 ms later on the main thread instead of
        // running at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // On older platforms, invalidate the options menu after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            }, 250);
        } else
            super.supportInvalidateOptionsMenu();
    }

    /**
     * The item id is passed on as a navigation title id. Ids that match no screen only close the
     * drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Listen for list item clicks (used to select the fragment)
        openScreen((int) id, null);
    }

    public void openScreen(int screenNavigationTitleId, Bundle args) {
        // Create the new fragment
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        Fragment fragment = null;
        // Only these navigation title ids create a fragment. For any other id, fragment stays null
        // and an empty transaction is committed.
        switch (screenNavigationTitleId) {
            case R.string.navigation_item_shopping_list:
                fragment = new ShoppingListFragment();
                break;

            case R.string.navigation_item_bonus_cards:
                fragment = new BonusCardsListFragment();
                break;

            case R.string.navigation_item_categories:
                fragment = new CategoryListFragment();
                break;

            case R.string.navigation_item_friends:
                fragment = new FriendshipFragment();
                break;

            case R.string.navigation_item_profile:
                fragment = new EditProfileFragment();
                break;

            case R.string.navigation_item_info:
                fragment = new InfoFragment();
                break;
        }

        if (fragment != null) {
            // Initialize its arguments with the arguments provided
            if (args != null)
                fragment.setArguments(args);

            // Insert the fragment by replacing any existing fragment
            String name = fragment.getClass().getName();
            // Popping the entry named after this fragment class, and everything above it, keeps
            // each screen at most once in the back stack.
            fragMgr.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.replace(R.id.content_frame, fragment).addToBackStack(name);
        }

        // Close the drawer and commit the transaction
        mDrawerLayout.closeDrawers();
        ft.commit();
    }

    /**
     * This returns false only for a null activity. From another activity, MainActivity is started
     * with the screen id and args (which may be null) as extras, and its onCreate opens that
     * screen.
     */
    public static boolean openScreen(Activity currentActivity, int screenNavigationTitleId, Bundle args) {
        boolean handled = false;
        if (currentActivity == null) {
            handled = false;
        } else if (currentActivity instanceof MainActivity) {
            ((MainActivity)currentActivity).openScreen(screenNavigationTitleId, args);
            handled = true;
        } else {
            Intent intent = new Intent(currentActivity, MainActivity.class);
            intent.putExtra(EXTRA_INITIAL_FRAGMENT_NAV_TITLE_ID, screenNavigationTitleId);
            intent.putExtra(EXTRA_INITIAL_FRAGMENT_ARGS, args);
            currentActivity.startActivity(intent);
            handled = true;
        }
        return handled;
    }
}

/*
 * Checks the main screen's routing on start and its navigation drawer. The start test changes the
 * stored profile in shared preferences step by step and reads which activity the main screen asks
 * for each time. The drawer test opens the drawer, taps each entry in turn, checks which fragment
 * fills the content frame, and then presses back. Every screen check first runs pending fragment
 * transactions and idles the main looper, because fragments are swapped asynchronously.
 */
package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.fragments.BonusCardsListFragment;
import com.fenvator.app.sharyshop.fragments.CategoryListFragment;
import com.fenvator.app.sharyshop.fragments.EditProfileFragment;
import com.fenvator.app.sharyshop.fragments.FriendshipFragment;
import com.fenvator.app.sharyshop.fragments.InfoFragment;
import com.fenvator.app.sharyshop.fragments.ShoppingListFragment;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Activity startMain() throws Exception {
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The class of the activity that the given one asked for last, or null. */
    static String asked(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // asked for since the previous call; null means none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Fragment screen(MainActivity main) {
        // Pending fragment transactions are run first, then delayed main-looper work for 100 ms,
        // so the fragment shown in content_frame is the current one.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startGateRoutesByTheStoredProfile() throws Exception {
        Activity main = AppHost.signUp("gate@example.org", "secret1", "Gate");
        assertEquals("Gate", AppHost.service().state().account("gate@example.org").name);
        // A complete profile that the service accepts keeps the main screen on the shopping list
        // and starts no other activity.
        assertTrue(screen((MainActivity) main) instanceof ShoppingListFragment);
        assertNull(asked(main));

        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Profile profile = Profile.loadFromPreferences(app);
        // An empty stored name sends the next start to the name and image screen.
        profile.name = "";
        profile.saveToPreferences(app);
        assertEquals(SetUserNameImageActivity.class.getName(), asked(startMain()));

        // A profile that the service refuses is marked invalid and sent back to login
        profile.name = "Gate";
        // A wrong password hash makes the service refuse the profile. The main screen must finish,
        // ask for login and set PREF_INVALID_PROFILE.
        profile.passwordHash = "not-the-hash";
        profile.saveToPreferences(app);
        final Activity refused = startMain();
        AppHost.waitFor(refused::isFinishing);
        assertEquals(LoginActivity.class.getName(), asked(refused));
        assertTrue(prefs.getBoolean(PreferenceConstants.PREF_INVALID_PROFILE, false));
        // With the invalid flag already set, login is asked for at once, without waiting for the
        // service.
        assertEquals(LoginActivity.class.getName(), asked(startMain()));

        // With no stored profile at all, the next start also routes to login.
        prefs.edit().clear().commit();
        assertEquals(LoginActivity.class.getName(), asked(startMain()));
    }

    @Test
    public void drawerOpensEachScreenAndBackReturns() throws Exception {
        MainActivity main = (MainActivity) AppHost.signUp("drawer@example.org", "secret1", "Drawer");
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The home button of the action bar is what opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The drawer slides in over frames that the host doesn't draw: step its scroller instead
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 20 ms give the drawer 400 ms of scrolling, after which it must
            // report itself open.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, the action bar shows the drawer title in place of the screen
        // title.
        assertEquals(main.getString(R.string.navigation_drawer_title), main.getSupportActionBar().getTitle());

        ListView entries = (ListView) main.findViewById(R.id.left_drawer);
        Class<?>[] screens = {ShoppingListFragment.class, CategoryListFragment.class, BonusCardsListFragment.class,
                FriendshipFragment.class, EditProfileFragment.class, InfoFragment.class};
        // Entries are tapped by position in the drawer's order, so the screens array must follow
        // that order.
        for (int i = 0; i < screens.length; i++) {
            entries.performItemClick(null, i, entries.getItemIdAtPosition(i));
            assertEquals(screens[i], screen(main).getClass());
        }
        assertEquals("1.0", ((TextView) main.findViewById(R.id.textView_version)).getText().toString());

        // Back pops the last screen change and returns to the one opened just before InfoFragment.
        main.onBackPressed();
        assertEquals(EditProfileFragment.class, screen(main).getClass());
    }
}

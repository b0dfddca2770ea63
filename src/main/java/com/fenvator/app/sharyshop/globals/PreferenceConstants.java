/*
 * Defines preference key strings, each formed from a fully qualified class name plus a fixed
 * suffix. The names come from getName() at class initialization, so these are not compile-time
 * constants. Renaming or moving a referenced class changes its key, and values saved under the old
 * key are then no longer found.
 */
package com.fenvator.app.sharyshop.globals;

import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingList;
import com.fenvator.app.sharyshop.data.users.AccessToken;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.Profile;

public class PreferenceConstants {

    /**
     * Uses this holder class's own name as the prefix, where the other keys borrow the names of
     * other app classes.
     */
    public static final String PREF_RANDOM_NUMBER = PreferenceConstants.class.getName() +
            ".random_number";
    public static final String PREF_PROFILE = Profile.class.getName() +
            ".profile";
    public static final String PREF_INVALID_PROFILE = Profile.class.getName() +
            ".invalid_profile";
    public static final String PREF_ACCESS_TOKEN = AccessToken.class.getName() +
            ".access_token";
    public static final String PREF_FRIENDSHIPS = FriendshipManager.class.getName() +
            ".friendships";
    public static final String PREF_SEEN_WALKTHROUGH_VERSION = MainActivity.class.getName() +
            ".seen_walkthrough_version";
    public static final String PREF_NUM_SWIPES = ShoppingList.class.getName() +
            ".num_swipes";

    private PreferenceConstants() {

    }
}

/*
 * Looks up users by e-mail through UserCache. It saves a profile for one account and creates two
 * more accounts. Then it asks for both with one mixed-case and one lower-case address, and
 * collects the names the asynchronous callback reports.
 */
package com.fenvator.app.sharyshop.data.users;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.FriendsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserCacheTest {
    /** Each address is hashed apart, lower-cased, so the letter case typed doesn't matter. */
    @Test
    public void eMailSearchFindsEveryAddressWhateverItsCase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the singletons kept by earlier tests before the accounts and the saved profile of
        // this test are made.
        AppHost.dropSingletons();
        FriendsHost me = FriendsHost.create("hash-me@cache.test", "Hash Me");
        new Profile(me.id, "hash-me@cache.test", "Hash Me", "s", "h", null).saveToPreferences(app);
        FriendsHost.create("hash-one@cache.test", "Hash One");
        FriendsHost.create("hash-two@cache.test", "Hash Two");

        final List<String> names = new ArrayList<>();
        UserCache.getInstance(app).findUsersByEmail(Arrays.asList("Hash-One@Cache.TEST", "hash-two@cache.test"),
                (users, more) -> {
                    for (User u : users)
                        names.add(u.name);
                });
        // The callback answers asynchronously, so the test polls until both names have arrived.
        // The expected order is the order in which the addresses were asked.
        AppHost.waitFor(() -> names.size() == 2);
        assertEquals(Arrays.asList("Hash One", "Hash Two"), names);
    }
}

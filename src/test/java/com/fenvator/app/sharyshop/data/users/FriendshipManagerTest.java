package com.fenvator.app.sharyshop.data.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.FriendsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import webservice.ServiceState;

/** FriendshipManager's queue of local changes and its merge of the downloaded friendships. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceState state;
    private FriendsHost me;
    private Profile profile;
    /** Held here, as the manager holds its listeners weakly. */
    private FriendshipManager.OnFriendshipModifiedListener listener;

    private void logIn(String email) throws Exception {
        state = AppHost.service().state();
        AppHost.dropSingletons();
        me = FriendsHost.create(email, "Owner");
        // The Profile uses the new account's id, and saving it to preferences lets the manager
        // find it.
        profile = new Profile(me.id, email, "Owner", "s", "h", null);
        profile.saveToPreferences(app);
    }

    @Test
    public void queuedChangesStayUntilTheyAreUploaded() throws Exception {
        logIn("queue-a@manager.test");
        FriendsHost b = FriendsHost.create("queue-b@manager.test", "Queue B");
        FriendshipManager fm = FriendshipManager.getInstance(app);
        final int[] notified = {0};
        listener = (operation, friendship) -> {
            assertEquals(FriendshipManager.FriendshipManagementOperation.REQUEST, operation);
            notified[0]++;
        };
        fm.registerFriendshipModificationListener(listener);

        // Storing the same request twice succeeds both times, but the listener hears only once.
        assertTrue(fm.storeFriendship(new Friendship(me.id, b.id, new Date(), null)));
        assertTrue(fm.storeFriendship(new Friendship(me.id, b.id, new Date(), null)));
        assertEquals(1, notified[0]);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // While offline the sync returns false and nothing reaches b's friendships on the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(fm.synchronizeWithServer(profile));
        assertTrue(state.friendshipsOf(b.id).isEmpty());

        // With the saved network info back, the request arrives with the owner as left profile and
        // still unconfirmed.
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(fm.synchronizeWithServer(profile));
        assertEquals(me.id, state.friendshipsOf(b.id).get(0).leftProfileId);
        assertNull(fm.getFriendshipWith(b.id).confirmDate);
    }

    @Test
    public void aChangeStoredWhileASyncUploadsIsUploadedByTheNext() throws Exception {
        logIn("during-a@manager.test");
        FriendsHost b = FriendsHost.create("during-b@manager.test", "During B");
        FriendsHost c = FriendsHost.create("during-c@manager.test", "During C");
        b.profile("add_friendship", me.id);
        c.profile("add_friendship", me.id);
        FriendshipManager fm = FriendshipManager.getInstance(app);
        assertTrue(fm.synchronizeWithServer(profile));
        Friendship rejected = fm.getFriendshipWith(b.id);
        // Clearing requestDate and storing it queues this change for b's friendship.
        rejected.requestDate = null;
        assertTrue(fm.storeFriendship(rejected));

        Thread sync = new Thread(() -> fm.synchronizeWithServer(profile));
        // While the sync is held, c's confirmation is stored. The first sync has already read its
        // queue, so only the second sync sends it, along with the change for b.
        synchronized (state) {
            sync.start();
            AppHost.waitForHeldRequest();
            Friendship accepted = fm.getFriendshipWith(c.id);
            accepted.confirmDate = new Date();
            assertTrue(fm.storeFriendship(accepted));
        }
        sync.join();
        assertTrue(fm.synchronizeWithServer(profile));
        assertNotNull(state.friendshipsOf(c.id).get(0).confirmDate);
        assertNull(state.friendshipsOf(b.id).get(0).requestDate);
    }

    @Test
    public void downloadsAddNewFriendshipsAndDropEndedOnes() throws Exception {
        logIn("merge-a@manager.test");
        FriendsHost b = FriendsHost.create("merge-b@manager.test", "Merge B");
        FriendsHost c = FriendsHost.create("merge-c@manager.test", "Merge C");
        b.profile("add_friendship", me.id);
        c.profile("add_friendship", me.id);
        // The owner confirms c on the server, so c's friendship downloads confirmed and b's does
        // not.
        me.profile("confirm_friendship", c.id);
        FriendshipManager fm = FriendshipManager.getInstance(app);
        assertTrue(fm.synchronizeWithServer(profile));
        assertNull(fm.getFriendshipWith(b.id).confirmDate);
        assertNotNull(fm.getFriendshipWith(c.id).confirmDate);

        // c ends the friendship on the server, and the next sync removes it locally.
        c.profile("cancel_friendship", me.id);
        assertTrue(fm.synchronizeWithServer(profile));
        assertNull(fm.getFriendshipWith(c.id));

        // What the sync saved is what a new process starts from.
        AppHost.dropSingletons();
        // b made the request, so b is the left profile of the saved friendship.
        assertEquals(b.id, FriendshipManager.getInstance(app).getFriendshipWith(b.id).leftProfileId);
        assertNull(FriendshipManager.getInstance(app).getFriendshipWith(c.id));
    }
}

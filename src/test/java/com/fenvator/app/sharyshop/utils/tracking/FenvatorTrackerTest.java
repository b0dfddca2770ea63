/*
 * Checks when usage events are uploaded to the web service. It reads the server's received events
 * from ServiceState and the local queue from the "events" table of fenvator_tracker.db. Login
 * events go out without a profile id. Other events stay queued until a profile is known, and are
 * then sent with that profile's id.
 */
package com.fenvator.app.sharyshop.utils.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.FriendsHost;
import com.fenvator.app.sharyshop.data.users.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import webservice.ServiceState;

@RunWith(RobolectricTestRunner.class)
public class FenvatorTrackerTest {
    /**
     * Events from earlier tests stay in this state, so tests count relative to what is already
     * there.
     */
    private ServiceState state;
    private final Context app = RuntimeEnvironment.getApplication();

    /** The trackers are kept per process; a test gets new ones bound to its own application. */
    @Before
    public void setUp() throws Exception {
        // The service state is fetched before AppHost.dropSingletons runs.
        state = AppHost.service().state();
        AppHost.dropSingletons();
        // Sets the static fields of EasyTracker and FenvatorTracker to null by reflection, so the
        // next getInstance builds trackers for this test's application.
        for (String name : new String[]{"instance", "fenvatorTracker"}) {
            Field f = EasyTracker.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = FenvatorTracker.class.getDeclaredField("theInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private List<ServiceState.UsageEvent> uploaded(String category, String text) {
        List<ServiceState.UsageEvent> r = new ArrayList<>();
        for (ServiceState.UsageEvent e : state.usageEvents())
            if (e.category.equals(category) && (e.action + e.label + e.data).contains(text))
                r.add(e);
        return r;
    }

    private long queued() {
        // Mode 0 is Context.MODE_PRIVATE. The database is closed in the finally block even when
        // the count fails.
        SQLiteDatabase db = app.openOrCreateDatabase("fenvator_tracker.db", 0, null);
        try {
            return DatabaseUtils.queryNumEntries(db, "events");
        } finally {
            db.close();
        }
    }

    private static void waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to three rounds of AppHost.waitFor. A round that times out throws AssertionError,
        // which is ignored here, giving the delayed upload more time. The final assert then
        // reports a real failure.
        for (int i = 0; i < 3 && !condition.call(); i++) {
            try {
                AppHost.waitFor(condition);
            } catch (AssertionError stillWaiting) {
                // the upload comes 10 s after the last event
            }
        }
        assertTrue(condition.call());
    }

    @Test
    public void screenAndLoginEventsAreUploadedAfterTheDelay() throws Exception {
        String email = "track-a@usage.test";
        // The count of earlier "login_start" events; the index of this test's event is that count.
        int logins = uploaded("Login", "login_start").size();
        AppHost.signUp(email, "secret1", "Ada Track");
        long me = state.account(email).profileId;

        // Waits for the new login event, a profile event naming the address, a screen event tied
        // to the new profile, and an empty queue.
        waitLong(() -> uploaded("Login", "login_start").size() > logins && !uploaded("profile", email).isEmpty()
                && state.usageEvents().stream().anyMatch(e -> "screen".equals(e.category) && Long.valueOf(me).equals(e.profileId))
                && queued() == 0);
        // The login event goes out before a profile exists, so its profile id is null.
        assertNull(uploaded("Login", "login_start").get(logins).profileId);
        assertEquals(Long.valueOf(me), uploaded("profile", email).get(0).profileId);
        assertEquals(InstallationId.id(app), uploaded("profile", email).get(0).installationId);
    }

    @Test
    public void loginEventsGoWithoutAProfileAndTheOthersWaitForOne() throws Exception {
        FriendsHost a = FriendsHost.create("split-a@usage.test", "Ada Split");
        FenvatorTracker tracker = FenvatorTracker.getInstance(app);
        // A "Login" event and a "screen" event, each marked with a unique label for lookup.
        tracker.trackEvent("Login", "email", "split-login", 1, "split-a@usage.test");
        tracker.trackEvent("screen", "show", "split-screen", 1, "");

        // Without a profile, only the login event is sent; the screen event stays as the one
        // queued row.
        tracker.maybeSubmitEventsInForeground(null);
        assertEquals(1, uploaded("Login", "split-login").size());
        assertTrue(uploaded("screen", "split-screen").isEmpty());
        assertEquals(1, queued());

        // Once a profile is given, the held screen event is sent with its id. The login event is
        // not sent a second time, and the queue empties.
        tracker.maybeSubmitEventsInForeground(new Profile(a.id, "split-a@usage.test", "Ada Split", "s", "h", null));
        assertEquals(1, uploaded("Login", "split-login").size());
        assertEquals(Long.valueOf(a.id), uploaded("screen", "split-screen").get(0).profileId);
        assertEquals(0, queued());
    }
}

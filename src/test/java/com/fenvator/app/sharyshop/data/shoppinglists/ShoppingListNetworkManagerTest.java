package com.fenvator.app.sharyshop.data.shoppinglists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import webservice.ServiceState;

/** The item upload of ShoppingListNetworkManager against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListNetworkManagerTest {
    Application app;
    ServiceState state;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        state = AppHost.service().state();
        AppHost.dropSingletons();
    }

    /** An account made as the login screen makes it, and its profile as the app holds it. */
    static Profile account(String email) throws Exception {
        String json = AppHost.post("Signup", "action=signup&email=" + email + "&salt=salt&password=hash");
        // The profile_id from the JSON answer becomes the profile's id; the salt and hash match
        // what was posted.
        long id = JsonParser.parseString(json).getAsJsonObject().get("profile_id").getAsLong();
        return new Profile(id, email, "", "salt", "hash", null);
    }

    static ShoppingListItem item(String text, Date date) {
        // The items have no remote id and a null sharing list, so the server must assign ids.
        return new ShoppingListItem(0, 1, 0L, null, null, text, null, 1, 0, null, date, null, null, false);
    }

    TreeSet<String> serverTexts(Profile p) {
        TreeSet<String> r = new TreeSet<>();
        // The set ignores order and folds equal texts into one entry.
        for (ServiceState.Item i : state.itemsOf(p.profileId)) r.add(i.text);
        return r;
    }

    @Test
    public void aListWithoutRemoteIdIsCreatedRenamedAndItsItemsAdded() throws Exception {
        Profile p = account("list-upload-new@example.org");
        ShoppingList sl = new ShoppingList(p.profileId, "Home");
        // Local id 1 lets the upload store the list in row 1, which the test reads back.
        sl.localShoppingListId = 1;
        ShoppingListItem a = item("a", new Date()), b = item("b", new Date());
        sl.items = new ArrayList<>(List.of(a, b));
        sl.isDirty = true;
        assertTrue(ShoppingListNetworkManager.uploadShoppingListIfNecessary(app, p, sl));

        // The upload writes the server's new list id back into sl.
        assertEquals(sl.shoppingListId, Long.valueOf(state.shoppingListsOf(p.profileId).get(0).shoppingListId));
        assertEquals("Home", state.shoppingListsOf(p.profileId).get(0).title);
        assertEquals(new TreeSet<>(List.of("a", "b")), serverTexts(p));
        assertNotNull(a.shoppingListItemId);
        // The dirty flag is cleared both in memory and in the stored row, and the stored item
        // holds its remote id.
        assertFalse(sl.isDirty);
        ShoppingList stored = ShoppingListDatabase.getInstance(app).loadShoppingList(1L);
        assertFalse(stored.isDirty);
        assertEquals(a.shoppingListItemId, stored.items.get(0).shoppingListItemId);
    }

    @Test
    public void theListIsLockedWhileItsItemsAreUploaded() throws Exception {
        Profile p = account("list-upload-lock@example.org");
        ShoppingList sl = new ShoppingList(p.profileId, "Home");
        sl.localShoppingListId = 1;
        sl.items.add(item("a", new Date()));
        sl.isDirty = true;
        // A one-element array lets the lambda hand its result to the test thread.
        final boolean[] uploaded = {false};
        Thread upload = new Thread(() -> uploaded[0] = ShoppingListNetworkManager.uploadShoppingListIfNecessary(app, p, sl));
        // The held monitor keeps the upload inside its request, so the lock is seen mid-upload;
        // once released, the lock must be gone.
        synchronized (state) {
            upload.start();
            AppHost.waitForHeldRequest();
            assertTrue(ShoppingListDatabase.getInstance(app).isShoppingListLocked(1L));
        }
        upload.join();
        assertTrue(uploaded[0]);
        assertFalse(ShoppingListDatabase.getInstance(app).isShoppingListLocked(1L));
    }

    @Test
    public void aStoredListWithoutRemoteIdIsNotRenamed() throws Exception {
        Profile p = account("list-rename-new@example.org");
        // This list exists only locally with no remote id, so renaming returns false and creates
        // nothing on the server.
        assertTrue(ShoppingListDatabase.getInstance(app).storeShoppingList(new ShoppingList(p.profileId, "Home")));
        assertFalse(ShoppingListNetworkManager.uploadShoppingListName(app, p));
        assertTrue(state.shoppingListsOf(p.profileId).isEmpty());
    }

    @Test
    public void onlyItemsChangedAfterTheDownloadAndDeletionsAreSent() throws Exception {
        Profile p = account("list-upload-split@example.org");
        ShoppingList sl = ShoppingListNetworkManager.createShoppingList(app, p);
        sl.localShoppingListId = 1;
        Date old = new Date(System.currentTimeMillis() - 60000);
        ShoppingListItem older = item("older", old), same = item("same", old), upd = item("upd", old), del = item("del", old);
        sl.items.addAll(List.of(older, same, upd, del));
        sl.lastDownloadDate = null;
        sl.isDirty = true;
        // With no download date yet, all four items are sent.
        assertTrue(ShoppingListNetworkManager.uploadShoppingListIfNecessary(app, p, sl));

        // Against download time D, older (D - 1 s) and same (exactly D) stay unsent, so a change
        // must be strictly after D. upd (D + 1 s) and added are sent, and del is removed. gone was
        // never uploaded, so nothing is sent for it.
        Date download = new Date();
        sl.lastDownloadDate = download;
        older.text = "older changed";
        older.lastModificationDate = new Date(download.getTime() - 1000);
        same.text = "same changed";
        same.lastModificationDate = download;
        upd.text = "upd changed";
        upd.lastModificationDate = new Date(download.getTime() + 1000);
        del.deleted = true;
        ShoppingListItem gone = item("gone", old), added = item("added", new Date(download.getTime() + 1000));
        gone.deleted = true;
        // Its place in the list already, so renumbering leaves its date after the download.
        added.position = 4;
        sl.items.addAll(List.of(gone, added));
        sl.isDirty = true;
        assertTrue(ShoppingListNetworkManager.uploadShoppingListIfNecessary(app, p, sl));

        assertEquals(new TreeSet<>(List.of("older", "same", "upd changed", "added")), serverTexts(p));
        assertNotNull(added.shoppingListItemId);
        // Both deleted items are dropped from the local list after the upload.
        assertEquals(List.of(older, same, upd, added), sl.items);
        assertFalse(sl.isDirty);
    }

    @Test
    public void withoutATokenNothingIsSentAndTheListStaysDirty() throws Exception {
        Profile p = account("list-upload-denied@example.org");
        // A wrong hash gets no token, so the upload returns false and leaves the list dirty, the
        // item without remote id, the server empty and the list unlocked.
        p.passwordHash = "wrong";
        ShoppingList sl = new ShoppingList(p.profileId, "Home");
        sl.localShoppingListId = 1;
        ShoppingListItem a = item("a", new Date());
        sl.items.add(a);
        sl.isDirty = true;
        assertFalse(ShoppingListNetworkManager.uploadShoppingListIfNecessary(app, p, sl));
        assertTrue(sl.isDirty);
        assertNull(a.shoppingListItemId);
        assertTrue(state.shoppingListsOf(p.profileId).isEmpty());
        assertFalse(ShoppingListDatabase.getInstance(app).isShoppingListLocked(1L));
    }
}

/*
 * Tests ShoppingListDatabase after AppHost.dropSingletons: storing a list with its items and
 * reading it back, undoing a store that fails partway, and merging a downloaded list into the
 * stored one by remote ids. It also opens database files left by older schema versions. The
 * helpers make lists with remote id 42 and title "Home", plus a "Fruit" category saved through the
 * database. The version tests write the older tables directly with SQLiteDatabase, set the version
 * and close the file before the first use.
 */
package com.fenvator.app.sharyshop.data.shoppinglists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.categories.CategoryShoppingListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** ShoppingListDatabase: store, merge of a downloaded list, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListDatabaseTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.dropSingletons();
    }

    ShoppingListDatabase db() {
        return ShoppingListDatabase.getInstance(app);
    }

    static ShoppingListItem item(Long remoteId, String text, ArrayList<Long> shared) {
        // Each item has a null local list id of 0 and the date 5000000 ms; only the remote id,
        // text and sharing list vary.
        return new ShoppingListItem(0, 0, 42L, remoteId, 42L, text, null, 1, 0, null, new Date(5000000L), null, shared, false);
    }

    static ShoppingList list(ShoppingListItem... items) {
        ShoppingList sl = new ShoppingList(7L, "Home");
        sl.shoppingListId = 42L;
        sl.items = new ArrayList<>(List.of(items));
        return sl;
    }

    Category fruit() {
        Category c = new Category(0, 0, 7, "Fruit", 1, false);
        db().saveCategory(c);
        return c;
    }

    @Test
    public void storeWritesTheListAndItsItemsAndLoadReadsThemBack() {
        ShoppingListItem a = item(100L, "a", new ArrayList<>(List.of(4L, 17L)));
        a.remark = "r";
        ShoppingListItem b = item(null, "b", null);
        b.deleted = true;
        ShoppingList sl = list(a, b);
        // 9000999 loads back as 9000000, so the download date keeps whole seconds and drops the
        // 999 ms.
        sl.lastDownloadDate = new Date(9000999L);
        sl.isDirty = true;
        assertTrue(db().storeShoppingList(sl));
        // Storing writes each item's new local id back into the item object.
        assertTrue(a.localShoppingListItemId > 0 && b.localShoppingListItemId > 0);

        // Local id 1 is the first list row in the fresh database.
        ShoppingList loaded = db().loadShoppingList(1L);
        assertEquals("Home", loaded.title);
        assertEquals(Long.valueOf(42), loaded.shoppingListId);
        assertEquals(new Date(9000000L), loaded.lastDownloadDate);
        assertTrue(loaded.isDirty);
        assertEquals(List.of(4L, 17L), loaded.items.get(0).sharedProfileIds);
        assertEquals("r", loaded.items.get(0).remark);
        // A null sharing list stays null rather than becoming empty, and deleted items are still
        // loaded.
        assertNull(loaded.items.get(1).sharedProfileIds);
        assertTrue(loaded.items.get(1).deleted);

        // A stored item that is deleted leaves its categories; one dropped from the list is gone.
        Category fruit = fruit();
        // a is linked to Fruit and then deleted, and b is dropped from the list. After storing,
        // one item row remains and a is out of Fruit. The link survives only as one dirty row
        // marked deleted.
        db().storeItemCategories(a, List.of(fruit));
        a.deleted = true;
        sl.items.remove(b);
        assertTrue(db().storeShoppingList(sl));
        assertEquals(1, db().loadShoppingList(1L).items.size());
        assertFalse(db().isContainedInCategory(a, fruit));
        List<CategoryShoppingListItem> dirty = db().getDirtyCategoryShoppingListItems();
        assertEquals(1, dirty.size());
        assertTrue(dirty.get(0).deleted);
    }

    @Test
    public void aFailedStoreRollsBackAndKeepsWhatWasStored() {
        ShoppingList sl = list(item(100L, "a", null));
        assertTrue(db().storeShoppingList(sl));
        ShoppingListItem broken = item(null, "b", null);
        // Storing this item must fail, and the rename made in the same call is undone too, so the
        // list keeps its old title and its single item.
        broken.profileShoppingListId = null;
        sl.items.add(broken);
        sl.title = "Renamed";
        assertFalse(db().storeShoppingList(sl));
        ShoppingList loaded = db().loadShoppingList(1L);
        assertEquals("Home", loaded.title);
        assertEquals(1, loaded.items.size());
    }

    @Test
    public void aDownloadedListReplacesTheStoredOneAndItsItemsKeepTheirCategories() {
        ShoppingListItem a = item(100L, "a", null), b = item(101L, "b", null);
        assertTrue(db().storeShoppingList(list(a, b)));
        Category fruit = fruit();
        db().storeItemCategories(a, List.of(fruit));

        // As downloaded: no local ids, the server's order.
        ShoppingListItem b2 = item(101L, "b", null), a2 = item(100L, "a", null);
        // The copies have local ids 0 and arrive in reverse order.
        ShoppingList downloaded = list(b2, a2);
        assertTrue(db().storeShoppingList(downloaded));
        // The downloaded list takes local id 1 because its remote id 42 matches, and there are
        // still 2 items, not 4. a2 shows up in Fruit because remote id 100 ties it to a's row.
        assertEquals(1L, downloaded.localShoppingListId);
        assertEquals(2, db().loadShoppingList(1L).items.size());
        assertTrue(db().isContainedInCategory(a2, fruit));
        assertFalse(db().isContainedInCategory(b2, fruit));

        // Remote id 43 matches no row, so it goes into a new one with local id 2.
        ShoppingList other = list();
        other.shoppingListId = 43L;
        assertTrue(db().storeShoppingList(other));
        assertEquals(Long.valueOf(43), db().loadShoppingList(2L).shoppingListId);
    }

    /** A database file as an older version of the app left it: a list with one item. */
    void oldDatabase(int version) {
        // The path is the file the database opens, and its folder may not exist yet, hence mkdirs.
        File file = app.getDatabasePath(ShoppingListDatabase.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE shopping_list (local_shopping_list_id INTEGER NOT NULL PRIMARY KEY, shopping_list_id INTEGER,"
                + " profile_id INTEGER NOT NULL, title TEXT NOT NULL DEFAULT '', mod_date INTEGER NOT NULL DEFAULT 0,"
                + " dl_date INTEGER, is_dirty INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE shopping_list_item (local_item_id INTEGER NOT NULL PRIMARY KEY,"
                + " local_shopping_list_id INTEGER NOT NULL, profile_shopping_list_id INTEGER NOT NULL,"
                + " shopping_list_item_id INTEGER, shopping_list_id INTEGER, text TEXT NOT NULL DEFAULT '', remark TEXT,"
                + " position INTEGER NOT NULL, status INTEGER NOT NULL, image_url TEXT, mod_date INTEGER NOT NULL DEFAULT 0,"
                + " last_mod_profile_id INTEGER, shared_profile_ids TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE shopping_list_lock (local_shopping_list_id INTEGER NOT NULL PRIMARY KEY,"
                + " mod_date INTEGER NOT NULL DEFAULT 0)");
        // One list with local id 1 and remote id 42, and one item "Milk" pointing at it.
        old.execSQL("INSERT INTO shopping_list (local_shopping_list_id, shopping_list_id, profile_id, title) VALUES (1, 42, 7, 'Home')");
        old.execSQL("INSERT INTO shopping_list_item (local_shopping_list_id, profile_shopping_list_id, text, position, status)"
                + " VALUES (1, 42, 'Milk', 1, 0)");
        // The version number set here is the only difference between the two version tests.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void versionTwoUpgradesInPlaceWithCategoryTables() {
        // At version 2 the stored "Milk" item survives and categories can be saved and read.
        oldDatabase(2);
        ShoppingList loaded = db().loadShoppingList(1L);
        assertEquals("Milk", loaded.items.get(0).text);
        assertTrue(db().saveCategory(new Category(0, 0, 7, "Fruit", 1, false)));
        assertEquals(1, db().getCategories().size());
    }

    @Test
    public void otherVersionsStartAfresh() {
        // At version 1 the old list is gone, the categories query works and a new list can be
        // stored.
        oldDatabase(1);
        assertNull(db().loadShoppingList(1L));
        assertNotNull(db().getCategories());
        assertTrue(db().storeShoppingList(list(item(100L, "a", null))));
    }
}

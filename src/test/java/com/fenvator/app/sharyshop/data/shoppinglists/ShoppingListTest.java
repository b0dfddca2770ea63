/*
 * Checks ShoppingList's in-memory ordering. Live items are numbered 1, 2, 3 in list order, and
 * deleted items keep their positions. Any item whose position changes gets a new modification date
 * and marks the list dirty. The tests also cover sorting, adding at the end, moving to the end,
 * deleting by value or remote id, and updating by identity or remote id. Every item starts with
 * the date OLD, so a change shows as a later date.
 */
package com.fenvator.app.sharyshop.data.shoppinglists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** ShoppingList's positions and moves. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {
    static final Date OLD = new Date(1000000L);

    static ShoppingListItem item(Long remoteId, String text, int position, boolean deleted) {
        return new ShoppingListItem(0, 1, null, remoteId, null, text, null, position, 0, null, OLD, null,
                new ArrayList<Long>(), deleted);
    }

    static ShoppingList list(ShoppingListItem... items) {
        ShoppingList sl = new ShoppingList(7L);
        sl.lastModificationDate = OLD;
        sl.items = new ArrayList<>(List.of(items));
        return sl;
    }

    static List<Integer> positions(ShoppingList sl) {
        List<Integer> r = new ArrayList<>();
        for (ShoppingListItem i : sl.items) r.add(i.position);
        return r;
    }

    @Test
    public void assignItemPositionsNumbersLiveItemsAndMarksOnlyChanges() {
        ShoppingList sl = list(item(null, "a", 1, false), item(null, "gone", 2, true), item(null, "b", 2, false));
        // a is already 1 and b 2, and gone is skipped, so nothing changes: the list is not dirty
        // and its date stays OLD.
        sl.assignItemPositions();
        assertFalse(sl.isDirty);
        assertEquals(OLD, sl.lastModificationDate);

        // Live items c, a, b become 1, 2, 3 and gone keeps 2, giving 1, 2, 2, 3. b moved from 2 to
        // 3 and gets a new date, while gone at index 2 keeps OLD.
        sl.items.add(0, item(null, "c", 9, false));
        sl.assignItemPositions();
        assertEquals(List.of(1, 2, 2, 3), positions(sl));
        assertTrue(sl.isDirty);
        assertTrue(sl.items.get(3).lastModificationDate.after(OLD));
        assertEquals(OLD, sl.items.get(2).lastModificationDate);
    }

    @Test
    public void sortAndAddKeepPositionOrder() {
        ShoppingList sl = list(item(null, "b", 2, false), item(null, "a", 1, false));
        sl.sortItemsByPositions();
        assertEquals("a", sl.items.get(0).text);
        // addItem replaces MAX_VALUE with one past the last position, 3, and gives the item the
        // list's own Date object.
        ShoppingListItem c = item(null, "c", Integer.MAX_VALUE, false);
        sl.addItem(c);
        assertEquals(3, c.position);
        assertTrue(sl.isDirty);
        assertSame(sl.lastModificationDate, c.lastModificationDate);
    }

    @Test
    public void moveItemToEndClosesTheGapAndAppends() {
        ShoppingListItem a = item(null, "a", 1, false), b = item(null, "b", 2, false), c = item(null, "c", 3, false);
        ShoppingList sl = list(a, b, c);
        // The list order stays a, b, c; a goes from 1 to 3 and b and c close the gap to 1 and 2,
        // giving 3, 1, 2.
        sl.moveItemToEnd(a);
        assertEquals(List.of(3, 1, 2), positions(sl));
        assertTrue(sl.isDirty);
        assertTrue(b.lastModificationDate.after(OLD));
    }

    @Test
    public void deleteItemMatchesByValueOrRemoteIdAndShiftsTheItemsAfter() {
        ShoppingListItem a = item(5L, "a", 1, false), b = item(6L, "b", 2, false), c = item(null, "c", 3, false);
        ShoppingList sl = list(a, b, c);
        // This copy differs in text but has remote id 5, so it matches a. a is marked deleted, b
        // and c shift down to 1 and 2, and a keeps 1.
        sl.deleteItem(item(5L, "edited copy", 1, false));
        assertTrue(a.deleted);
        assertEquals(List.of(1, 1, 2), positions(sl));

        // c has no remote id, so the copy must equal it by value: same text, position and date.
        ShoppingListItem copy = item(null, "c", c.position, false);
        copy.lastModificationDate = c.lastModificationDate;
        sl.deleteItem(copy);
        assertTrue(c.deleted);
        // Purging removes a and c, leaving only b.
        sl.purgeDeletedItems();
        assertEquals(List.of(b), sl.items);
    }

    @Test
    public void updateItemFindsTheSameObjectOrTheRemoteIdOnly() {
        ShoppingListItem a = item(5L, "a", 1, false), b = item(null, "b", 2, false);
        ShoppingList sl = list(a, b);
        assertTrue(sl.updateItem(b));
        assertTrue(sl.isDirty);

        // Matched by remote id 5, the copy's text is written into a and a's date is renewed.
        assertTrue(sl.updateItem(item(5L, "a2", 1, false)));
        assertEquals("a2", a.text);
        assertTrue(a.lastModificationDate.after(OLD));

        // A new object without a remote id is not found, even with b's text and position.
        assertFalse(sl.updateItem(item(null, "b", 2, false)));
    }
}

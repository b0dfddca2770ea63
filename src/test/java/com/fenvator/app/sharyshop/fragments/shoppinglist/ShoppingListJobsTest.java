/*
 * Drives the shopping list screen of a freshly signed-up account through its everyday jobs. Each
 * test runs on a real MainActivity under Robolectric and checks three places: what the rows show,
 * what ShoppingListDatabase stores for list 1, and, after a pull to refresh, what the web
 * service's ServiceState holds. The helpers share the fields that open() and show() fill. Those
 * helpers must run in this order: open or show, then the UI steps, then sync before any server
 * check. They advance the main looper by hand, because fragment transactions, layout and
 * animations only run when the looper is idled.
 */
package com.fenvator.app.sharyshop.fragments.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.FriendsHost;
import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.ScreenSteps;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingList;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListItem;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.fragments.ShoppingListFragment;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import webservice.ServiceState;

/** Jobs 1-4 of the shopping list, from the list screen against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListJobsTest {
    /**
     * Set by open() and replaced by AppHost.recreate when the activity is rebuilt.
     */
    MainActivity main;
    ShoppingListFragment lists;
    /**
     * The child ItemListFragment whose mStatus is 0; show() puts every other ItemListFragment
     * child in available.
     */
    ItemListFragment toBuy;
    ItemListFragment available;

    @Before
    public void setUp() throws Exception {
        // Clears app-wide singletons so that each test signs up into a fresh database and service
        // session.
        AppHost.dropSingletons();
    }

    void open(String email) throws Exception {
        main = (MainActivity) AppHost.signUp(email, "secret1", email.substring(0, email.indexOf('@')));
        show((ShoppingListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    void show(ShoppingListFragment shown) throws Exception {
        lists = shown;
        for (Fragment f : lists.getChildFragmentManager().getFragments()) {
            if (f instanceof ItemListFragment) {
                // Sorts the two item lists by status rather than by their order in the fragment
                // manager, which nothing here fixes.
                if (((ItemListFragment) f).mStatus == 0) toBuy = (ItemListFragment) f;
                else available = (ItemListFragment) f;
            }
        }
        settle();
    }

    /** Waits until the list is loaded and no sync runs. */
    void settle() throws Exception {
        // Returns only once the items are loaded and both spinners have stopped, so later reads of
        // mElements don't see a half-finished sync.
        AppHost.waitFor(() -> toBuy.mShoppingList != null && !toBuy.mSwipeRefreshLayout.isRefreshing()
                && !available.mSwipeRefreshLayout.isRefreshing());
    }

    /** Pull to refresh, as the user does once the syncs the last step started have ended. */
    void sync() throws Exception {
        // Lets syncs started by the previous step end first, so the settle() below waits on this
        // refresh and not on an older one.
        ScreenSteps.settle();
        // The spinner is switched on by hand, as the pull gesture would do. Without it, settle()
        // could pass before onRefresh's sync begins.
        toBuy.mSwipeRefreshLayout.setRefreshing(true);
        toBuy.onRefresh();
        settle();
    }

    ServiceState state() throws Exception {
        return AppHost.service().state();
    }

    long me() throws Exception {
        return Profile.loadFromPreferences(main).profileId;
    }

    TabbedEditItemDialogFragment dialog(ItemListFragment f, String tag) {
        // The dialog's fragment transaction is only committed when the looper runs, so a lookup by
        // tag before idling would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return (TabbedEditItemDialogFragment) f.getFragmentManager().findFragmentByTag(tag);
    }

    void add(ItemListFragment f, String text, String remark) {
        // Opens the add dialog through the menu action the toolbar would send. It is then found by
        // its "add" tag.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        TabbedEditItemDialogFragment d = dialog(f, "add");
        ((EditText) d.getView().findViewById(R.id.editText_item_text)).setText(text);
        ((EditText) d.getView().findViewById(R.id.editText_item_remark)).setText(remark);
        d.getView().findViewById(R.id.button_save).performClick();
        // Runs the queued save so that the adapter and the database hold the new item when add
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> texts(ItemListFragment f) {
        List<String> r = new ArrayList<>();
        // Reads the adapter's data, not the views, so it also covers rows scrolled out of sight
        // and rows a filter leaves out.
        for (ShoppingListItem i : f.mElements) r.add(i.text);
        return r;
    }

    List<String> serverTexts() throws Exception {
        List<String> r = new ArrayList<>();
        // Only the signed-in profile's items count, taken from the current ServiceState snapshot.
        for (ServiceState.Item i : state().itemsOf(me())) r.add(i.text);
        return r;
    }

    /** The row's view once the list has been laid out anew. */
    View row(ItemListFragment f, int position) {
        // Running 100 ms of looper time lets a pending layout pass and short animations finish
        // before the child views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = f.mListView;
        // A ListView only has children for visible rows, so the child index is the adapter
        // position minus the first visible one. For example, position 5 with rows 3 onward visible
        // is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    String shown(ItemListFragment f, int position) {
        return ((TextView) row(f, position).findViewById(R.id.textView_entry)).getText().toString();
    }

    static void touch(ListView list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal; the list only reads position and action from these
        // synthetic events.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Swipes the row at the adapter position half the list's width to the right or left. */
    void swipe(ItemListFragment f, int position, boolean right) {
        ListView list = f.mListView;
        // Both row() calls idle the looper first, so top and height come from a finished layout.
        float x = list.getWidth() / 2f, y = row(f, position).getTop() + row(f, position).getHeight() / 2f;
        // Ends one pixel inside the edge. With a width of 480, x starts at 240, the middle move
        // goes to 359.5 and the release is at 479 for a right swipe, or 1 for a left one.
        float to = right ? list.getWidth() - 1 : 1;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The intermediate move makes the gesture exceed the touch slop before reaching the end,
        // as a real finger would.
        touch(list, MotionEvent.ACTION_MOVE, (x + to) / 2, y);
        touch(list, MotionEvent.ACTION_MOVE, to, y);
        touch(list, MotionEvent.ACTION_UP, to, y);
        // A full second lets the swipe-out animation and the status change it triggers complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Long-presses the row at one adapter position and drags it onto the middle of another. */
    void drag(ItemListFragment f, int from, int to) {
        ListView list = f.mListView;
        float x = list.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, row(f, from).getTop() + row(f, from).getHeight() / 2f);
        // Holding past the long-press and tap timeouts, plus 100 ms of margin, makes the list
        // treat the touch as a long press that starts dragging, not as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        // Measured after the long press, since starting the drag may have laid the rows out again.
        float y = row(f, to).getTop() + row(f, to).getHeight() / 2f;
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsAreAddedEditedAndDeleted() throws Exception {
        // Every test signs up with its own address, so no account carries items over from another
        // test.
        open("list-items@example.org");
        add(toBuy, "Milk", "2 l");
        View r = row(toBuy, 0);
        assertEquals("Milk", ((TextView) r.findViewById(R.id.textView_entry)).getText().toString());
        assertEquals("2 l", ((TextView) r.findViewById(R.id.textView_remarks)).getText().toString());
        // A new account's list is stored with id 1, the id every test here loads.
        ShoppingList stored = ShoppingListDatabase.getInstance(main).loadShoppingList(1L);
        assertEquals("Milk", stored.items.get(0).text);
        sync();
        assertEquals(List.of("Milk"), serverTexts());

        // A click on a row opens the same dialog class, but under the "edit" tag.
        toBuy.mListView.performItemClick(row(toBuy, 0), 0, 0);
        TabbedEditItemDialogFragment d = dialog(toBuy, "edit");
        ((EditText) d.getView().findViewById(R.id.editText_item_text)).setText("Oat milk");
        d.getView().findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oat milk", ((TextView) row(toBuy, 0).findViewById(R.id.textView_entry)).getText().toString());
        assertEquals("Oat milk", ShoppingListDatabase.getInstance(main).loadShoppingList(1L).items.get(0).text);
        sync();
        assertEquals(List.of("Oat milk"), serverTexts());

        toBuy.mListView.performItemClick(row(toBuy, 0), 0, 0);
        dialog(toBuy, "edit").getView().findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, toBuy.mElements.size());
        // The deleted item stays in the stored list with its deleted flag set while it leaves the
        // adapter. The following sync then removes it from the server's list.
        assertTrue(ShoppingListDatabase.getInstance(main).loadShoppingList(1L).items.get(0).deleted);
        sync();
        assertEquals(List.of(), serverTexts());

        // Saving an empty text stores the app's default entry text in its place.
        add(toBuy, "", "");
        assertEquals(main.getString(R.string.empty_entry_default_text),
                ShoppingListDatabase.getInstance(main).loadShoppingList(1L).items.get(0).text);
    }

    @Test
    public void aChoiceInTheEditDialogOutlastsARotation() throws Exception {
        open("list-turn@example.org");
        // A category saved straight into the database before the dialog opens, so the categories
        // tab has an entry to pick.
        ShoppingListDatabase.getInstance(main).saveCategory(new Category(0, 0, me(), "Dairy", 1, false));
        add(toBuy, "Milk", "");
        toBuy.mListView.performItemClick(row(toBuy, 0), 0, 0);
        TabbedEditItemDialogFragment d = dialog(toBuy, "edit");
        d.getView().findViewById(R.id.button_tab_item_categories).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(d.getView(), "Dairy").getParent()).performClick();

        main = (MainActivity) AppHost.recreate(main);
        lists = (ShoppingListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The dialog was opened through toBuy's fragment manager, which is the list screen's child
        // manager. That is why it is looked up there after recreation.
        d = (TabbedEditItemDialogFragment) lists.getChildFragmentManager().findFragmentByTag("edit");
        View dairy = (View) find(d.getView(), "Dairy").getParent();
        // The selection mark must still show, which means the choice was kept across the rebuild
        // and not reset to the stored state.
        assertEquals(View.VISIBLE, dairy.findViewById(R.id.imageView_selected).getVisibility());
    }

    @Test
    public void aSwipeMovesAnItemToAvailableAndBack() throws Exception {
        open("list-swipe@example.org");
        add(toBuy, "Bread", "");
        add(toBuy, "Eggs", "");
        // A right swipe on "Bread" gives it status 1, moving it into available both on screen and
        // in storage.
        swipe(toBuy, 0, true);
        assertEquals(List.of("Eggs"), texts(toBuy));
        assertEquals(List.of("Bread"), texts(available));
        assertEquals("Bread", shown(available, 0));
        assertEquals(1, item("Bread", ShoppingListDatabase.getInstance(main).loadShoppingList(1L).items).status);
        sync();
        assertEquals(1, serverItem("Bread").status);

        swipe(available, 0, false);
        // Swiped back, the item is appended at the end of the to-buy list, after "Eggs".
        assertEquals(List.of("Eggs", "Bread"), texts(toBuy));
        assertEquals(List.of(), texts(available));
        sync();
        assertEquals(0, serverItem("Bread").status);
    }

    @Test
    public void dragAndSortsReorderTheItems() throws Exception {
        open("list-order@example.org");
        add(toBuy, "b", "");
        add(toBuy, "A", "");
        add(toBuy, "c", "");
        // Items are appended in the order added (b, A, c); dragging position 2 onto 0 moves "c" to
        // the top.
        drag(toBuy, 2, 0);
        assertEquals(List.of("c", "b", "A"), texts(toBuy));
        assertEquals("c", shown(toBuy, 0));
        sync();
        // The order must survive the round trip to the server.
        assertEquals(List.of("c", "b", "A"), texts(toBuy));

        toBuy.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_alpha));
        // "A" comes before "b" and "c".
        assertEquals(List.of("A", "b", "c"), texts(toBuy));
        assertEquals("A", shown(toBuy, 0));

        long now = System.currentTimeMillis();
        // Dates one, two and three seconds old, so that sorting by date gives b, c, A, the newest
        // first.
        item("b", toBuy.mElements).lastModificationDate = new Date(now - 1000);
        item("c", toBuy.mElements).lastModificationDate = new Date(now - 2000);
        item("A", toBuy.mElements).lastModificationDate = new Date(now - 3000);
        toBuy.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_date));
        assertEquals(List.of("b", "c", "A"), texts(toBuy));
        ShoppingList stored = ShoppingListDatabase.getInstance(main).loadShoppingList(1L);
        // The stored list is brought into order by its saved positions, which shows the date sort
        // was written through to the database.
        stored.sortItemsByPositions();
        assertEquals("b", stored.items.get(0).text);
        assertEquals("A", stored.items.get(2).text);
    }

    /** A screen tall enough to show more rows than the 16 views the list keeps. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void aListTallerThanItsViewCacheScrollsDownAndBack() throws Exception {
        open("list-tall@example.org");
        // With the h2000dp qualifier, the 24 rows mostly fit on screen at once.
        for (int i = 0; i < 24; i++) add(toBuy, "Item " + i, "");
        ListView list = toBuy.mListView;
        int rowHeight = row(toBuy, 0).getHeight();
        assertTrue(list.getChildCount() > 16);
        // Scrolling three rows down and back makes the list recycle and rebind rows, after which
        // every visible row must show its own text.
        list.scrollListBy(3 * rowHeight);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollListBy(-3 * rowHeight);
        for (int p = list.getFirstVisiblePosition(); p <= list.getLastVisiblePosition(); p++)
            assertEquals("Item " + p, shown(toBuy, p));
    }

    @Test
    public void aFilterShowsItsCategoryAndSwipeAndDragActOnTheItemTouched() throws Exception {
        open("list-filter@example.org");
        ShoppingListDatabase db = ShoppingListDatabase.getInstance(main);
        Category fruit = new Category(0, 0, me(), "Fruit", 1, false);
        db.saveCategory(fruit);
        add(toBuy, "Apple", "");
        add(toBuy, "Soap", "");
        add(toBuy, "Pear", "");
        // Apple and Pear get the category "Fruit"; Soap stays without one.
        db.storeItemCategories(item("Apple", toBuy.mElements), List.of(fruit));
        db.storeItemCategories(item("Pear", toBuy.mElements), List.of(fruit));

        toBuy.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_categories));
        // Picking the entry at index 1 of the filter dialog applies the "Fruit" filter, as the
        // asserts below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Apple", "Pear"), texts(toBuy));
        // With a filter active, position 0 holds a header with the category name, so item rows
        // start at position 1 ("Apple" at 1, "Pear" at 2).
        assertEquals("Fruit", ((TextView) row(toBuy, 0).findViewById(R.id.textView_category_filter_name)).getText().toString());
        assertEquals("Apple", shown(toBuy, 1));

        // Positions count the header: dragging 2 onto 1 moves "Pear" above "Apple".
        drag(toBuy, 2, 1);
        assertEquals(List.of("Pear", "Apple"), texts(toBuy));
        // Position 1 is now "Pear", while index 1 of the unfiltered list (Apple, Soap, Pear) would
        // be "Soap". The swipe must act on the touched row.
        swipe(toBuy, 1, true);
        assertEquals(List.of("Apple"), texts(toBuy));
        assertEquals(List.of("Pear"), texts(available));
        assertEquals(1, item("Pear", db.loadShoppingList(1L).items).status);
    }

    @Test
    public void anItemSharedWithAFriendAppearsOnTheFriendsAccount() throws Exception {
        open("list-bea@example.org");
        long bea = me();
        // Signing up a second user in the same process needs fresh singletons, just as at the
        // start of each test.
        AppHost.dropSingletons();
        open("list-al@example.org");
        long al = me();
        // Al asks for the friendship and Bea confirms it on the server side, so Bea is listed in
        // Al's friends tab.
        FriendsHost.of(state().account(al)).profile("add_friendship", bea);
        FriendsHost.of(state().account(bea)).profile("confirm_friendship", al);

        toBuy.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        TabbedEditItemDialogFragment d = dialog(toBuy, "add");
        ((EditText) d.getView().findViewById(R.id.editText_item_text)).setText("Cake");
        d.getView().findViewById(R.id.button_tab_item_friends).performClick();
        // The friends tab fills in asynchronously; the wait returns once Bea's name is shown.
        AppHost.waitFor(() -> find(d.getView(), "list-bea") != null);
        ((View) find(d.getView(), "list-bea").getParent()).performClick();
        d.getView().findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sync();
        assertNotNull(item("Cake", toBuy.mElements));
        // The server copy must list Bea's profile id among the item's shared profiles.
        assertTrue(serverItem("Cake").sharedProfileIds.contains(bea));

        AppHost.dropSingletons();
        open("list-bea@example.org");
        // Signed in as Bea, the synced list must contain the item Al shared.
        assertEquals(List.of("Cake"), texts(toBuy));

        // Without a stored profile to load, the row shows its friends and the last one to change it
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove(PreferenceConstants.PREF_PROFILE).commit();
        // Reopening the list screen rebuilds its fragments, so show() picks up the new children.
        show(ScreenSteps.open(main, R.string.navigation_item_shopping_list));
        // Lays the first row out before settling, so that the loads its binding starts are
        // awaited. The count below is then read after the row is laid out again.
        row(toBuy, 0);
        ScreenSteps.settle();
        assertEquals(2, ((ViewGroup) row(toBuy, 0).findViewById(R.id.friendsIndicatorLayout)).getChildCount());
    }

    @Test
    public void theSpinnersStopWhenNoListIsStoredAndTheDeviceIsOffline() throws Exception {
        open("list-offline@example.org");
        // Leaves the list screen so that it loads anew when the back press returns to it.
        ScreenSteps.open(main, R.string.navigation_item_categories);
        ScreenSteps.settle();
        ShoppingListDatabase.getInstance(main).deleteShoppingList(1L);
        // Clearing the active network makes the device look offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.onBackPressed();
        ScreenSteps.settle();
        // With no stored list and no network, loading fails; both spinners must stop instead of
        // running on.
        assertFalse(toBuy.mSwipeRefreshLayout.isRefreshing());
        assertFalse(available.mSwipeRefreshLayout.isRefreshing());
    }

    static TextView find(View v, String text) {
        // Depth-first search of the view tree for a TextView whose text matches exactly; null when
        // none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static ShoppingListItem item(String text, List<ShoppingListItem> items) {
        // Returns the first item with this text, or null; the tests give each item a distinct
        // text.
        for (ShoppingListItem i : items) if (text.equals(i.text)) return i;
        return null;
    }

    ServiceState.Item serverItem(String text) throws Exception {
        // Looks in a fresh service snapshot each time, so the result reflects the last sync.
        for (ServiceState.Item i : state().itemsOf(me())) if (text.equals(i.text)) return i;
        return null;
    }
}

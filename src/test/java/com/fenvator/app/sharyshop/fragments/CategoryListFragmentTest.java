/*
 * Exercises the category list screen and the item dialog against the service state reached through
 * AppHost. Categories are added, renamed, reordered by drag and deleted, and an item gets a
 * category when it is added to the shopping list. Each step is checked against the service records
 * for the profile, the list adapter, or the local ShoppingListDatabase.
 */
package com.fenvator.app.sharyshop.fragments;

import static com.fenvator.app.sharyshop.ScreenSteps.confirm;
import static com.fenvator.app.sharyshop.ScreenSteps.dialog;
import static com.fenvator.app.sharyshop.ScreenSteps.dragDown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.ScreenSteps;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import webservice.ServiceState;

@RunWith(RobolectricTestRunner.class)
public class CategoryListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singletons left by an earlier test.
        AppHost.dropSingletons();
    }

    /**
     * Lists names by the 1-based position field. For each p from 1 to the list size, it appends
     * every category at that position. For example, Fruit at 2, Drinks at 1 and Tea at 3 give
     * Drinks, Fruit, Tea. A position outside 1 to size is skipped, and a duplicated position adds
     * both names.
     */
    private static List<String> names(List<ServiceState.Category> categories) {
        List<String> r = new ArrayList<>();
        for (int p = 1; p <= categories.size(); p++)
            for (ServiceState.Category c : categories)
                if (c.position == p)
                    r.add(c.categoryName);
        return r;
    }

    private static List<String> shown(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((Category) list.getAdapter().getItem(i)).categoryName);
        return r;
    }

    /**
     * The same dialog, tagged "edit", serves both adding and renaming. This helper fills its name
     * and saves.
     */
    private static void saveName(MainActivity main, String name) {
        View dialog = dialog(main.getSupportFragmentManager(), "edit");
        ((EditText) dialog.findViewById(R.id.editText_category_name)).setText(name);
        dialog.findViewById(R.id.button_save).performClick();
    }

    @Test
    public void categoriesAreAddedRenamedReorderedAndDeletedOnTheService() throws Exception {
        final MainActivity main = (MainActivity) AppHost.signUp("cat.list@example.org", "secret1", "Cat");
        final long me = AppHost.service().state().account("cat.list@example.org").profileId;
        final CategoryListFragment screen = ScreenSteps.open(main, R.string.navigation_item_categories);
        ScreenSteps.settle();

        // The third, empty name checks that an unnamed category gets the default name from the
        // resources.
        for (String name : new String[]{"Fruit", "Drinks", ""}) {
            shadowOf(main).clickMenuItem(R.id.action_add);
            saveName(main, name);
            // Settling after each save lets it finish before the next menu click opens a new
            // dialog.
            ScreenSteps.settle();
        }
        final String unnamed = main.getString(R.string.category_empty_default_name);
        // Waits until three categories with positions 1 to 3 are on the service.
        AppHost.waitFor(() -> names(AppHost.service().state().categoriesOf(me)).size() == 3);
        assertEquals(List.of("Fruit", "Drinks", unnamed), names(AppHost.service().state().categoriesOf(me)));

        ListView list = screen.listView;
        // Tapping row 1, Drinks, opens its edit dialog for the rename.
        list.performItemClick(list.getChildAt(1), 1, 1);
        saveName(main, "Beverages");
        ScreenSteps.settle();
        // Dragging row 0, Fruit, down swaps it with Beverages. This check covers only the adapter.
        dragDown(list, 0);
        assertEquals(List.of("Beverages", "Fruit", unnamed), shown(list));

        // Row 2 holds the unnamed category, which is deleted after confirmation.
        list.performItemClick(list.getChildAt(2), 2, 2);
        dialog(main.getSupportFragmentManager(), "edit").findViewById(R.id.button_delete).performClick();
        confirm();
        ScreenSteps.settle();
        screen.onRefresh();
        // After the refresh, the service must hold only Beverages and Fruit, in the dragged order.
        AppHost.waitFor(() -> names(AppHost.service().state().categoriesOf(me)).equals(List.of("Beverages", "Fruit")));
        AppHost.waitFor(() -> List.of("Beverages", "Fruit").equals(shown(list)));
        assertEquals(2, ShoppingListDatabase.getInstance(main).getCategories().size());
        assertEquals("Beverages", ((TextView) list.getChildAt(0).findViewById(R.id.textView_item)).getText().toString());
    }

    @Test
    public void anItemIsPutInACategoryFromTheItemDialog() throws Exception {
        final MainActivity main = (MainActivity) AppHost.signUp("cat.item@example.org", "secret1", "Cat");
        final long me = AppHost.service().state().account("cat.item@example.org").profileId;
        ShoppingListDatabase db = ShoppingListDatabase.getInstance(main);
        // The category is saved only in the local database; the service does not hold it yet.
        db.saveCategory(new Category(0, 0, me, "Dairy", 1, false));
        // After sign-up, the shopping list fragment is the one in content_frame.
        final ShoppingListFragment screen = (ShoppingListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // isRefreshing is private, so it is read through reflection. Waiting until the list is
        // loaded and no refresh is running keeps the add from racing the first load.
        final Field refreshing = ShoppingListFragment.class.getDeclaredField("isRefreshing");
        refreshing.setAccessible(true);
        AppHost.waitFor(() -> screen.mShoppingList != null && !refreshing.getBoolean(screen));

        shadowOf(main).clickMenuItem(R.id.action_add);
        View dialog = dialog(screen.getChildFragmentManager(), "add");
        ((EditText) dialog.findViewById(R.id.editText_item_text)).setText("Milk");
        dialog.findViewById(R.id.button_tab_item_categories).performClick();
        // The dialog view is fetched again after switching to the categories tab, before its
        // category row is used.
        dialog = dialog(screen.getChildFragmentManager(), "add");
        ((View) dialog.findViewById(R.id.textView_category).getParent()).performClick();
        dialog.findViewById(R.id.button_save).performClick();

        assertEquals("Milk", screen.mShoppingList.items.get(0).text);
        assertEquals("Dairy", db.getCategoriesOfShoppingListItem(screen.mShoppingList.items.get(0)).get(0).categoryName);
        // Each poll calls refresh so the screen syncs again. Polling ends once the service holds
        // one category link for the profile.
        AppHost.waitFor(() -> {
            screen.refresh();
            return AppHost.service().state().categoryLinksOf(me).size() == 1;
        });
        ServiceState.CategoryLink link = AppHost.service().state().categoryLinksOf(me).get(0);
        // The link must use the service's ids for both the category and the item, so the locally
        // made category reached the service as well.
        assertEquals(AppHost.service().state().categoriesOf(me).get(0).categoryId, link.categoryId);
        assertEquals("Dairy", AppHost.service().state().categoriesOf(me).get(0).categoryName);
        assertEquals((long) AppHost.service().state().itemsOf(me).get(0).shoppingListItemId, link.shoppingListItemId);
        assertEquals("Milk", AppHost.service().state().itemsOf(me).get(0).text);
    }
}

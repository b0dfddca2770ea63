/*
 * Shows the user's shopping categories in a drag-reorderable list, opens an edit dialog to add,
 * rename or delete one, and keeps the list in step with the local database and the server.
 * refresh() runs a background task that first publishes the categories stored in the database,
 * then uploads local changes and downloads the server's copy, and replaces the list again only
 * when both steps succeed. The adapter, the swap listener and the dialog callbacks all share the
 * categories field, which is replaced wholesale rather than edited. refresh() does nothing until
 * onCreate has loaded the profile and database, and pull-to-refresh is switched off while a row is
 * being dragged.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListNetworkManager;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.fragments.categories.EditCategoryDialogFragment;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.DynamicListView;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

import java.util.Collections;
import java.util.List;

public class CategoryListFragment extends SharyShopFragment implements Refreshable, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    SwipeRefreshLayout swipeRefreshLayout;
    DynamicListView listView;
    /**
     * Starts as an empty list so the adapter reports zero rows before the first load; refresh
     * swaps in a new list object each time.
     */
    List<Category> categories = Collections.emptyList();
    CategoriesAdapter adapter;
    Profile profile;
    ShoppingListDatabase shoppingListDatabase;
    boolean isDragging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // May be null when no profile is stored, in which case every refresh only stops the
        // spinner.
        profile = Profile.loadFromPreferences(activity);
        shoppingListDatabase = ShoppingListDatabase.getInstance(activity);
        adapter = new CategoriesAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        listView = (com.fenvator.app.sharyshop.ui.DynamicListView) rootView.findViewById(android.R.id.list);
        listView.setDrawCellBorder(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3, R.color.refresh_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The spinner is switched on before the first load so it shows during the initial sync;
        // onPostExecute, or the early return in refresh, switches it off again.
        swipeRefreshLayout.setRefreshing(true);
        refresh();
        // Keeps the list order and the stored position values in step: the two categories exchange
        // their position values, both are saved, and they trade places in the list. Example: if
        // the row at 0 holds position 1 and the row at 1 holds position 2, the first gets 2, the
        // second gets 1, and the list becomes second, first.
        listView.setOnSwapListener(new DynamicListView.OnSwapListener() {
            @Override
            public void onSwap(int position1, int position2) {
                //update position in objects and database
                final Category firstC = categories.get(position1);
                int firstPos = firstC.position;
                final Category secondC = categories.get(position2);
                firstC.position = secondC.position;
                secondC.position = firstPos;
                shoppingListDatabase.saveCategory(firstC);
                shoppingListDatabase.saveCategory(secondC);
                categories.set(position1, secondC);
                categories.set(position2, firstC);
                // The tracking call runs on its own thread instead of the UI thread that is
                // handling the drag.
                new Thread() {
                    public void run() {
                        EasyTracker.getTracker().trackEvent(
                                "category",
                                "entry",
                                TrackingConstants.CategoryListEventCategory.EventEntry.Label.move,
                                1L,
                                "first_card", firstC,
                                "second_card", secondC);
                    }
                }.start();
                // Redraws the rows so they show the swapped entries.
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While a row is dragged, pull-to-refresh is disabled so a downward drag cannot
                // start a sync; onDragFinished enables it again. Returning false leaves the long
                // press unconsumed.
                isDragging = true;
                swipeRefreshLayout.setEnabled(false);
                return false;
            }
        });

        listView.setOnDragEndedListener(new DynamicListView.OnDragEndedListener() {
            @Override
            public void onDragFinished() {
                isDragging = false;
                swipeRefreshLayout.setEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        ActionBar actionBar = getActionBar(activity);
        if (null != actionBar) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Nothing is saved here; the list is rebuilt from the database by the refresh in onCreateView.
     */
    @Override
    public void onSaveFragmentInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        EasyTracker.getTracker().trackEvent(
                "screen",
                "show",
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.category_list,
                1L,
                "");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.category_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        // When detached from an activity the click is consumed and nothing happens.
        if (null == activity) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_add:
                //add
                final Profile profile = Profile.loadFromPreferences(activity);
                if (profile == null) {
                    Toast.makeText(activity, R.string.err_failed_loading_profile, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The fifth argument is one more than the number of categories shown, e.g. 4 when
                // three are listed.
                Category category = new Category(0, 0, profile.profileId, null, categories.size() + 1, false);

                Bundle args = new Bundle();
                args.putParcelable(EditCategoryDialogFragment.ARG_CATEGORY, category);
                args.putString(EditCategoryDialogFragment.ARG_TITLE, getString(R.string.title_add_category));
                // The add dialog hides its delete button; the edit dialog in onItemClick shows it.
                args.putBoolean(EditCategoryDialogFragment.ARG_HIDE_DELETE_BUTTON, true);

                EditCategoryDialogFragment editDialog = new EditCategoryDialogFragment();
                editDialog.setArguments(args);
                // Both callbacks ignore a null category, write the change to the database and then
                // call refresh, which reloads the list and syncs with the server. A save is
                // tracked with the create label.
                editDialog.setOnCategoryModifiedListener(new EditCategoryDialogFragment.OnCategoryModifiedListener() {
                    @Override
                    public void onDelete(Category category) {
                        if (null == category) {
                            return;
                        }
                        ShoppingListDatabase.getInstance(activity).deleteCategory(category);
                        refresh();
                        EasyTracker.getTracker().trackEvent(
                                "category",
                                "entry",
                                TrackingConstants.CategoryListEventCategory.EventEntry.Label.delete,
                                1L,
                                "category", category);
                    }

                    @Override
                    public void onModified(Category category) {
                        if (null == category) {
                            return;
                        }
                        ShoppingListDatabase.getInstance(activity).saveCategory(category);
                        refresh();
                        EasyTracker.getTracker().trackEvent(
                                "category",
                                "entry",
                                TrackingConstants.CategoryListEventCategory.EventEntry.Label.create,
                                1L,
                                "category", category);
                    }
                });
                editDialog.show(getFragmentManager(), "edit");
                return true;
        }
        // Any other menu item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        // Comes from the adapter's getItem, so it is the entry at that index in the categories
        // field.
        final Category category = (Category) parent.getItemAtPosition(position);
        if (null == category) {
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable(EditCategoryDialogFragment.ARG_CATEGORY, category);
        args.putString(EditCategoryDialogFragment.ARG_TITLE, getString(R.string.title_edit_category));
        args.putBoolean(EditCategoryDialogFragment.ARG_HIDE_DELETE_BUTTON, false);

        EditCategoryDialogFragment editDialog = new EditCategoryDialogFragment();
        editDialog.setArguments(args);
        // Same handling as the add dialog: write to the database, then refresh, then track; a save
        // is tracked as create here too.
        editDialog.setOnCategoryModifiedListener(new EditCategoryDialogFragment.OnCategoryModifiedListener() {
            @Override
            public void onDelete(Category category) {
                if (null == category) {
                    return;
                }
                ShoppingListDatabase.getInstance(activity).deleteCategory(category);
                refresh();
                EasyTracker.getTracker().trackEvent(
                        "category",
                        "entry",
                        TrackingConstants.CategoryListEventCategory.EventEntry.Label.delete,
                        1L,
                        "category", category);
            }

            @Override
            public void onModified(Category category) {
                if (null == category) {
                    return;
                }
                ShoppingListDatabase.getInstance(activity).saveCategory(category);
                refresh();
                EasyTracker.getTracker().trackEvent(
                        "category",
                        "entry",
                        TrackingConstants.CategoryListEventCategory.EventEntry.Label.create,
                        1L,
                        "category", category);
            }
        });
        editDialog.show(getFragmentManager(), "edit");
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void refresh() {
        final Activity activity = getActivity();
        // Does nothing before onCreate has set profile and the database, or while detached from an
        // activity, but the spinner switched on for this refresh is switched off.
        if (null == activity || profile == null || shoppingListDatabase == null) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        new ParallelAsyncTask<Void, List<Category>, List<Category>>() {

            // Runs off the UI thread. The stored list is published first so rows appear at once.
            // The download runs only if the upload returned true, because of the short-circuit &&.
            @Override
            protected List<Category> doInBackground(Void... aVoid) {

                //first update from database
                publishProgress(shoppingListDatabase.getCategories());

                //start synchronization in background
                boolean success = ShoppingListNetworkManager.uploadModifiedCategoryInformation(activity, profile)
                        && ShoppingListNetworkManager.downloadCategoryInformation(activity, profile);

                // A null result means the sync failed, and the list already shown from the
                // database stays in place.
                return success ? shoppingListDatabase.getCategories() : null;
            }

            @Override
            protected void onProgressUpdate(List<Category>... values) {
                // Runs on the UI thread; a null or missing list is ignored so the current rows
                // stay.
                if (null != values && values.length > 0) {
                    if (null != values[0]) {
                        categories = values[0];
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Category> categories) {
                // The spinner stops whether or not the sync succeeded.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (null != categories) {
                    // The qualified name is needed because the parameter hides the field of the
                    // same name.
                    CategoryListFragment.this.categories = categories;
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Reads the fragment's categories field on every call, so assigning a new list and calling
     * notifyDataSetChanged is enough to show it.
     */
    class CategoriesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row index, so it does not follow a category when rows are
            // swapped.
            return i;
        }

        @Override
        public Category getItem(int position) {
            return categories.get(position);
        }

        private LayoutInflater inflater;

        /**
         * Created on the first getView from the activity attached at that moment, not when the
         * adapter is built in onCreate.
         */
        private LayoutInflater getInflater() {
            if (inflater == null) {
                inflater = LayoutInflater.from(getActivity());
            }
            return inflater;
        }

        class ViewHolder {
            TextView tvTitle;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
            // inflated and tagged, so findViewById runs once per inflated row.
            ViewHolder holder = null;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            }
            if (holder == null) {
                view = getInflater().inflate(R.layout.item_category, viewGroup, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.tvTitle = (TextView) view.findViewById(R.id.textView_item);
            }

            final Category category = getItem(i);
            holder.tvTitle.setText(category.categoryName);

            return view;
        }
    }

}

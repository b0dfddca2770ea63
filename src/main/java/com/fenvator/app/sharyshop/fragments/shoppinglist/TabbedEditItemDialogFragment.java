/*
 * Shows a dialog for editing one shopping list item on three pages that share a single list view:
 * the item's text and remark, the friends it is shared with, and its categories. onCreate reads
 * the item from the arguments and fills itemText, itemRemark and the adapter's selections, either
 * from the item or from saved state. It also requests the friend list, which comes back through
 * onUsersLoaded. The tab buttons set currentTab, and the inner adapter reads that field to choose
 * its row count and row view type, so every tab switch calls notifyDataSetChanged. Save copies the
 * edited values into the item and passes it, with the chosen categories, to the listener; delete
 * asks for confirmation first.
 */
package com.fenvator.app.sharyshop.fragments.shoppinglist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListItem;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.fragments.FriendshipFragment;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.ui.ScrollerListView;
import com.fenvator.app.sharyshop.utils.SparseLongArray;
import com.fenvator.app.sharyshop.utils.SparseLongBooleanArray;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements a dialog to edit or delete a shopping list item
 */
public class TabbedEditItemDialogFragment extends DialogFragment implements
        Refreshable, UserCache.OnUsersLoadedListener, View.OnClickListener {

    
    static final String TAG = TabbedEditItemDialogFragment.class.getSimpleName();
    
    /**
     * Argument keys are prefixed with the fully qualified class name so they cannot collide with
     * other keys in the same bundle; the item argument must be a parcelable ShoppingListItem, the
     * title a string and the hide flag a boolean.
     */
    public static final String ARG_SHOPPING_LIST_ITEM =  TabbedEditItemDialogFragment.class.getName() + ".item";
    public static final String ARG_TITLE =  TabbedEditItemDialogFragment.class.getName() + ".title";
    public static final String ARG_HIDE_DELETE_BUTTON =  TabbedEditItemDialogFragment.class.getName() + ".hide_delete_button";
    
    Button tabArticle, tabFriends, tabCategories;
    Button saveButton;
    Button deleteButton;
    Button friendsCategoriesButton;
    ScrollerListView listView;
    /** Current tab / page in the {@link #listView} */
    int currentTab = 0;   // 0 = text, 1 = friends, 2 = categories
    
    /**
     * The item being edited, taken from the arguments; within this class its fields are changed
     * only by saveItemData, so closing the dialog without saving leaves it as it was.
     */
    ShoppingListItem item;
    boolean hideDeleteButton;
    FriendshipManager friendshipManager;
    EditItemAdapter adapter;
    UserImageCache userImageCache;
    TextView titleTextView;
    /** Default title */
    String defaultTitle;
    /** Current title (corresponds to what is shown) */
    String title;
    
    /** Utilized item texts */
    String itemText;
    /**
     * Working copies kept current by the text watchers in the text entry row and stored in the
     * state bundle, so edits survive both row recycling and recreation of the fragment.
     */
    String itemRemark;    
    /**
     * Receives the save, delete and finish callbacks; it may be null, in which case saving just
     * closes the dialog.
     */
    OnItemModifiedListener listener;
    
    
    /**
     * Callbacks through which a host learns the outcome; onModified gets the updated item together
     * with the categories selected in the dialog, not the categories stored for the item.
     */
    public interface OnItemModifiedListener {
        /** Called when the dialog fragment is destroyed. */
        void onModificationFinished();
        /** The user decided to modify/update the given item. */
        void onModified(ShoppingListItem item, List<Category> categories);
        /** The user decided to delete the given item. */
        void onDelete(ShoppingListItem item);
    }
    
    /**
     * Saves the instance state in the given bundle
     * 
     * @see Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's selections are stored first, then the working texts, the tab and the title
        // currently shown, under keys prefixed with the runtime class name; onCreate reads back
        // exactly these keys.
        adapter.saveState(outState);
        String clsName = this.getClass().getName();
        outState.putString(clsName + ".itemText", itemText);
        outState.putString(clsName + ".itemRemark", itemRemark);
        outState.putInt(clsName + ".currentTab", currentTab);
        outState.putString(clsName + ".title", title);
    }
    
    
    /**
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity context = getActivity();
        
        // Missing arguments leave item null, which is handled as the error case below.
        Bundle args = this.getArguments();
        if (args != null) {
            item = args.getParcelable(ARG_SHOPPING_LIST_ITEM);
            title = defaultTitle = args.getString(ARG_TITLE);
            hideDeleteButton = args.getBoolean(ARG_HIDE_DELETE_BUTTON);
        }
        
        // Without an item there is nothing to edit, so the error is tracked and logged and the
        // dialog closes; the state-loss variant lets the dismissal go through even if the state
        // was already saved.
        if (item == null) {
            EasyTracker.getTracker().trackErrorEvent("shopping_list", "entry", 
                    TrackingConstants.ShoppingListEventCategory.EventEntry.Label.error, 1L, "No item provided");
            Log.e(TAG, "No shopping list item provided!");
            
            dismissAllowingStateLoss();
            
        } else {
            // An empty or missing title argument falls back to the generic edit title;
            // defaultTitle keeps it so the text tab can restore it after a friends or categories
            // title was shown.
            if (Utils.isNullOrEmpty(title))
                title = defaultTitle = getString(R.string.title_edit_entry);

            // The working copies start from the item and are overwritten below when saved state
            // exists.
            itemText = item.text;
            itemRemark = item.remark;
            
            userImageCache = UserImageCache.getInstance(context);
            friendshipManager = FriendshipManager.getInstance(context);

            // The adapter is created before state is loaded because loadState writes its
            // selections into it.
            adapter = new EditItemAdapter(context);
            
            // Load state
            if (savedInstanceState != null) {
                adapter.loadState(savedInstanceState);
                String clsName = this.getClass().getName();
                itemText = savedInstanceState.getString(clsName + ".itemText");
                itemRemark = savedInstanceState.getString(clsName + ".itemRemark");
                currentTab = savedInstanceState.getInt(clsName + ".currentTab");
                title = savedInstanceState.getString(clsName + ".title"); 
            }

            // Get friends
            if (adapter.getFriends() == null) {
                // Loading is requested only while the adapter reports no friend list; the result
                // is delivered to onUsersLoaded because this fragment is passed as the listener.
                friendshipManager.loadConfirmedFriends(false, this);
            }


            // Markiere die zugeteilten
            // A restored dialog keeps the selections loadState brought back.
            if (savedInstanceState == null && item.sharedProfileIds != null) {
                // Every profile id the item is already shared with becomes a selected entry; for
                // example, ids [4, 7] give {4→true, 7→true}.
                SparseLongBooleanArray selectedFriends = new SparseLongBooleanArray(item.sharedProfileIds.size());
                for (long profId : item.sharedProfileIds) {
                    selectedFriends.put(profId, true);
                }
                adapter.setSelectedFriends(selectedFriends);
            }
            
            // Mark current categories
            if (savedInstanceState == null)
                adapter.setSelectedCategories(ShoppingListDatabase.getInstance(context).getCategoriesOfShoppingListItem(item));
        }
    }

    
    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false because the dialog attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_edit_item_tabbed, container, false);

        listView = (ScrollerListView)view.findViewById(android.R.id.list);

        listView.setAdapter(adapter);
        
        titleTextView = (TextView)view.findViewById(R.id.textView_header);
        // title may already be a restored tab title here; updateCurrentTab below sets it again to
        // match the current tab.
        if (!Utils.isNullOrEmpty(title))
            titleTextView.setText(title);

        
        tabArticle = (Button)view.findViewById(R.id.button_tab_item_texts);
        tabFriends = (Button)view.findViewById(R.id.button_tab_item_friends);
        tabCategories = (Button)view.findViewById(R.id.button_tab_item_categories);
        tabArticle.setOnClickListener(this);
        tabFriends.setOnClickListener(this);
        tabCategories.setOnClickListener(this);
        
        
        deleteButton = (Button) view.findViewById(R.id.button_delete);
        saveButton = (Button) view.findViewById(R.id.button_save);
        friendsCategoriesButton = (Button) view.findViewById(R.id.button_friends_categories);
        
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        friendsCategoriesButton.setOnClickListener(this);
        
        
        // Hidden with GONE so the remaining buttons take up its space.
        if (hideDeleteButton)
            deleteButton.setVisibility(View.GONE);
        
        
        // Applies the restored or initial tab: marks its button as selected, rebuilds the list and
        // sets the title and the extra button.
        updateCurrentTab(currentTab);
        

        return view;
    }
    
    /**
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        try {
            // Removing the title bar must be requested before the dialog's content is set; a
            // failure is only tracked, so the dialog still opens, with its title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            EasyTracker.getTracker().trackExceptionEvent("shopping_list", "entry", 
                    TrackingConstants.ShoppingListEventCategory.EventEntry.Label.error, 
                    1L, e);
        }
        
        // Panning keeps the focused text field visible above the soft keyboard instead of resizing
        // the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    /**
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // On every resume, friends are synchronized without forcing; the public refresh() forces
        // it.
        this.refresh(false);
        EasyTracker.getTracker().trackEvent("screen", "show", 
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.shopping_list_item, 
                1L, 
                "item", item, 
                "title", title, 
                "hide_delete", hideDeleteButton);
    }
    
    /**
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {

        // The host is told the dialog is finished before the fragment's own teardown, whether the
        // user saved, deleted or closed it another way.
        if (listener != null)
            listener.onModificationFinished();
        
        super.onDestroy();
    }

    
    
    /**
     * Stores the title even before the view exists; onCreateView applies the stored value once it
     * has found the header text view.
     */
    void setTitle(String title) {
        this.title = title;
        if (titleTextView != null)
            titleTextView.setText(title);
    }
    
    void setTitle(int rid) {
        setTitle(getString(rid));
    }
    
    /**
     * @see com.fenvator.app.sharyshop.ui.Refreshable#refresh()
     */
    @Override
    public void refresh() {
        refresh(true);
    }

    /**
     * Both refresh paths pass this fragment as the listener, so their results arrive in
     * onUsersLoaded.
     */
    private void refresh(boolean force) {
            friendshipManager.synchronizeAndLoadConfirmedFriends(force, this);
    }

    /**
     * @see com.fenvator.app.sharyshop.data.users.UserCache.OnUsersLoadedListener#onUsersLoaded(java.util.List, boolean)
     */
    @Override
    public void onUsersLoaded(List<User> users, boolean cached) {
        
        Activity activity = this.getActivity();
        // A result can arrive after the fragment has left its activity; in that case nothing is
        // updated.
        if (activity == null)
            return;

        // Wir unterdrücken Rückmeldung der gecachten Daten, damit unnötigen Blinkens vermieden wird
        if (users == null) {
            if (cached)
                return;
            else
                users = new ArrayList<User>();
        }
        // Sorted in place by name, ignoring case, so the caller's list is reordered; an ArrayList
        // is reused as it is, and any other list type is copied because the adapter takes an
        // ArrayList.
        Collections.sort(users, User.CMP_BY_NAME_CI);
        
        ArrayList<User> friends;
        if (users instanceof ArrayList<?>)
            friends = (ArrayList<User>) users;
        else
            friends = new ArrayList<User> (users);
        
        adapter.setFriends (friends); 
    }
    
    
    /**
     * This sets the listener for modifications and deletions of the given shopping list item.
     * By default, no listener is attached.
     * 
     * @param listener The new listener or null.
     */
    public void setOnItemModifiedListener(OnItemModifiedListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns the item modified listener.
     * @return The item modified listener or null.
     */
    public OnItemModifiedListener getOnItemModifiedListener() {
        return listener;
    }

    /**
     * A blank current text is shown in the question as the default empty-entry name. On yes, the
     * alert and then this dialog are dismissed and the listener gets the item; saveItemData is not
     * called first, so pending edits are not copied into it. On no, nothing happens.
     */
    private void confirmDeleteItem(final View view) {
        
        String itemName = itemText;
        if (itemName == null || itemName.trim().length() == 0)
            itemName = getString(R.string.empty_entry_default_text);
        
        new AlertDialog.Builder(view.getContext())
            .setTitle(R.string.title_delete)
            .setMessage(view.getContext().getString(R.string.fmt_s_question_really_delete_s, itemName))
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TabbedEditItemDialogFragment.this.
                        dismiss();
                    
                    if (listener != null)
                        listener.onDelete(item);
                    
                }
            })
            .show();
    }
    
    /**
     * Writes the working copies into the item. The watchers trim the text, so a name made only of
     * spaces ends up as the default empty-entry text. Only friend ids whose flag is true are kept;
     * for example, {3→true, 8→false} gives [3].
     */
    private void saveItemData() {
        
        if (itemText == null || itemText.length() == 0)
            itemText = getResources().getString(R.string.empty_entry_default_text);
        
        item.text = itemText;
        item.remark = itemRemark;
        SparseLongBooleanArray sharedWithFriends = adapter.getSelectedFriends();
        ArrayList<Long> sharedProfileIds = new ArrayList<Long>(sharedWithFriends.size());
        
        for (int i = 0; i < sharedWithFriends.size(); ++i) {
            if (sharedWithFriends.valueAt(i))
                sharedProfileIds.add(sharedWithFriends.keyAt(i));
        }
        item.sharedProfileIds = sharedProfileIds;        
    }
    
    /**
     * Maps currentTab to its button; a value outside 0 to 2 yields null, which callers check.
     */
    private Button getCurrentTabButton() {
        Button button = null;
        switch (currentTab) {
        case 0: button = tabArticle; break;
        case 1: button = tabFriends; break;
        case 2: button = tabCategories; break;
        }
        return button;
    }
    
    private void updateCurrentTab(int newCurrentTab) {
        
        // The old button must be found before currentTab changes, because getCurrentTabButton
        // reads that field; only then is the new button marked.
        Button button = getCurrentTabButton();
        if (button != null) button.setSelected(false);
        
        currentTab = newCurrentTab;
        button = getCurrentTabButton();
        if (button != null) button.setSelected(true);
        
        // This will reset the entire adapter
        adapter.notifyDataSetChanged();
        
        // Update title
        switch (newCurrentTab) {
        case 1: 
            friendsCategoriesButton.setText(R.string.button_friends_entry);
            friendsCategoriesButton.setVisibility(View.VISIBLE);
            setTitle(R.string.title_edit_item_friends);
            break;
            
        case 2:
            friendsCategoriesButton.setText(R.string.button_categories_entry);
            friendsCategoriesButton.setVisibility(View.VISIBLE);
            setTitle(R.string.title_edit_item_categories);
            break;
            
        // Tab 0, and any other value, hides the extra button with INVISIBLE, which keeps its
        // layout space, and restores the default title.
        default:
            friendsCategoriesButton.setVisibility(View.INVISIBLE);
            setTitle(defaultTitle);
            break;
        }
    }
    
    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) 
        {
            case R.id.button_save:
                // Without a listener the item is not changed and the dialog just closes.
                if (listener != null) {
                    saveItemData();
                    listener.onModified(item, adapter.getSelectedCategories());
                }
                dismiss();
                break;

            case R.id.button_delete:
                // Deletion always goes through a confirmation alert first.
                confirmDeleteItem(v);
                break;
                
                
            case R.id.button_tab_item_texts:
                updateCurrentTab(0);
                break;
            case R.id.button_tab_item_friends:
                updateCurrentTab(1);
                break;
            case R.id.button_tab_item_categories:
                updateCurrentTab(2);
                break;
                
                
            case R.id.button_friends_categories:
                // From the friends tab the extra button opens the friends screen on its manage
                // page, and from the categories tab it opens the categories screen; on the text
                // tab the button is invisible and a click does nothing.
                if (currentTab == 1) {
                    
                    Bundle args = new Bundle();
                    args.putInt(FriendshipFragment.ARG_INITIAL_PAGE, FriendshipFragment.PAGE_MANAGE);
                    MainActivity.openScreen(getActivity(), R.string.navigation_item_friends, args);
                    
                } else if (currentTab == 2) {
                    MainActivity.openScreen(getActivity(), R.string.navigation_item_categories, null);
                }
                
                
                
                break;
            
        }
    }
    
    
    
    
    
    /**
     * Reuses the friends adapter for the friends page and adds one text entry row and one row per
     * category. Every method switches on the outer fragment's currentTab, so a tab change needs
     * notifyDataSetChanged to rebuild the list.
     */
    class EditItemAdapter extends EditItemFriendsAdapter {
        
        static final int NUM_VIEW_TYPES = 3;
        static final int VIEW_TYPE_TEXT_ENTRY = 0;
        static final int VIEW_TYPE_FRIEND = 1;
        static final int VIEW_TYPE_CATEGORY = 2;
        
        /**
         * All categories, read once when the adapter is created; the category page shows them in
         * this order.
         */
        List<Category> categories;
        /** Selected categories, stored with the category as value. */
        SparseLongArray<Category> selectedCategories;
        
        public EditItemAdapter(Context context) {
            super(context);
            categories = ShoppingListDatabase.getInstance(context).getCategories();
            selectedCategories = new SparseLongArray<Category>();
        }

        public List<Category> getSelectedCategories() {
            // Builds a new list from the selected values in index order, so changing the returned
            // list does not affect the selection.
            List<Category> selCats = new ArrayList<Category>(selectedCategories.size());
            for (int i = 0; i < selectedCategories.size(); ++i)
                selCats.add(selectedCategories.valueAt(i));
            return selCats;
        }

        
        public void setSelectedCategories(List<Category> categories) {
            
            // Replaces the whole selection; null counts as no categories, and if an id repeats,
            // the last category given wins.
            if (categories == null)
                categories = Collections.emptyList();
            
            selectedCategories.clear();
            
            for (Category cat : categories)
                selectedCategories.put(cat.localCategoryId, cat);
        }


        /**
         * @see com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter#saveState(android.os.Bundle)
         */
        @Override
        public void saveState(Bundle outState) {
            super.saveState(outState);

            // Only the category ids are saved; loadState maps them back to category objects from
            // the current list.
            long[] selCatIds = new long[selectedCategories.size()];
            for (int i = 0; i < selectedCategories.size(); ++i)
                selCatIds[i] = selectedCategories.keyAt(i);
            
            outState.putLongArray(getClass().getName() + ".selected_cat_ids", selCatIds);
        }


        /** 
         * @see com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter#loadState(android.os.Bundle)
         */
        @Override
        public void loadState(Bundle inState) {
            super.loadState(inState);
            
            // Categories that are no longer in the current list are dropped on restore;
            // Arrays.binarySearch needs the saved ids to be in ascending order.
            long[] selCatIds = inState.getLongArray(getClass().getName() + ".selected_cat_ids");
            
            selectedCategories.clear();

            for (final Category cat : categories) {
                if (Arrays.binarySearch(selCatIds, cat.localCategoryId) >= 0)
                    selectedCategories.put(cat.localCategoryId, cat);
            }
        }


        /**
         * @see com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Tab 0 has one row that holds both text fields, tab 1 has as many rows as the friends
            // adapter, tab 2 has one row per category, and any other value has none.
            int count = 0;
            switch (currentTab) 
            {
            case 0: count = 1; break;   // Text entry
            case 1: count = super.getCount(); break;   // Friends tab
            case 2: count = categories.size(); break;
            }
            return count;
        }


        /**
         * @see com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter#getViewTypeCount()
         */
        @Override
        public int getViewTypeCount() {
            // Three types let the list view keep separate recycled views per page, so getView only
            // receives a convertView of the type it asks for.
            return NUM_VIEW_TYPES;
        }


        /**
         * @see com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter#getItemViewType(int)
         */
        @Override
        public int getItemViewType(int position) {
            // The type depends only on the tab, never on the position, because every row on a page
            // looks alike.
            switch (currentTab) 
            {
                case 0: return VIEW_TYPE_TEXT_ENTRY;
                case 1: return VIEW_TYPE_FRIEND;
                case 2: return VIEW_TYPE_CATEGORY;
                default: return 0;
            }
        }


        /**
         * @see android.widget.BaseAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }


        /**
         * @see com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter#getItem(int)
         */
        @Override
        public Pair<User, User> getItem(int position) {
            
            // Only friend rows carry a data item; text and category rows return null.
            switch (currentTab)
            {
            case 1: return super.getItem(position);
            default: return null; 
            }
        }


        /**
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            
            // Dispatches on the row type; the parent adapter builds friend rows, and an unknown
            // type is logged and null is returned.
            final int viewType = getItemViewType(position);
            switch (viewType)
            {
            case VIEW_TYPE_TEXT_ENTRY: v = getTextEntryView(convertView, parent); break;
            case VIEW_TYPE_FRIEND: v = super.getView(position, convertView, parent); break;
            case VIEW_TYPE_CATEGORY: v = getCategoryView(position, convertView, parent); break;
            default: 
                Log.e(TAG, "Unhandled view type " + viewType + "!");
                break;
            }

            return v;
        }
        
        
        class TextEntryViewHolder {
            AutoCompleteTextView edItemName;
            EditText edItemRemark;
        }
        
        private View getTextEntryView(View convertView, ViewGroup parent) {
            
            // A new row is built when there is no recycled view or it has no holder; the watchers
            // are added only then, so a recycled row never gets a second pair.
            TextEntryViewHolder holder = null;
            if (convertView != null)
                holder = (TextEntryViewHolder) convertView.getTag();
            
            if (holder == null) {
                this.ensureInflater();
                convertView = inflater.inflate(R.layout.item_edit_slitem_texts, parent, false);
                holder = new TextEntryViewHolder();
                convertView.setTag(holder);

                holder.edItemName = (AutoCompleteTextView)convertView.findViewById(R.id.editText_item_text);
                holder.edItemRemark = (EditText)convertView.findViewById(R.id.editText_item_remark);
                
                final Context ctx = convertView.getContext();
                // Name suggestions come from a fixed string array resource and are shown with the
                // dropdown_item layout.
                holder.edItemName.setAdapter(new ArrayAdapter<String>(ctx, R.layout.dropdown_item, ctx.getResources().getStringArray(R.array.item_names)));
                
                holder.edItemName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Nothing to do
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Nothing to do
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each change stores the trimmed text, so the working copy never has
                        // leading or trailing spaces.
                        String text = s.toString().trim();
                        itemText = text;
                    }
                });
                
                holder.edItemRemark.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Nothing to do
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Nothing to do
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        String remark = s.toString().trim();
                        itemRemark= remark;
                    }
                });
            }
            
            // Update text and remark fields
            holder.edItemName.setText(itemText);
            // Setting the fields from the working copies also fires the watchers above, which
            // store the same values, trimmed.
            holder.edItemRemark.setText(itemRemark);
            
            return convertView;
        }
        
        
        class CategoryViewHolder implements View.OnClickListener {
            
            ImageView imgSelected;
            TextView tvCategoryName;
            Category category;
            
            /**
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                
                // Toggles the category: one that is absent is added with this holder's category,
                // and one that is present is removed. For example, tapping an unselected category
                // 12 puts 12 in the map, and a second tap takes it out.
                Category cat = selectedCategories.get(category.localCategoryId);
                if (cat == null)
                    selectedCategories.put(category.localCategoryId, category);
                else
                    selectedCategories.remove(category.localCategoryId);

                // Causes the whole adapter to update 
                EditItemAdapter.super.notifyDataSetChanged();
            }
        }
        
        private View getCategoryView(final int position, View convertView, ViewGroup parent) {
            
            // The holder is also the row's click listener and is set once; holder.category is
            // rebound below on every call, so a recycled row toggles the category it currently
            // shows.
            CategoryViewHolder holder = null;
            if (convertView != null)
                holder = (CategoryViewHolder) convertView.getTag();
            
            if (holder == null) {
                this.ensureInflater();
                
                convertView = inflater.inflate(R.layout.item_edit_slitem_category, parent, false);
                holder = new CategoryViewHolder();
                convertView.setTag(holder);

                holder.imgSelected = (ImageView)convertView.findViewById(R.id.imageView_selected);
                holder.tvCategoryName = (TextView)convertView.findViewById(R.id.textView_category);
                
                convertView.setOnClickListener(holder);
            }
            
            
            holder.category = categories.get(position);
            // INVISIBLE rather than GONE keeps the category name in the same place whether or not
            // the mark is shown.
            holder.imgSelected.setVisibility(selectedCategories.get(holder.category.localCategoryId) != null ? View.VISIBLE : View.INVISIBLE);
            holder.tvCategoryName.setText(holder.category.categoryName);
            
            return convertView;
        }
        
    }
    
    
    
}

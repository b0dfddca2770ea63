/*
 * Shows the items of one shopping list that are not deleted and have a given status, in position
 * order, optionally narrowed to one category, and lets the user edit, add, swipe away, drag to
 * reorder and sort them. setShoppingList rebuilds mElements from the list and a database category
 * check. The adapter reads mElements, and while a filter category is set it puts a header row at
 * position 0, so each item row sits one past its element index. The adapter also keeps its own
 * 16-slot ring of item views keyed by adapter position, which moves, deletions and batched
 * additions shift or keep instead of clearing. Edits and sorts change the ShoppingList in place
 * and store it through ShoppingListDatabase, while swipe dismissals remove rows and report them to
 * a DeletedItemListener. A list handed over before onCreate is only remembered, and onCreate loads
 * it once the adapter exists.
 */
package com.fenvator.app.sharyshop.fragments.shoppinglist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingList;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListItem;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.DynamicListView;
import com.fenvator.app.sharyshop.ui.FriendsIndicatorLayout;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.example.android.swipedismiss.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Opens the edit dialog for a tapped row through OnItemClickListener and forwards pull-to-refresh
 * to mRefreshListener; onCreateView registers both listeners on this fragment.
 */
public class ItemListFragment extends Fragment
	implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Argument keys carry the class name as a prefix. ARG_STATUS picks which item status this list
     * shows, and ARG_ALLOWED_SWIPE_DIRECTIONS holds a serialized EnumSet of swipe directions.
     */
    public static final String ARG_TITLE = ItemListFragment.class.getName() + ".title";
    public static final String ARG_STATUS = ItemListFragment.class.getName() + ".status";
    public final static String ARG_ALLOWED_SWIPE_DIRECTIONS = ItemListFragment.class.getName() + ".swipe_directions";
	
    /**
     * Receives the swipe listener's isSwiping() result after every touch event it handles.
     */
    public interface OnSwipeListener {
        void onSwipe(boolean mIsSwiping);
    }

    /**
     * Told of each element a swipe dismissal removed, then called once through
     * onDeleteOperationFinished after the whole batch, even when no element was removed.
     */
    public interface DeletedItemListener {
        void onItemDeleted(ItemListFragment fragment, ShoppingListItem item);

        void onDeleteOperationFinished(ItemListFragment fragment);
    }

    /**
     * Gets pull-to-refresh requests; the spinner keeps showing until setRefreshing(false) is
     * called.
     */
    public interface OnRefreshListener {
        void onRefresh(ItemListFragment fragment);
    }

    /**
     * Rows shown, sorted by position after each load. Starts as the immutable empty list, so
     * elements can be added only after setShoppingList has loaded a list with the adapter in
     * place.
     */
    List<ShoppingListItem> mElements = Collections.emptyList();

	/**
	 * Only items whose status equals this value are loaded; it is -1 when the argument is missing.
	 */
	int mStatus;
	Profile mProfile;
    UserCache mUserCache;
	ShoppingList mShoppingList;
    /**
     * When non-null, only items in this category are shown and row 0 is the filter header; the
     * value survives recreation through onSaveInstanceState.
     */
    Category mFilterCategory;

    /**
     * Reapplied when an edit dialog finishes and on resume.
     */
    EnumSet<SwipeDismissListViewTouchListener.SwipeDirection> mAllowedSwipeDirections;

	ShoppingListDatabase mShoppingListDatabase;
	DynamicListView mListView;
	SwipeDismissListViewTouchListener mSwipeDismissTouchListener;
    SwipeRefreshLayout mSwipeRefreshLayout;
    OnRefreshListener mRefreshListener;
	ShoppingListItemAdapter mAdapter;
    OnSwipeListener mOnSwipeListener;
    DeletedItemListener mDeletedItemListener;
    /**
     * Refreshing state requested before onCreateView built the layout; null means none is pending.
     * It is applied once and then reset.
     */
    Boolean mIninitalRefresh = null;

    /**
     * Swipe-refresh is enabled only while both flags are false.
     */
    boolean isSwiping;
    boolean isDragging;

    /**
     * Tagged onto each item row. item is the element last bound to the row, which the asynchronous
     * user load checks before touching it.
     */
    static final class ViewHolder {
        View rootView;
        TextView textViewEntry;
        TextView textViewRemarks;
        ShoppingListItem item;
        FriendsIndicatorLayout friendsLayout;
    }

    /**
     * Size of the view ring. Every index mask is written as ~(~0 << 4), which is 15, so this must
     * stay 16 for the wrap-around to match.
     */
    static final int sCvcLen = 16;

    /**
     * Adapter over mElements with an optional header row. cvcs is a ring of cached item views:
     * slot cvcHead holds the view for position cvcOffset, and the next fifteen slots hold the
     * following positions, so the window covers cvcOffset to cvcOffset+15.
     */
    final class ShoppingListItemAdapter extends BaseAdapter {
        View[] cvcs = new View[sCvcLen];
        int cvcOffset = 0;
        int cvcHead = 0;

        @Override
        public int getCount() {
            // The header row adds one, so three elements with a filter set give four rows.
            int n = mElements.size();
            if (mFilterCategory != null) {
                n++;
            }
            return n;
        }

        @Override
        public ShoppingListItem getItem(int position) {
            if (mFilterCategory != null) {
                position--;
            }
            // Under a filter, row 0 is the header and yields null, which onItemClick reports as an
            // error.
            return position < 0 ? null : mElements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and change whenever rows move.
            return position;
        }

        /**
         * Maps a position to slot (cvcHead + position - cvcOffset) & 15. With cvcHead 3 and
         * cvcOffset 10, position 12 lands in slot 5. Returns null when no view is cached there or
         * the position lies outside the window.
         */
        private View getCvcView(int position) {
            return position >= cvcOffset && position < cvcOffset+sCvcLen
                    ? cvcs[(cvcHead+position-cvcOffset) & ~(~0 << 4)]
                    : null;
        }

        /**
         * Negative positions are ignored. A position left of the window slides the window left,
         * and one right of it slides it right, dropping the views that fall off the far end.
         * Otherwise the view just goes into its slot.
         */
        private void putCvcView(int position, View cvc) {
            if (position >= 0) {
                if (cvcOffset > position) {
                    // Moving head to the left; shift tail to the left.
                    final int d = cvcOffset - position;
                    // (cvcHead+15)&15 and (cvcHead-1)&15 are the same slot, so each pass empties
                    // the view at the window's end and makes that slot the new head. With cvcHead
                    // 0 and cvcOffset 10, putting position 8 gives d 2, clears slots 15 and 14,
                    // leaves cvcHead 14 and cvcOffset 8, and stores the view in slot 14.
                    for (int i = 0; i < d; i++) {
                        cvcs[((cvcHead+sCvcLen-1) & ~(~0 << 4))] = null;
                        cvcHead = (cvcHead-1) & ~(~0 << 4);
                        cvcs[cvcHead] = null;
                    }
                    cvcOffset = position;
                    cvcs[cvcHead & ~(~0 << 4)] = cvc;
                } else if (cvcOffset+sCvcLen <= position) {
                    // Moving tail to the right; shift head to the right.
                    final int d = position - cvcOffset - sCvcLen + 1;
                    // tail starts equal to cvcHead, so each pass empties the head slot and
                    // advances both by one. With cvcHead 0 and cvcOffset 0, position 17 gives d 2,
                    // clears slots 0 and 1, and leaves cvcHead 2 and cvcOffset 2. The view goes to
                    // slot 1, which is where getCvcView looks for 17.
                    int tail = (cvcHead + sCvcLen) & ~(~0 << 4);
                    for (int i = 0; i < d; i++) {
                        cvcs[cvcHead] = null;
                        cvcHead = (cvcHead+1) & ~(~0 << 4);
                        cvcs[tail] = null;
                        tail = (tail+1) & ~(~0 << 4);
                    }
                    cvcOffset += d;
                    cvcs[(tail-1) & ~(~0 << 4)] = cvc;
                } else {
                    // Inside the window the slot is cvcHead plus the distance from cvcOffset, and
                    // no other slot changes.
                    final int d = position - cvcOffset;
                    cvcs[(cvcHead+d) & ~(~0<<4)] = cvc;
                }
            }
        }

        /**
         * Keeps the ring in step with two rows exchanging positions. When both are inside the
         * window their views swap slots. When only one is inside, that slot is emptied, since the
         * view it would receive is not cached.
         */
        void swapPositions(int pos0, int pos1) {
            boolean pos0In = cvcOffset <= pos0 && pos0 < cvcOffset+sCvcLen;
            boolean pos1In = cvcOffset <= pos1 && pos1 < cvcOffset+sCvcLen;
            int cvcPos0 = (cvcHead + pos0 - cvcOffset) & ~(~0 << 4);
            int cvcPos1 = (cvcHead + pos1 - cvcOffset) & ~(~0 << 4);
            if (pos0In && pos1In) {
                View tmp = cvcs[cvcPos0];
                cvcs[cvcPos0] = cvcs[cvcPos1];
                cvcs[cvcPos1] = tmp;
            } else if (pos0In) {
                cvcs[cvcPos0] = null;
            } else if (pos1In) {
                cvcs[cvcPos1] = null;
            }
        }

        /**
         * Closes the gap a removed row leaves: each slot from the removed position onward takes
         * the view of the next position, and the last slot is emptied. With cvcHead 0 and
         * cvcOffset 0, deleting position 3 moves slots 4 to 15 down into 3 to 14 and clears 15.
         * Positions outside the window change nothing.
         */
        void deleteCvcAtPosition(int position) {
            if (position >= cvcOffset && position < cvcOffset+sCvcLen) {
                final int n = position - cvcOffset;
                // The left-hand index is evaluated before the right-hand side, so the
                // pre-increment makes the right side read slot i+1 while the left side writes slot
                // i.
                for (int i = n; i < sCvcLen - 1; ) {
                    cvcs[(cvcHead + i) & ~(~0 << 4)] = cvcs[(cvcHead + ++i) & ~(~0 << 4)];
                }
                cvcs[(cvcHead+sCvcLen-1) & ~(~0 << 4)] = null;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // A plain notify always empties the view cache.
            notifyDataSetChanged(true);
        }

        /**
         * Passing false keeps cached views at their positions, and each visible row is rebound
         * when getView runs. Passing true empties every slot and resets cvcHead to 0 but leaves
         * cvcOffset as it was.
         */
        public void notifyDataSetChanged(boolean invalidateCache) {
            if (invalidateCache) {
                Arrays.fill(cvcs, null);
                cvcHead = 0;
            }
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            // Invalidation always empties the cache, the same way notifyDataSetChanged(true) does.
            Arrays.fill(cvcs, null);
            cvcHead = 0;
            super.notifyDataSetInvalidated();
        }

        /**
         * Two view types keep ListView from handing a header view to an item row, or the reverse,
         * as convertView.
         */
        static final int NUM_VIEW_TYPES = 2;
        static final int VIEW_TYPE_ITEM = 0;
        static final int VIEW_TYPE_FILTER_HEADER = 1;
        @Override
        public int getViewTypeCount() {
            return NUM_VIEW_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            int type = -1;
            if (mFilterCategory != null) {
                if (position == 0) {
                    type = VIEW_TYPE_FILTER_HEADER;
                }
            }
            if (type < 0) {
                type = VIEW_TYPE_ITEM;
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header row when a filter is set and the position is 0; an item row otherwise.
            final int type = getItemViewType(position);
            View view = null;
        	switch (type) {
                case VIEW_TYPE_ITEM:
                    view = getItemView(position, convertView, parent);
                    break;
                case VIEW_TYPE_FILTER_HEADER:
                    view = getHeaderView(position, convertView, parent);
                    break;
        	}
            return view;
        }

        class FilterHeaderViewHolder {
            TextView tvFilterName;
        }

        /**
         * Reuses convertView only when its tag is a header holder; otherwise it inflates a new
         * header.
         */
        private View getHeaderView(int position, View convertView, ViewGroup parent) {
            FilterHeaderViewHolder holder = null;
            if (convertView != null) {
                holder = (FilterHeaderViewHolder) convertView.getTag();
            }
            if (holder == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_slitems_filter_header, parent, false);
                holder = new FilterHeaderViewHolder();
                convertView.setTag(holder);

                holder.tvFilterName = (TextView) convertView.findViewById(R.id.textView_category_filter_name);
            }
            // Falls back to an empty name when no filter category is set.
            String name = "";
            if (mFilterCategory != null) {
                name = mFilterCategory.categoryName;
            }
            holder.tvFilterName.setText(name);

            return convertView;
        }

        /**
         * convertView is not used: the row comes from the position cache, or is inflated and
         * stored there, and its text is rebound on every call. The friends indicator is reset and
         * reloaded only when the set of shared profile ids, not counting one's own, differs from
         * the ids it already shows.
         */
        private View getItemView(int position, View convertView, final ViewGroup parent) {
            final ShoppingListItem item = getItem(position);
            ViewHolder holder = null;

            View cvcView = getCvcView(position);
            if (cvcView != null) {
                holder = (ViewHolder) cvcView.getTag();
            }
            if (holder == null) {
                cvcView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_shoppinglist_entry, parent, false);
                holder = new ViewHolder();
                cvcView.setTag(holder);

                holder.rootView = cvcView;
                holder.textViewEntry = (TextView) cvcView.findViewById(R.id.textView_entry);
                holder.textViewRemarks = (TextView) cvcView.findViewById(R.id.textView_remarks);
                holder.friendsLayout = (FriendsIndicatorLayout) cvcView.findViewById(R.id.friendsIndicatorLayout);
            }
            // Stored before binding, so this position's slot holds the view even when it was just
            // inflated.
            putCvcView(position, cvcView);
            final ViewHolder fHolder = holder;
            final ShoppingListItem fItem = item;

            holder.item = item;
            holder.textViewEntry.setText(item.text);
            if (!Utils.isNullOrEmpty(item.remark)) {
                holder.textViewRemarks.setText(item.remark);
                holder.textViewRemarks.setVisibility(View.VISIBLE);
            } else {
                holder.textViewRemarks.setText("");
                holder.textViewRemarks.setVisibility(View.INVISIBLE);
            }

            // One's own profile is left out, since the indicator is compared only against other
            // users.
            final Set<Long> remUserIds = new HashSet<>(item.sharedProfileIds);
            if (mProfile != null) {
                remUserIds.remove(mProfile.profileId);
            }
            boolean sameUsers = true;
            if (holder.friendsLayout.getUserIds() != null) {
                // Any shown profile id missing from the set means different users.
                for (Long id : holder.friendsLayout.getUserIds()) {
                    if (!remUserIds.remove(id)) {
                        sameUsers = false;
                        break;
                    }
                }
            }
            // The users count as the same only if every shown id was in the set and none are left
            // over. Shared ids {1, 2, 5} with own id 1 leave {2, 5}: shown ids [5, 2] match and
            // skip the reload, while shown [2] leaves 5 over and triggers one.
            sameUsers = sameUsers && remUserIds.isEmpty();
            if (!sameUsers) {
                // Old avatars are cleared at once, so a reused row does not show the previous
                // item's users while loading.
                holder.friendsLayout.setUsers(null);
                mUserCache.loadUsers(item.sharedProfileIds, false,
                        new UserCache.OnUsersLoadedListener() {
                            @Override
                            public void onUsersLoaded(List<User> users, boolean fromCache) {
                                if (getActivity() == null || fHolder.item != fItem) {
                                    // The activity is gone or the view was recycled for another item.
                                    return;
                                }
                                // Without loaded users, each shared id gets a User with an empty
                                // name, so each one still appears in the indicator.
                                if (users == null) {
                                    users = new ArrayList<User>(item.sharedProfileIds.size());
                                    for (Long profileId : item.sharedProfileIds) {
                                        users.add(new User(profileId, "", null));
                                    }
                                }
                                if (mProfile != null) {
                                    for (Iterator<User> user_it = users.iterator(); user_it.hasNext(); ) {
                                        User user = user_it.next();
                                        if (user.profileId == mProfile.profileId) {
                                            user_it.remove();
                                        }
                                    }
                                }
                                // When only one's own profile is shared, nothing is shown.
                                if (users.isEmpty()) {
                                    fHolder.friendsLayout.setUsers(null);
                                } else {
                                    Collections.sort(users, User.CMP_BY_NAME_CI);
                                    fHolder.friendsLayout.setUsers(users);
                                    // The last modifier is marked unless it is oneself or unknown;
                                    // with no profile loaded, any recorded modifier is marked.
                                    fHolder.friendsLayout.setSelectedUserId(item.lastModificationProfileId != null
                                            && (mProfile == null || mProfile.profileId != item.lastModificationProfileId.longValue())
                                            ? item.lastModificationProfileId
                                            : null);
                                }
                            }
                        });
            }
            return cvcView;
        }
    }
	
	/**
	 * Only the filter category is saved. mShoppingList is not, so after recreation it stays null
	 * until setShoppingList is called.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        String prefix = getClass().getName();
        outState.putParcelable(prefix + ".filterCategory", mFilterCategory);
    }
	
	/**
	 * Arguments must be set before this runs, since ARG_STATUS is read from them. A missing swipe
	 * direction set allows all directions. The final setShoppingList call loads a list handed over
	 * before onCreate, which was only stored because the adapter did not exist yet; with no list
	 * it does nothing.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		mStatus = args.getInt(ARG_STATUS, -1);
		EnumSet<SwipeDismissListViewTouchListener.SwipeDirection> allowedSwipeDirections =
				(EnumSet<SwipeDismissListViewTouchListener.SwipeDirection>) args.getSerializable(ARG_ALLOWED_SWIPE_DIRECTIONS);
		if (allowedSwipeDirections == null) {
			allowedSwipeDirections = EnumSet.allOf(SwipeDismissListViewTouchListener.SwipeDirection.class);
		}
		mAllowedSwipeDirections = allowedSwipeDirections;

        if (savedInstanceState != null) {
            String prefix = getClass().getName();
            // The key matches the one onSaveInstanceState builds from the same runtime class name.
            mFilterCategory = savedInstanceState.getParcelable(prefix + ".filterCategory");
        }

        Activity activity = getActivity();
        mShoppingListDatabase = ShoppingListDatabase.getInstance(activity);
		mProfile = Profile.loadFromPreferences(activity);
        mUserCache = UserCache.getInstance(activity);

		mAdapter = new ShoppingListItemAdapter();

        setShoppingList(mShoppingList);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item_list, menu);
    }
	
	/**
	 * Wires the list view to the adapter, pull-to-refresh, drag-to-swap, swipe-to-dismiss, taps
	 * and long presses. These handlers share one gesture stream, so each one turns the others off
	 * while it is active.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_itemlist, container, false);
				
		mListView = (DynamicListView) rootView.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
        mListView.setEmptyView(rootView.findViewById(android.R.id.empty));

        mSwipeRefreshLayout = (SwipeRefreshLayout)
                rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_color_1, R.color.refresh_color_2,
                R.color.refresh_color_3, R.color.refresh_color_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        if (mIninitalRefresh != null) {
            // Set refreshing state of not yet loaded layout.
            mSwipeRefreshLayout.setRefreshing(mIninitalRefresh);
            mIninitalRefresh = null;
        }
		
        mListView.setOnSwapListener(new DynamicListView.OnSwapListener() {
            @Override
            public void onSwap(int pos0, int pos1) {
                // Swaps the two rows and their stored position values. The list is then re-sorted
                // and renumbered, and both items and the list get the same modification time so
                // they are saved. While a filter is on, row 0 is its header, so rows are one
                // past their elements.
                if (mFilterCategory != null) {
                    pos0--;
                    pos1--;
                }
                // The stored position values are exchanged as well: with item0 at position 3 and
                // item1 at 4, item0 gets 4 and item1 gets 3.
                final ShoppingListItem item0 = mElements.get(pos0);
                final int saveIdx = item0.position;
                final ShoppingListItem item1 = mElements.get(pos1);
                mElements.set(pos0, item1);
                mElements.set(pos1, item0);
                item0.position = item1.position;
                item1.position = saveIdx;
                mShoppingList.sortItemsByPositions();
                mShoppingList.assignItemPositions();
                item0.lastModificationDate = item1.lastModificationDate =
                        mShoppingList.lastModificationDate = new Date();
                mShoppingList.isDirty = true;
                // Tracking is sent from a new thread, off the UI thread.
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        EasyTracker.getTracker().trackEvent(
                                "shopping_list",
                                "entry",
                                TrackingConstants.ShoppingListEventCategory.EventEntry.Label.move,
                                1L,
                                "first_item", item0,
                                "second_item", item1);
                    }
                };
                thread.start();
                // The ring is kept, so cached views stay at their positions and are rebound with
                // the swapped items.
                mAdapter.notifyDataSetChanged(false);
            }
        });

		// A dismissal removes rows from mElements and tells mDeletedItemListener; it does not
		// change mShoppingList or the database here.
		mSwipeDismissTouchListener =
				new SwipeDismissListViewTouchListener(mListView,
					new SwipeDismissListViewTouchListener.OnDismissCallback() {
                        @Override
                        public void onDismiss(ListView listView,
                                              int[] reverseSortedPositions) {
                            // Positions come highest first, so removing one row does not shift the
                            // indices still to be removed. While a filter is on, row 0 is its
                            // header, so rows are one past their elements. The header and
                            // indices past the end are skipped.
                            for (int idx : reverseSortedPositions) {
                                final int elemIdx = mFilterCategory != null ? idx - 1 : idx;
                                if (elemIdx >= 0 && elemIdx < mElements.size()) {
                                    ShoppingListItem deletedItem = mElements.remove(elemIdx);
                                    // The ring is keyed by adapter row, so the row index idx is
                                    // used here, not elemIdx.
                                    mAdapter.deleteCvcAtPosition(idx);
                                    if (mDeletedItemListener != null) {
                                        mDeletedItemListener.onItemDeleted(ItemListFragment.this, deletedItem);
                                    }
                                }
                            }
                            if (mDeletedItemListener != null) {
                                mDeletedItemListener.onDeleteOperationFinished(ItemListFragment.this);
                            }
                            // false keeps the ring that deleteCvcAtPosition has already shifted.
                            mAdapter.notifyDataSetChanged(false);
                        }
                    }) {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The list view, not the view passed in, is handed on, and isSwiping is read
                    // after the event has been handled.
                    boolean dispatched = super.onTouch(ItemListFragment.this.mListView, motionEvent);
                    ItemListFragment.this.isSwiping = isSwiping();

                    // Disable swipe-refresh when swiping.
                    mSwipeRefreshLayout.setEnabled(!ItemListFragment.this.isSwiping
                            && !ItemListFragment.this.isDragging);

                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipe(ItemListFragment.this.isSwiping);
                    }
                    return dispatched;
                }
            };
        mSwipeDismissTouchListener.setAllowedSwipeDirections(mAllowedSwipeDirections);
		mListView.setOnTouchListener(mSwipeDismissTouchListener);
		mListView.setOnScrollListener(mSwipeDismissTouchListener.makeScrollListener());
		mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Disable swipe & swipe-refresh due to a drag.
                isDragging = true;
                mSwipeDismissTouchListener.setEnabled(false);
                mSwipeRefreshLayout.setEnabled(false);
                // Leave the event unconsumed for the list view.
                return false;
            }
        });
        mListView.setOnDragEndedListener(new DynamicListView.OnDragEndedListener() {
            @Override
            public void onDragFinished() {
                isDragging = false;
                mSwipeDismissTouchListener.setEnabled(true);
                // Enable swipe-refresh if neither swiping nor dragging.
                mSwipeRefreshLayout.setEnabled(!isSwiping && !isDragging);
            }
        });
		return rootView;
	}

    /**
     * Reapplies the allowed swipe directions, which onItemClick and the add action replace while
     * an edit dialog is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mSwipeDismissTouchListener != null) {
            mSwipeDismissTouchListener.setAllowedSwipeDirections(mAllowedSwipeDirections);
        }
    }

    public OnRefreshListener getRefreshListener() {
        return mRefreshListener;
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.mRefreshListener = refreshListener;
    }

    /**
     * Pull-to-refresh is passed on only when a listener is set; without one the spinner keeps
     * showing.
     */
    @Override
    public void onRefresh() {
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    /**
     * Before onCreateView the state is kept in mIninitalRefresh and applied when the layout is
     * built.
     */
    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        } else {
            mIninitalRefresh = refreshing;
        }
    }

    public OnSwipeListener getOnSwipeListener() {
        return mOnSwipeListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.mOnSwipeListener = onSwipeListener;
    }

    /**
     * Rebuilds mElements from the list. It keeps only items that are not deleted and have status
     * mStatus, and with a filter category only those the database places in it. A null list is
     * ignored, and before onCreate the list is only stored. The rebuilt list is a new object, so
     * the full notify also empties the view cache.
     */
    public void setShoppingList(ShoppingList shoppingList) {
		if (shoppingList != null) {
            mShoppingList = shoppingList;
            if (mAdapter != null) {
                SQLiteDatabase dbCon = null;
                // One readable connection serves all category checks and is closed in finally,
                // even if a check throws; without a filter none is opened.
                if (mFilterCategory != null) {
                    dbCon = mShoppingListDatabase.getReadableDatabase();
                }
                try {
                    mElements = new ArrayList<ShoppingListItem>();
                    for (ShoppingListItem item : shoppingList.items) {
                        if (!item.deleted && item.status == mStatus) {
                            boolean add = true;
                            if (mFilterCategory != null) {
                                add = mShoppingListDatabase.isContainedInCategory(
                                        dbCon,
                                        item.localShoppingListItemId,
                                        mFilterCategory.localCategoryId);
                            }
                            if (add) {
                                mElements.add(item);
                            }
                        }
                    }
                } finally {
                    if (dbCon != null) {
                        mShoppingListDatabase.tryClose(dbCon);
                    }
                }
                // Ascending by position, the order that drag moves and sorting maintain.
                Collections.sort(mElements, new Comparator<ShoppingListItem>() {
                    @Override
                    public int compare(ShoppingListItem lhs, ShoppingListItem rhs) {
                        return lhs.position - rhs.position;
                    }
                });

                mAdapter.notifyDataSetChanged();
            }
        }
	}
	
	public ShoppingList getShoppingList() {
		return mShoppingList;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
							final int position, final long id) {
        // With a filter set, tapping the header row gives null here.
        ShoppingListItem clickedItem = (ShoppingListItem) parent.getItemAtPosition(position);

		if (clickedItem == null) {
			Toast.makeText(getActivity(), R.string.err_internal_error_please_try_again,
					Toast.LENGTH_SHORT).show();
			return;
		}

        // While the dialog is open, swipe directions are replaced by the empty argument list, and
        // onModificationFinished restores mAllowedSwipeDirections. A swipe in progress is ended
        // with a synthetic ACTION_CANCEL at the row's top-left corner, and the event is recycled
        // after use, as MotionEvent.obtain requires. Any pending dismissal of this row is then
        // cancelled.
        if (mSwipeDismissTouchListener != null) {
            mSwipeDismissTouchListener.setAllowedSwipeDirections();
            if (mSwipeDismissTouchListener.isSwiping()) {
                MotionEvent motionEvent = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL,
                        view.getLeft(), view.getTop(), 1, 1, 0, 0, 0, 0, 0);
                mSwipeDismissTouchListener.onTouch(view, motionEvent);
                motionEvent.recycle();
            }
            mSwipeDismissTouchListener.cancelDismissForPosition(position);
        }

		Bundle args = new Bundle();
		args.putParcelable(TabbedEditItemDialogFragment.ARG_SHOPPING_LIST_ITEM, clickedItem);
        final TabbedEditItemDialogFragment editDialog = new TabbedEditItemDialogFragment();
		editDialog.setArguments(args);
		editDialog.setOnItemModifiedListener(new TabbedEditItemDialogFragment.OnItemModifiedListener() {
            @Override
            public void onDelete(ShoppingListItem item) {
                EasyTracker.getTracker().trackEvent(
                        "shopping_list",
                        "entry",
                        TrackingConstants.ShoppingListEventCategory.EventEntry.Label.delete,
                        1L,
                        "item", item);

                // The item is removed from the list, from mElements and from the view cache; then
                // the list is stored and the adapter fully refreshed.
                mShoppingList.deleteItem(item);
                deleteItemFromElements(item);
                mShoppingListDatabase.storeShoppingList(mShoppingList);
                mAdapter.notifyDataSetChanged();
            }

            @Override
			public void onModified(ShoppingListItem item, List<Category> categories) {
				// The edit is stamped with one's own profile as last modifier. If updateItem
				// reports failure nothing is stored, and the toast shows only while the fragment
				// is attached.
				if (mProfile != null) {
					item.lastModificationProfileId = mProfile.profileId;
				}
				if (!mShoppingList.updateItem(item)) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                R.string.err_failed_saving_shopping_list_please_try_again,
                                Toast.LENGTH_SHORT).show();
                    }
				} else {
					// The list and the item's categories are stored separately, the list first.
					mShoppingListDatabase.storeShoppingList(mShoppingList);
					mShoppingListDatabase.storeItemCategories(item, categories);
					mAdapter.notifyDataSetChanged();

                    EasyTracker.getTracker().trackEvent(
                            "shopping_list",
                            "entry",
                            TrackingConstants.ShoppingListEventCategory.EventEntry.Label.edit,
                            1L,
                            "item", item,
                            "categories", categories);
				}
			}

            @Override
            public void onModificationFinished() {
                if (mSwipeDismissTouchListener != null) {
                    mSwipeDismissTouchListener.setAllowedSwipeDirections(mAllowedSwipeDirections);
                }
            }
        });
        editDialog.show(getFragmentManager(), "edit");
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.action_add: {
                if (mShoppingList == null) {
                    return true;
                }

                if (mSwipeDismissTouchListener != null) {
                    mSwipeDismissTouchListener.setAllowedSwipeDirections();
                }

                // The new item is not part of the list until onModified adds it, and the dialog
                // hides its delete button.
                ShoppingListItem item2Add =
                        new ShoppingListItem(
                                0L,
                                mShoppingList.localShoppingListId,
                                mShoppingList.shoppingListId,
                                null,
                                mShoppingList.shoppingListId,
                                "", "",
                                Integer.MAX_VALUE,
                                mStatus,
                                null,
                                new Date(),
                                mShoppingList.profileId,
                                new ArrayList<Long>(Arrays.asList(mShoppingList.profileId)),
                                false);

                Bundle args = new Bundle();
                args.putParcelable(TabbedEditItemDialogFragment.ARG_SHOPPING_LIST_ITEM, item2Add);
                args.putString(TabbedEditItemDialogFragment.ARG_TITLE,
                        getActivity().getString(R.string.title_add_entry));
                args.putBoolean(TabbedEditItemDialogFragment.ARG_HIDE_DELETE_BUTTON, true);
                final TabbedEditItemDialogFragment editDialog = new TabbedEditItemDialogFragment();
                editDialog.setArguments(args);
                editDialog.setOnItemModifiedListener(new TabbedEditItemDialogFragment.OnItemModifiedListener() {
                    @Override
                    public void onDelete(ShoppingListItem item) {
                        mShoppingList.deleteItem(item);
                        deleteItemFromElements(item);
                        mShoppingListDatabase.storeShoppingList(mShoppingList);
                        mAdapter.notifyDataSetChanged();
                        EasyTracker.getTracker().trackEvent(
                                "shopping_list",
                                "entry",
                                TrackingConstants.ShoppingListEventCategory.EventEntry.Label.delete,
                                1L,
                                "item", item);
                    }

                    @Override
                    public void onModified(ShoppingListItem item, List<Category> categories) {
                        // The item joins the list and is stored, then is appended to the end of
                        // mElements rather than placed by position.
                        mShoppingList.addItem(item);
                        mShoppingList.isDirty = true;
                        mShoppingListDatabase.storeShoppingList(mShoppingList);
                        mElements.add(item);
                        mShoppingListDatabase.storeItemCategories(item, categories);

                        mAdapter.notifyDataSetChanged();

                        EasyTracker.getTracker().trackEvent(
                                "shopping_list",
                                "entry",
                                TrackingConstants.ShoppingListEventCategory.EventEntry.Label.create,
                                1L,
                                "item", item,
                                "categories", categories);
                    }

                    @Override
                    public void onModificationFinished() {
                        if (mSwipeDismissTouchListener != null) {
                            mSwipeDismissTouchListener.setAllowedSwipeDirections(
                                    mAllowedSwipeDirections);
                        }
                    }
                });
                editDialog.show(getFragmentManager(), "add");
                return true;
            }
            case R.id.action_sort_alpha: {
                if (mShoppingList == null) {
                    return true;
                }
                sortByAlpha();
                // Note, the sort triggers its own tracking.

                return true;
            }
            case R.id.action_sort_date: {
                if (mShoppingList == null) {
                    return true;
                }
                sortByDate();
                // Note, the sort triggers its own tracking.

                return true;
            }
            // Choice 0 is the show-all entry and clears the filter; choice n selects
            // categories.get(n-1), so picking the third entry selects the second category.
            // setShoppingList then rebuilds the rows under the new filter.
            case R.id.action_filter_categories: {
                final List<Category> categories = mShoppingListDatabase.getCategories();
                String[] catNames = new String[1 + categories.size()];
                catNames[0] = getString(R.string.filter_show_all_categories);
                int idx = 1;
                for (Category c : categories) {
                    catNames[idx++] = c.categoryName;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.action_filter_categories)
                        .setItems(catNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mFilterCategory = which > 0 ? categories.get(which-1) : null;
                                setShoppingList(mShoppingList);
                            }
                        })
                        .show();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes every element equal to item, or sharing its non-null shoppingListItemId, together
     * with its cached view. pos counts iterations, so after a removal it is the index the element
     * had before.
     */
    void deleteItemFromElements(ShoppingListItem item) {
        int pos = 0;
        for (Iterator<ShoppingListItem> elem_it = mElements.iterator(); elem_it.hasNext(); pos++) {
            ShoppingListItem elem = elem_it.next();
            if (item.equals(elem)
                || (item.shoppingListItemId != null
                    && item.shoppingListItemId.equals(elem.shoppingListItemId))) {
                // Remove element by identity.
                elem_it.remove();

                // Delete cached view.
                mAdapter.deleteCvcAtPosition(pos);
            }
        }
    }

    /**
     * Compares item text without regard to case.
     */
    private void sortByAlpha() {
        EasyTracker.getTracker().trackEvent(
                "shopping_list",
                "sort",
                TrackingConstants.ShoppingListEventCategory.EventSort.Label.sort,
                1L,
                "status", mStatus,
                "order", "alpha");

        sortBy(new Comparator<ShoppingListItem>() {
            @Override
            public int compare(ShoppingListItem lhs, ShoppingListItem rhs) {
                return lhs.text.compareToIgnoreCase(rhs.text);
            }
        });
    }

    /**
     * Newest modification first. Comparing the sign of the long difference avoids truncating it to
     * int: when lhs is older than rhs the result is +1, so lhs sorts after.
     */
    private void sortByDate() {
        EasyTracker.getTracker().trackEvent(
                "shopping_list",
                "sort",
                TrackingConstants.ShoppingListEventCategory.EventSort.Label.sort,
                1L,
                "status", mStatus,
                "order", "mod_date desc");

        sortBy(new Comparator<ShoppingListItem>() {
            @Override
            public int compare(ShoppingListItem lhs, ShoppingListItem rhs) {
                final long diff = lhs.lastModificationDate.getTime() - rhs.lastModificationDate.getTime();
                return diff < 0 ? +1 : (diff > 0 ? -1 : 0);
            }
        });
    }

    /**
     * Reorders only this tab's elements among the position values they already hold, so items
     * outside mElements keep theirs. Positions {2, 5, 9} on items C, A, B, sorted by text, become
     * A 2, B 5, C 9. Items whose position changed share one new modification date. The list is
     * then marked dirty, stored and reloaded, and the reload also clears the view cache.
     */
    private void sortBy(Comparator<ShoppingListItem> comparator) {
        if (mElements == null || comparator == null || mShoppingList == null) {
            return;
        }
        int[] positions = new int[mElements.size()];
        for (int i = 0; i < positions.length;) {
            // i is incremented before get runs, so get(i-1) reads the element at the index being
            // written.
            positions[i++] = mElements.get(i-1).position;
        }
        Arrays.sort(positions);
        Collections.sort(mElements, comparator);
        int i = 0;
        Date now = new Date();
        for (ShoppingListItem item : mElements) {
            int pos = positions[i++];
            // Items whose position is unchanged keep their modification date.
            if (item.position == pos) {
                continue;
            }
            item.position = pos;
            item.lastModificationDate = now;
        }
        mShoppingList.isDirty = true;
        mShoppingList.lastModificationDate = now;
        mShoppingList.sortItemsByPositions();
        mShoppingListDatabase.storeShoppingList(mShoppingList);
        setShoppingList(mShoppingList);
    }

    public DeletedItemListener getDeletedItemListener() {
        return mDeletedItemListener;
    }

    public void setDeletedItemListener(DeletedItemListener deletedItemListener) {
        this.mDeletedItemListener = deletedItemListener;
    }

    /**
     * Adds one item and refreshes with the view cache emptied.
     */
    public void swipeItemHere(ShoppingListItem item) {
        swipeBatchItemHere(item);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends without refreshing, so several items can be added before one updateElements call.
     * Under a filter, items outside the category are skipped. The item goes to the end regardless
     * of its position.
     */
    public void swipeBatchItemHere(ShoppingListItem item) {
        if (mFilterCategory != null) {
            boolean add = mShoppingListDatabase.isContainedInCategory(
                    item.localShoppingListItemId,
                    mFilterCategory.localCategoryId);
            if (!add) {
                return;
            }
        }
        mElements.add(item);
    }

    /**
     * Refreshes after batched additions while keeping cached views at their positions.
     */
    public void updateElements() {
        mAdapter.notifyDataSetChanged(false);
    }
}

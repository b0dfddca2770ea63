/*
 * Shows the user's bonus cards in a list that can be reordered by dragging, refreshed by pulling
 * down, and opened full screen by tapping. onCreate obtains the manager and cache singletons and
 * the adapter, onCreateView wires the list and swipe layout to listeners, and onResume and
 * pull-to-refresh both go through refresh(). refresh() runs a background task that first publishes
 * the locally stored cards, then synchronizes with the server and delivers the reloaded list. The
 * bonusCards field is the single list shared by the task callbacks, the swap handler and the
 * adapter, and every change to it is followed by notifyDataSetChanged(). New cards are created
 * through an edit dialog whose callbacks store the card and refresh again.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.content.Intent;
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

import com.fenvator.app.sharyshop.FullscreenBonusCardActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCardManager;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.fragments.bonuscards.EditBonusCardDialogFragment;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.DynamicListView;
import com.fenvator.app.sharyshop.ui.FriendsIndicatorLayout;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BonusCardsListFragment extends SharyShopFragment implements Refreshable, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    DynamicListView listView;
    BonusCardsAdapter adapter;
    /**
     * Starts empty so the adapter reports zero rows and the empty view shows until the first load;
     * refresh replaces the whole list rather than merging into it.
     */
    List<BonusCard> bonusCards = Collections.emptyList();
    BonusCardManager bonusCardManager;
    UserCache userCache;
    UserImageCache userImageCache;
    /**
     * Loaded once in onCreate and may be null; the adapter uses it only to decide which user to
     * highlight on shared cards.
     */
    Profile profile;
    /**
     * Set when a long click starts a drag and cleared when the drag ends, over the same span in
     * which pull-to-refresh is disabled.
     */
    boolean isDragging;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Nothing is written because the card list is reloaded from BonusCardManager on every resume.
     */
    @Override
    public void onSaveFragmentInstanceState(Bundle outState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSavedFragmentInstanceState();

        Activity activity = getActivity();
        profile = Profile.loadFromPreferences(activity);

        bonusCardManager = BonusCardManager.getInstance(activity);
        userCache = UserCache.getInstance(activity);
        userImageCache = UserImageCache.getInstance(activity);
        // Created before any view exists; it reads the fragment's bonusCards field directly
        // instead of holding its own copy.
        adapter = new BonusCardsAdapter();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_bonus_cards, container, false);
        listView = (DynamicListView) rootView.findViewById(android.R.id.list);
        listView.setDrawCellBorder(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3,
                R.color.refresh_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Exchanges the stored position values of the two cards, persists both, then swaps them in
        // the list so list order keeps matching stored positions. Example: card A at index 0 with
        // position 3 and card B at index 1 with position 5 end up as A with 5 and B with 3, and
        // the list becomes [B, A].
        listView.setOnSwapListener(new DynamicListView.OnSwapListener() {
            @Override
            public void onSwap(int position1, int position2) {
                BonusCard firstBC = bonusCards.get(position1);
                int firstPosition = firstBC.position;
                BonusCard secondBC = bonusCards.get(position2);
                firstBC.position = secondBC.position;
                secondBC.position = firstPosition;

                bonusCardManager.storeBonusCard(firstBC);
                bonusCardManager.storeBonusCard(secondBC);

                bonusCards.set(position1, secondBC);
                bonusCards.set(position2, firstBC);

                //report swap
                final BonusCard firstBC_final = firstBC;
                final BonusCard secondBC_final = secondBC;
                // The tracking call runs on its own thread so the swap callback returns without
                // waiting for it.
                new Thread(){
                    public void run(){
                        EasyTracker.getTracker().trackEvent("loyalty_card_list",
                                "entry",
                                TrackingConstants.BonusCardListEventCategory.EventEntry.Label.move,
                                1L,
                                "first_card", firstBC_final,
                                "second_card", secondBC_final);
                    }
                }.start();

                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Pull-to-refresh is turned off so that dragging a card vertically cannot trigger
                // a refresh. Returning false leaves the long click unconsumed so the list view can
                // still handle it.
                isDragging = true;
                swipeRefreshLayout.setEnabled(false);

                return false;
            }
        });

        listView.setOnDragEndedListener(new DynamicListView.OnDragEndedListener() {
            @Override
            public void onDragFinished() {
                // Restores pull-to-refresh once the dragged card is dropped.
                isDragging = false;
                swipeRefreshLayout.setEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = getActionBar(getActivity());
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public void onCreateOptionsMenu  (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.bonus_card_list, menu);
    }

    /**
     * Called whenever an item in your options menu is selected.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to consumed, so when the fragment is detached the menu event is swallowed
        // without any action.
        boolean consumed = true;
        Activity activity = getActivity();
        if (activity == null) {
            return consumed;
        }

        switch (item.getItemId()) {
            case R.id.action_add:
                // create new item
                Profile profile = Profile.loadFromPreferences(activity);

                // profile should be filled in:
                if (null == profile) {
                    Toast.makeText(activity, R.string.err_failed_loading_profile, Toast.LENGTH_SHORT).show();
                } else
                {
                    // Builds a blank template: id 0, the current profile as owner, EAN-13 as
                    // default barcode format, and a position one above the current card count
                    // (four cards give position 5). The list argument holds only the creator's own
                    // profile id.
                    BonusCard current = new BonusCard(0L,
                            profile.profileId,
                            null,
                            profile.profileId,
                            "",
                            "",
                            BarcodeFormat.EAN_13.getName(),
                            "",
                            bonusCards.size() + 1,
                            new Date(),
                            new ArrayList<>(Arrays.<Long>asList(
                                    profile.profileId
                            )),
                            false,
                            true
                            );

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EditBonusCardDialogFragment.ARG_BONUS_CARD, current);
                    bundle.putString(EditBonusCardDialogFragment.ARG_TITLE, getString(R.string.title_add_bonus_card));
                    // hide, or no delete button:
                    bundle.putBoolean(EditBonusCardDialogFragment.ARG_HIDE_DELETE_BUTTON, true);
                    EditBonusCardDialogFragment editBonusCardDialogFragment = new EditBonusCardDialogFragment();
                    editBonusCardDialogFragment.setArguments(bundle);
                    // Both callbacks persist the change through the manager and then reload the
                    // list. onModified is tracked as a create because this dialog is only opened
                    // here for a new card.
                    editBonusCardDialogFragment.setOnBonusCardModifiedListener(new EditBonusCardDialogFragment.OnBonusCardModifiedListener() {
                        @Override
                        public void onDelete(BonusCard bonusCard) {
                            if (bonusCardManager != null) {
                                bonusCardManager.deleteBonusCard(bonusCard);
                                refresh();
                                EasyTracker.getTracker().trackEvent("loyalty_card_list",
                                        "entry",
                                        TrackingConstants.BonusCardListEventCategory.EventEntry.Label.delete,
                                        1L,
                                        "card", bonusCard);
                            }
                        }

                        @Override
                        public void onModified(BonusCard bonusCard) {
                            if (bonusCardManager != null) {
                                bonusCardManager.storeBonusCard(bonusCard);
                                refresh();
                                EasyTracker.getTracker().trackEvent("loyalty_card_list",
                                        "entry",
                                        TrackingConstants.BonusCardListEventCategory.EventEntry.Label.create,
                                        1L,
                                        "card", bonusCard);
                            }
                        }
                    });
                    // The dialog hides its delete button (set above), so in practice only
                    // onModified fires from this path.
                    editBonusCardDialogFragment.show(getFragmentManager(), "edit");
                }
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }


    @Override
    public void refresh() {
        // Captured as final so the background task can load the profile without calling
        // getActivity() from another thread.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        FriendshipManager.getInstance(activity).synchronizeAndLoadConfirmedFriends(true, null);

        // The task delivers data twice: once through publishProgress with the local cards so the
        // list fills immediately, and again in onPostExecute with the list reloaded after the
        // server sync.
        ParallelAsyncTask<Void, List<BonusCard>, List<BonusCard>> loadTask = new ParallelAsyncTask<Void, List<BonusCard>, List<BonusCard>>() {
            @Override
            protected List<BonusCard> doInBackground(Void... params) {
                // first load local bonus cards:
                publishProgress(bonusCardManager.getAllBonusCards());

                // then do the server call:
                bonusCardManager.synchronizeWithServer(Profile.loadFromPreferences(activity));

                // Reread after synchronization so cards added or changed by the server are
                // included.
                List<BonusCard> bonusCards = bonusCardManager.getAllBonusCards();

                try {
                    // Holds the result back for two seconds; an interruption is ignored and the
                    // result is simply returned sooner.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    // do nothing
                }

                return bonusCards;
            }

            @Override
            protected void onProgressUpdate(List<BonusCard>... values) {
                // Runs on the UI thread, so swapping the field and notifying the adapter here
                // cannot race the list view.
                if (values != null && values.length > 0) {
                    bonusCards = values[0];
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(List<BonusCard> bonusCards) {
                // If the fragment was detached while the task ran, no views are touched.
                if (getActivity() == null) {
                    return;
                }

                // hide the refresh indicator after a short delay
                if (swipeRefreshLayout != null) {
                    // With the two-second sleep and this delay, the indicator stays visible at
                    // least 2.5 seconds after the server sync finishes.
                    swipeRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 500);
                }

                if (bonusCards != null) {
                    // Qualified because the parameter shadows the field of the same name.
                    BonusCardsListFragment.this.bonusCards = bonusCards;
                    adapter.notifyDataSetChanged();
                }
            }
        };
        loadTask.execute();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        EasyTracker.getTracker().trackEvent("screen",
                "show",
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.loyalty_card_list,
                1L, "");

        if (swipeRefreshLayout != null) {
            // setRefreshing(true) only shows the indicator and does not call onRefresh, so
            // refresh() is called explicitly below.
            swipeRefreshLayout.setRefreshing(true);
        }
        refresh();
    }


    @Override
    public void onPause() {
        // synchronize
        final Activity activity = getActivity();
        // Pending changes, such as positions stored by a swap, are pushed to the server on a plain
        // thread. The activity is captured before super.onPause().
        new Thread() {
            @Override
            public void run() {
                bonusCardManager.synchronizeWithServer(Profile.loadFromPreferences(activity));
            }
        }.start();

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Resolves through the adapter's getItem, so it is the card currently at that index in
        // bonusCards.
        BonusCard bonusCard = (BonusCard) parent.getItemAtPosition(position);
        if (bonusCard != null) {
            Intent showCardIntent = new Intent(activity, FullscreenBonusCardActivity.class);
            showCardIntent.putExtra(FullscreenBonusCardActivity.EXTRA_BONUS_CARD, bonusCard);
            startActivity(showCardIntent);
        }
    }

    /**
     * Reads the enclosing fragment's bonusCards on every call, so replacing or mutating that list
     * must be followed by notifyDataSetChanged().
     */
    class BonusCardsAdapter extends BaseAdapter {
        class ViewHolder {
            TextView tvName;
            TextView tvRemark;
            FriendsIndicatorLayout friendsLayout;
            /**
             * The card last bound to this row, used to skip rebinding an unchanged card and to
             * spot stale user-loading callbacks.
             */
            BonusCard bonusCard;
        }

        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return bonusCards.size();
        }

        @Override
        public BonusCard getItem(int position) {
            return bonusCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row index, not a card id, so after a swap the same card reports a
            // different id.
            return position;
        }

        private LayoutInflater getInflater() {
            if (inflater == null) {
                // Created lazily from the activity, because the adapter is constructed in
                // onCreate.
                inflater = LayoutInflater.from(getActivity());
            }

            return inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                // Any recycled row from this adapter carries its ViewHolder as tag; a missing tag
                // falls through to inflating a fresh row.
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder == null) {
                convertView = getInflater().inflate(R.layout.item_bonus_card, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvName = (TextView) convertView.findViewById(R.id.textView_item);
                holder.tvRemark = (TextView) convertView.findViewById(R.id.textView_remarks);
                holder.friendsLayout = (FriendsIndicatorLayout) convertView.findViewById(R.id.friendsIndicatorLayout);
            }

            final BonusCard bonusCard = getItem(position);
            // if bonus card item is different (quick check via data object equality check), refresh all view relevant data
            if (!bonusCard.equals(holder.bonusCard)) {
                holder.bonusCard = bonusCard;
                holder.tvName.setText(bonusCard.name);

                holder.tvRemark.setText(bonusCard.remark);
                if (!Utils.isNullOrEmpty(bonusCard.remark)) {
                    holder.tvRemark.setVisibility(View.VISIBLE);
                } else {
                    holder.tvRemark.setVisibility(View.GONE);
                }

                // Clears the indicator first so a recycled row does not show the previous card's
                // users while the new ones load.
                holder.friendsLayout.setUsers(null);

                final ViewHolder fHolder = holder;
                // Loads users for every shared profile id; the callback may arrive after the row
                // has been recycled.
                userCache.loadUsers(bonusCard.sharedProfileIds, false, new UserCache.OnUsersLoadedListener() {
                    @Override
                    public void onUsersLoaded(List<User> users, boolean automaticallyCached) {
                        // Identity check: if the row was rebound to another card before the users
                        // arrived, or the fragment is detached, the result is dropped.
                        if (getActivity() != null && fHolder.bonusCard == bonusCard) {
                            if (users == null) {
                                // dummy users
                                users = new ArrayList<>(bonusCard.sharedProfileIds.size());
                                for (Long sharedProfileId : bonusCard.sharedProfileIds) {
                                    users.add(new User(sharedProfileId, "", null));
                                }
                            }
                            // Sorted by name, ignoring case, before display, which places all
                            // empty-named placeholders together.
                            java.util.Collections.sort(users, User.CMP_BY_NAME_CI);

                            fHolder.friendsLayout.setUsers(users);

                            // The owner is highlighted only on cards shared by someone else. On
                            // the user's own cards, or with no profile loaded, nothing is selected.
                            fHolder.friendsLayout.setSelectedUserId(
                                    profile != null && profile.profileId != bonusCard.bonusCardProfileId ? bonusCard.bonusCardProfileId : null
                            );
                        }
                    }
                });
            }

            // The same view is returned whether it was recycled or freshly inflated; the user
            // indicator may still be filled in later by the callback.
            return convertView;
        }
    }

}

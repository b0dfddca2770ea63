/*
 * Shows a shopping list as two swipeable pages: items still to buy and items already available.
 * Swiping an item off one page sets its status to the other page's value and adds it there. On
 * resume it loads the default local list, or fetches or creates one on the backend and stores it
 * under local id 1. It then calls refresh, which syncs with the backend on a background task that
 * the isRefreshing flag keeps from overlapping. The child ItemListFragments report deletions,
 * refresh requests and swipe gestures back here. A static swipe counter, saved to preferences on
 * pause, hides the how-to text once it reaches a threshold.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingList;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListItem;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListNetworkManager;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.fragments.shoppinglist.ItemListFragment;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.NonInterceptingViewPager;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.example.android.swipedismiss.SwipeDismissListViewTouchListener.SwipeDirection;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class ShoppingListFragment extends SharyShopFragment implements Refreshable,
		ItemListFragment.DeletedItemListener, ItemListFragment.OnRefreshListener, ItemListFragment.OnSwipeListener {
	final static String TAG = ShoppingListFragment.class.getSimpleName();
	/**
	 * Followed by STATUS_SHOPPING or STATUS_AVAILABLE, this gives the two keys for the child
	 * fragments in the saved state.
	 */
	final static String SAVE_FRAGMENT_KEY_PREFIX = ShoppingListFragment.class.getName() + ".fragment_";

	/**
	 * Status values are written into ShoppingListItem.status and passed as ARG_STATUS; they also
	 * form the saved-state key suffixes.
	 */
	public static final int STATUS_SHOPPING = 0;
	public static final int STATUS_AVAILABLE = 1;

	/**
	 * getItem and getPageTitle handle only positions 0 and 1, so this must match them.
	 */
	public static final int NUM_PAGES = 2;

	/**
	 * Static, so the count survives fragment instances within the process; it is merged with the
	 * stored preference by taking the larger value.
	 */
	static int numSwipes;

	SectionsPagerAdapter mSectionsPagerAdapter;
	NonInterceptingViewPager mViewPager;
	TextView mHowtoTitleView;

	/**
	 * Read and written only inside synchronized (this) blocks, in refresh and in its
	 * onPostExecute.
	 */
	private boolean isRefreshing;

	Profile mProfile;
	ShoppingList mShoppingList;
	ShoppingListDatabase mShoppingListDatabase;
	ItemListFragment mShoppingItemsListFragment;
	ItemListFragment mAvailableItemsListFragment;

	@Override
	public void onSaveFragmentInstanceState(Bundle outState) {
		// Only fragments that are currently added are put, because putFragment requires a fragment
		// that its FragmentManager holds.
		FragmentManager fragMgr = getChildFragmentManager();
		if (mShoppingItemsListFragment != null && mShoppingItemsListFragment.isAdded()) {
			fragMgr.putFragment(outState, SAVE_FRAGMENT_KEY_PREFIX + STATUS_SHOPPING, mShoppingItemsListFragment);
		}
		if (mAvailableItemsListFragment != null && mAvailableItemsListFragment.isAdded()) {
			fragMgr.putFragment(outState, SAVE_FRAGMENT_KEY_PREFIX + STATUS_AVAILABLE, mAvailableItemsListFragment);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSavedFragmentInstanceState();

		setHasOptionsMenu(true);

		final Activity activity = getActivity();

		mShoppingListDatabase = ShoppingListDatabase.getInstance(activity);
		mProfile = Profile.loadFromPreferences(activity);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Taking the maximum stops an older stored value from lowering a count that is still only
		// in memory.
		numSwipes = Math.max(numSwipes, prefs.getInt(PreferenceConstants.PREF_NUM_SWIPES, 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle savedFragmentInstanceState = getSavedFragmentInstanceState();

		View rootView = inflater.inflate(R.layout.fragment_shoppinglist, container, false);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		// When a saved key is absent, getFragment yields null and a fresh fragment is created
		// below.
		if (savedFragmentInstanceState != null) {
			// try to restore the item list fragments
			FragmentManager fragMgr = getChildFragmentManager();
			mShoppingItemsListFragment = (ItemListFragment) fragMgr.getFragment(savedFragmentInstanceState, SAVE_FRAGMENT_KEY_PREFIX + STATUS_SHOPPING);
			mAvailableItemsListFragment = (ItemListFragment) fragMgr.getFragment(savedFragmentInstanceState, SAVE_FRAGMENT_KEY_PREFIX + STATUS_AVAILABLE);
		}

		if (mShoppingItemsListFragment == null) {
			// The shopping page allows only right swipes and the available page only left swipes;
			// onItemDeleted moves each swiped item to the other page.
			mShoppingItemsListFragment = createItemListFragment(mSectionsPagerAdapter.getPageTitle(0).toString(), EnumSet.of(SwipeDirection.RIGHT), STATUS_SHOPPING);
		}

		if (mAvailableItemsListFragment == null) {
			mAvailableItemsListFragment = createItemListFragment(mSectionsPagerAdapter.getPageTitle(1).toString(), EnumSet.of(SwipeDirection.LEFT), STATUS_AVAILABLE);
		}

		mSectionsPagerAdapter.notifyDataSetChanged();

		// Hands over a list that was set before the children were created or restored.
		if (mShoppingList != null) {
			mShoppingItemsListFragment.setShoppingList(mShoppingList);
			mAvailableItemsListFragment.setShoppingList(mShoppingList);
		}

		mShoppingItemsListFragment.setDeletedItemListener(this);
		mAvailableItemsListFragment.setDeletedItemListener(this);

		mShoppingItemsListFragment.setRefreshListener(this);
		mAvailableItemsListFragment.setRefreshListener(this);

		mShoppingItemsListFragment.setOnSwipeListener(this);
		mAvailableItemsListFragment.setOnSwipeListener(this);

		mViewPager = (NonInterceptingViewPager) rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mHowtoTitleView = (TextView) rootView.findViewById(R.id.textView_shoppinglist_howto);
		// If the threshold was already reached, the text is hidden at once, with no animation.
		mHowtoTitleView.setVisibility(numSwipes >= Constants.NUM_SWIPES_TO_HIDE_DESCRIPTION ? View.GONE : View.VISIBLE);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Activity activity = getActivity();

		setupActionBarTabs(activity, mViewPager, mSectionsPagerAdapter);
	}

	/**
	 * Requires both child fragments to exist, which is true only after onCreateView has run.
	 */
	public void setShoppingList(ShoppingList shoppingList) {
		this.mShoppingList = shoppingList;

		mShoppingItemsListFragment.setShoppingList(mShoppingList);
		mAvailableItemsListFragment.setShoppingList(mShoppingList);
	}

	@Override
	public void onResume() {
		super.onResume();

		EasyTracker.getTracker().trackEvent("screen", "show", TrackingConstants.ScreenEventCategory.EventShow.ScreenName.shopping_list, 1L, "");

		final Activity activity = getActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		numSwipes = Math.max(numSwipes, prefs.getInt(PreferenceConstants.PREF_NUM_SWIPES, 0));

		// Indicators go on before loading; refresh's onPostExecute, or the null branch below,
		// turns them off.
		if (mAvailableItemsListFragment != null)
			mAvailableItemsListFragment.setRefreshing(true);
		if (mShoppingItemsListFragment != null)
			mShoppingItemsListFragment.setRefreshing(true);

		new ParallelAsyncTask<Void, Void, ShoppingList>() {
            @Override
            protected ShoppingList doInBackground(Void... params) {
            	ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(activity);

                // Only the default local list is loaded; the backend is contacted only when it is
                // missing.
                ShoppingList shoppingList = slDb.loadShoppingList(ShoppingListDatabase.DEFAULT_LOCAL_SHOPPING_LIST_ID);

                if (shoppingList == null) {
            		List<Long> slIds = ShoppingListNetworkManager.getShoppingListIds(activity, mProfile);

            		// A null id list signals a network failure, and an empty list means the
            		// profile has no remote lists yet.
            		if (slIds == null) {
            			// toasts must be shown on the UI thread
            			activity.runOnUiThread(new Runnable() {
            				@Override
            				public void run() {
            					Toast.makeText(activity, R.string.err_network, Toast.LENGTH_SHORT).show();
            				}
            			});
            		} else if (slIds.size() > 0) {
            			// download first shopping list
            			shoppingList = ShoppingListNetworkManager.downloadShoppingList(activity, mProfile, slIds.get(0));
            			if (shoppingList != null) {
            				// overwrite initial shoppinglist with remote one
            				shoppingList.localShoppingListId = 1L;
            				if (!slDb.storeShoppingList(shoppingList)) {
            					shoppingList = null;
            				}
            			}
            		} else {
            			// create a new shopping list on remote
            			shoppingList = ShoppingListNetworkManager.createShoppingList(activity, mProfile);
            			if (shoppingList != null) {
            				// overwrite initial shoppinglist with remote one
            				shoppingList.localShoppingListId = 1L;
            				if (!slDb.storeShoppingList(shoppingList)) {
            					shoppingList = null;
            				}
            			}
            		}
                }

            	// Null after a network error, a failed download or create, or a failed local
            	// store.
            	return shoppingList;
            }

            @Override
            protected void onPostExecute(ShoppingList result) {
            	// The result may be null; refresh then returns early, so the indicators switched on
            	// above are switched off here.
            	setShoppingList(result);
            	if (result == null) {
            		mShoppingItemsListFragment.setRefreshing(false);
            		mAvailableItemsListFragment.setRefreshing(false);
            	}
            	
            	// refresh returns at once when the list is null or the activity is gone.
            	refresh();
            }
        }.execute();
	}

	@Override
	public void onPause() {
		final Activity activity = getActivity();

		// The list is stored synchronously before the upload thread starts, so the local copy is
		// saved even if the upload fails.
		ShoppingListDatabase.getInstance(activity).storeShoppingList(mShoppingList);

		// upload the modified list and category information in a background thread
        new Thread() {
            @Override
            public void run() {
        		ShoppingListNetworkManager.uploadShoppingListIfNecessary(activity, mProfile, mShoppingList);
        		ShoppingListNetworkManager.uploadModifiedCategoryInformation(activity, mProfile);
            }
        }.start();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int oldNumSwipes = prefs.getInt(PreferenceConstants.PREF_NUM_SWIPES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes the larger of the stored and in-memory counts, so the stored count never
		// decreases; commit is synchronous and returns false on failure.
		editor.putInt(PreferenceConstants.PREF_NUM_SWIPES, Math.max(oldNumSwipes, numSwipes));
		if (!editor.commit()) {
			Log.e(TAG, "Failed to store number of swipes!");
		}

		super.onPause();
	}

	/**
	 * Once the count reaches the threshold, fades the how-to text out and slides it up by its own
	 * height over the platform's medium animation time, then sets it to GONE. Any exception is
	 * logged and the view stays as it is.
	 */
	void checkNumSwipes() {
        final Activity activity = getActivity();

		if (activity != null && mHowtoTitleView != null && numSwipes >= Constants.NUM_SWIPES_TO_HIDE_DESCRIPTION) {
			try {
				ViewPropertyAnimator.animate(mHowtoTitleView)
				.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime))
				.alpha(0.0f).translationY(-mHowtoTitleView.getHeight())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mHowtoTitleView.setVisibility(View.GONE);
					}
				})
				.start();
			} catch (Exception e) {
				Log.w(TAG, "Failed to hide explanation view, ignoring", e);
			}
		}
	}

	@Override
	public void onSwipe(boolean isSwiping) {
		// While a list item is being swiped, pager touches are blocked so the horizontal drag does
		// not also change the page.
		mViewPager.setTouchAllowed(!isSwiping);
	}

	@Override
	public void onRefresh(ItemListFragment initiatingFragment) {
		// Switches on the other page's indicator as well; both are switched off when the refresh
		// task finishes.
		if (initiatingFragment == mShoppingItemsListFragment) {
			if (mAvailableItemsListFragment != null)
				mAvailableItemsListFragment.setRefreshing(true);
		} else if (initiatingFragment == mAvailableItemsListFragment) {
			if (mShoppingItemsListFragment != null)
				mShoppingItemsListFragment.setRefreshing(true);
		}
		refresh();
	}

	@Override
	public void refresh() {
		final Activity activity = getActivity();

		// Without an activity or a loaded list there is nothing to sync; indicators already
		// switched on are left as they are.
		if (activity == null || mShoppingList == null) {
			return;
		}

		// Test-and-set under the lock: a second call made while a task runs returns without
		// starting another, and onPostExecute clears the flag.
		synchronized (this) {
			if (!isRefreshing) {
				isRefreshing = true;
			} else {
				return;
			}
		}

		// synchronize confirmed friends with the backend
		FriendshipManager.getInstance(activity).synchronizeAndLoadConfirmedFriends(true, null);

		// sync with backend
		new ParallelAsyncTask<Void, Void, ShoppingList>() {
            @Override
            protected ShoppingList doInBackground(Void... params) {
            	ShoppingList shoppingList;
            	ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(activity);

            	// A clean list that already has a remote id is just downloaded; a dirty or
            	// never-uploaded list is uploaded first and, only if that succeeds, downloaded
            	// again by its id.
            	if (mShoppingList.shoppingListId != null && !mShoppingList.isDirty) {
                	// fetch from remote
            		shoppingList = ShoppingListNetworkManager.downloadShoppingList(activity, mProfile, mShoppingList.shoppingListId);
            	} else {
            		// create/modify shopping list on remote
            		if (ShoppingListNetworkManager.uploadShoppingListIfNecessary(activity, mProfile, mShoppingList)) {
                		// download modified list
                		shoppingList = ShoppingListNetworkManager.downloadShoppingList(activity, mProfile, mShoppingList.shoppingListId);
            		} else {
            			shoppingList = null;
            		}
            	}

            	slDb.storeShoppingList(shoppingList);
            	
            	// Category information is downloaded only when the upload of modified categories
            	// reports success.
            	if (ShoppingListNetworkManager.uploadModifiedCategoryInformation(activity, mProfile)) {
            		ShoppingListNetworkManager.downloadCategoryInformation(activity, mProfile);
            	}
            	
            	// fixed delay before returning the result
            	try {
					// Runs on the background thread, so the refresh indicators stay on at least
					// two seconds longer.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}

            	return shoppingList;
            }

            @Override
            protected void onPostExecute(ShoppingList result) {
            	// A null result keeps the current list in place; the indicators and the flag are
            	// reset either way.
            	if (result != null) {
                	setShoppingList(result);
            	}
            	mShoppingItemsListFragment.setRefreshing(false);
    			mAvailableItemsListFragment.setRefreshing(false);
    			synchronized (ShoppingListFragment.this) {
    				isRefreshing = false;
    			}
            }
        }.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a child page whose title, allowed swipe directions and status are passed as
	 * arguments.
	 */
	private ItemListFragment createItemListFragment(String title, EnumSet<SwipeDirection> allowedSwipeDirections, int status) {
		ItemListFragment f = new ItemListFragment();

		Bundle args = new Bundle();
		args.putString(ItemListFragment.ARG_TITLE, title);
		args.putSerializable(ItemListFragment.ARG_ALLOWED_SWIPE_DIRECTIONS, allowedSwipeDirections);
		args.putInt(ItemListFragment.ARG_STATUS, status);
		f.setArguments(args);

		return f;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 yield null.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = mShoppingItemsListFragment;
				break;
			case 1:
				fragment = mAvailableItemsListFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
			case 0:
				// The upper-cased title, in the default locale, also becomes the child's
				// ARG_TITLE.
				s = getString(R.string.title_tab_shopping).toUpperCase(l);
				break;
			case 1:
				s = getString(R.string.title_tab_available).toUpperCase(l);
				break;
			}

			return s;
		}
	}

	@Override
	public void onItemDeleted(ItemListFragment fragment, ShoppingListItem item) {
		// Captured before the status changes so that the tracking event records where the item
		// came from.
		int oldStatus = item.status;

		// A swipe on the shopping page marks the item available, moves it to the end of the list
		// and adds it to the available page; the branch below does the reverse.
		if (fragment == mShoppingItemsListFragment) {
			// item was to be removed from shopping list --> this means that it is now available and we should
			// add it to mAvailableItemsListFragment

			item.status = STATUS_AVAILABLE;
			// Without a profile, the item's last modifier id is left unchanged.
			if (mProfile != null) {
				item.lastModificationProfileId = mProfile.profileId;
			}

			mShoppingList.moveItemToEnd(item);
			mAvailableItemsListFragment.swipeBatchItemHere(item);
		} else if (fragment == mAvailableItemsListFragment) {
			// item was to be removed from available list --> this means that it is now to be shopped and we should
			// add it to mShoppingItemsListFragment

			item.status = STATUS_SHOPPING;
			if (mProfile != null) {
				item.lastModificationProfileId = mProfile.profileId;
			}

			mShoppingList.moveItemToEnd(item);
			mShoppingItemsListFragment.swipeBatchItemHere(item);
		}

		EasyTracker.getTracker().trackEvent("shopping_list", "entry", TrackingConstants.ShoppingListEventCategory.EventEntry.Label.swipe, 1L, "old_status", oldStatus, "item", item);

		// Counting stops at the threshold. With threshold N, a swipe taking the count from N−1 to
		// N triggers the hide animation once; later swipes no longer count.
		if (numSwipes < Constants.NUM_SWIPES_TO_HIDE_DESCRIPTION) {
			// do not save number of swipes here because this entails writing to disk (preferences).
			// instead we only increase swipes count and wait until application lifecycle events
			// make us want to write them to disk (e.g. in onPause() or the like).
			numSwipes++;

			checkNumSwipes();
		}
	}

	@Override
	public void onDeleteOperationFinished(ItemListFragment fragment) {
		// After one page finishes its delete animation, the other page reloads its elements and
		// the whole list is stored locally.
		if (fragment == mShoppingItemsListFragment) {
			mAvailableItemsListFragment.updateElements();
		} else if (fragment == mAvailableItemsListFragment) {
			mShoppingItemsListFragment.updateElements();
		}
		mShoppingListDatabase.storeShoppingList(mShoppingList);
	}
}

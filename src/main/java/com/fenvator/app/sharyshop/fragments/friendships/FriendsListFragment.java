/*
 * Shows the user's confirmed friends in a swipe-to-refresh list where tapping a row opens or
 * closes an inline menu whose action cancels that friendship after a yes/no dialog. Every refresh
 * path asks FriendshipManager to load confirmed friends with this fragment as the callback, and
 * onUsersLoaded swaps in the result, sorts it by name without regard to case and redraws the list.
 * The friends and the set of expanded row positions are saved into the instance state bundle and
 * read back in onCreate. Each row keeps its widgets and shown user in a ViewHolder, which also
 * handles the cancel click.
 */
package com.fenvator.app.sharyshop.fragments.friendships;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.Friendship;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.ExpandCollapseAnimation;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.ui.RoundHighlightedImageView;
import com.fenvator.app.sharyshop.utils.SparseArrayHelper;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsListFragment extends Fragment implements Refreshable,
		UserCache.OnUsersLoadedListener,
		FriendshipManager.OnFriendshipModifiedListener,
		AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	public FriendsListFragment() {
	}

	/**
	 * Starts empty so the list shows zero rows before the first load; getCount also treats a null
	 * list as empty.
	 */
	List<User>                  friends                 = Collections.emptyList();
	FriendsAdapter              adapter;
	FriendshipManager           friendshipManager;
	SwipeRefreshLayout          swipeRefreshLayout;
	UserImageCache              userImageCache;
	Drawable                    defaultUserImage;
	/**
	 * Keyed by list position; true means that row's context menu is open, and any position never
	 * tapped reads as false.
	 */
	SparseBooleanArray          expandedPositions       = new SparseBooleanArray();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The restore in onCreate must build exactly the same keys, so changing either key here
		// breaks restoring.
		String prefix = getClass().getName();

		// Copied into an ArrayList because the bundle stores only that list type.
		outState.putParcelableArrayList(prefix + ".friends", new ArrayList<>(friends));
		outState.putParcelable(prefix + "expandedPositions", new SparseArrayHelper.SparseBooleanArrayParcelable(expandedPositions));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		friendshipManager = FriendshipManager.getInstance(activity);
		userImageCache = UserImageCache.getInstance(activity);
		// Placeholder shown in a row while its friend's image loads.
		defaultUserImage = activity.getResources().getDrawable(R.drawable.default_user);

		// Paired with the unregister in onDestroy so the manager stops calling back into a
		// destroyed fragment.
		friendshipManager.registerFriendshipModificationListener(this);

		if (savedInstanceState != null) {
			String prefix = getClass().getName();
			friends = savedInstanceState.getParcelableArrayList(prefix + ".friends");
			expandedPositions = savedInstanceState.getParcelable(prefix + "expandedPositions");
		}

		// Built here rather than in onCreateView so it outlives view recreation and sees the
		// restored friends.
		adapter = new FriendsAdapter();
	}

	@Override
	public void onDestroy() {
		friendshipManager.unregisterFriendshipModificationListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_friends_list, container, false);

		ListView lv = (ListView) rootView.findViewById(R.id.listView_friends);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setEmptyView(rootView.findViewById(android.R.id.empty));

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(
				R.color.refresh_color_1,
				R.color.refresh_color_2,
				R.color.refresh_color_3,
				R.color.refresh_color_4);
		swipeRefreshLayout.setOnRefreshListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The spinner is shown at once and hidden in onUsersLoaded; passing false lets the manager
		// skip a forced download.
		swipeRefreshLayout.setRefreshing(true);
		refresh(false);
	}

	@Override
	public void refresh() {
		refresh(true);
	}

	/**
	 * Does nothing once the fragment is detached, for example when the cancel dialog answers after
	 * the user left.
	 */
	void refresh(boolean forceDownload) {
		Activity activity = getActivity();

		if (activity != null) {
			friendshipManager.synchronizeAndLoadConfirmedFriends(forceDownload, this);
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onFriendshipModified(FriendshipManager.FriendshipManagementOperation operation, Friendship friendship) {
		// Only confirmed or cancelled friendships change this list; both reload without a sync,
		// and every other operation is ignored.
		switch (operation) {
			case CONFIRM:
			case CANCEL:
				friendshipManager.loadConfirmedFriends(false, this);
			default:
		}
	}

	@Override
	public void onUsersLoaded(List<User> users, boolean cached) {
		Activity activity = getActivity();
		if (activity != null) {
			if (swipeRefreshLayout != null) {
				// Hides the spinner one second later rather than at once.
				swipeRefreshLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 1000);
			}

			// A null result that did not come from the cache counts as a network failure: the user
			// gets a toast and the old list stays.
			if (users == null && !cached) {
				Toast.makeText(activity, R.string.err_network, Toast.LENGTH_SHORT).show();
			} else {
				this.friends = users;
				Collections.sort(friends, User.CMP_BY_NAME_CI);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows whose layout has no context menu ignore taps.
		View ctxMenu = view.findViewById(R.id.layout_context_menu);
		if (ctxMenu != null) {
			// Example: the first tap on position 3 reads false, expands the menu and stores true;
			// the next tap reads true, collapses it and stores false.
			boolean isExpanded = expandedPositions.get(position);
			if (isExpanded) {
				ctxMenu.startAnimation(new ExpandCollapseAnimation(ctxMenu, Constants.FRIENDS_MENU_EXPAND_COLLAPSE_DURATION_MILLIS, ExpandCollapseAnimation.Type.COLLAPSE));
			} else {
				ctxMenu.startAnimation(new ExpandCollapseAnimation(ctxMenu, Constants.FRIENDS_MENU_EXPAND_COLLAPSE_DURATION_MILLIS, ExpandCollapseAnimation.Type.EXPAND));
			}
			expandedPositions.put(position, !isExpanded);
		}
	}

	class FriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friends == null ? 0 : friends.size();
		}

		@Override
		public User getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The friend's profileId serves as the stable row id.
			return friends.get(position).profileId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its holder as its tag; without one a fresh row is inflated
			// and wired up.
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null) {
				convertView = LayoutInflater.
						from(getActivity())
						.inflate(R.layout.item_friend, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.ivUserImg = (RoundHighlightedImageView) convertView.findViewById(R.id.imageView_user);
				holder.tvUserName = (TextView) convertView.findViewById(R.id.textView_user_name);
				holder.ctxMenu = convertView.findViewById(R.id.layout_context_menu);
				holder.vCancelFriendship = convertView.findViewById(R.id.textView_delete);
				// The holder itself handles clicks, so each row's listener already knows which
				// friend it shows.
				holder.vCancelFriendship.setOnClickListener(holder);
			}

			User friend = getItem(position);
			// only reload the image when the recycled row showed a different picture
			if (holder.friend == null || !Utils.nullSafeEquals(holder.friend.imageUrl, friend.imageUrl)) {
				holder.ivUserImg.setImageBitmap(null);
				userImageCache.loadImage(friend, holder.ivUserImg, defaultUserImage);
			}
			holder.friend = friend;
			holder.tvUserName.setText(holder.friend.name);
			// Visibility is set on every bind because a recycled row may still show the menu state
			// of another position.
			if (expandedPositions.get(position)) {
				holder.ctxMenu.setVisibility(View.VISIBLE);
			} else {
				holder.ctxMenu.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	/**
	 * An inner, not static, class so the dialog callback can reach the fragment's
	 * friendshipManager, refresh and getString.
	 */
	class ViewHolder implements View.OnClickListener {

		RoundHighlightedImageView ivUserImg;
		TextView tvUserName;
		View ctxMenu;
		View vCancelFriendship;
		User friend;

		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			if (v == vCancelFriendship) {
				// The dialog cannot be dismissed by tapping outside it; "no" just closes it.
				new AlertDialog.Builder(context)
						.setTitle(R.string.title_cancel_friendship)
						.setMessage(context.getString(R.string.fmt_s_body_really_cancel_friendship_with_s, friend.name))
						.setCancelable(false)
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (friendshipManager == null) {
									Toast.
											makeText(context, R.string.err_internal_error_please_try_again, Toast.LENGTH_SHORT).
											show();
								} else {
									Friendship friendship = friendshipManager.getFriendshipWith(friend.profileId);
									// Only a friendship with both a request and a confirm date
									// counts as active; anything else is tracked as an error,
									// reported, and triggers a forced download.
									if (friendship == null || friendship.requestDate == null || friendship.confirmDate == null) {
										EasyTracker.getTracker().trackErrorEvent("friend", "cancel", TrackingConstants.FriendEventCategory.EventCancelFriend.Label.error, 1, getString(R.string.err_failed_loading_friendship));
										Toast.makeText(context, R.string.err_failed_loading_friendship, Toast.LENGTH_SHORT).show();
										refresh(true);
									} else {
										// Cancelling works by clearing requestDate and storing the
										// friendship.
										friendship.requestDate = null;
										if (!friendshipManager.storeFriendship(friendship)) {
											EasyTracker.getTracker().trackErrorEvent("friend", "cancel", TrackingConstants.FriendEventCategory.EventCancelFriend.Label.error, 1, getString(R.string.err_failed_modifying_friendship));
											Toast
													.makeText(context, R.string.err_failed_modifying_friendship, Toast.LENGTH_SHORT)
													.show();
										}
										// Runs even after a failed store, so the list shows
										// whatever the manager now holds; the cancel event is
										// tracked in both cases.
										refresh(false);
										EasyTracker.getTracker().trackEvent("friend", "cancel", TrackingConstants.FriendEventCategory.EventCancelFriend.Label.cancel, 1, "friendship", friendship);
									}
								}
							}
						})
						.show();
			}
		}
	}

}

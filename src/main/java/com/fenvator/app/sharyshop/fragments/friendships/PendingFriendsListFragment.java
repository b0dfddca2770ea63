/*
 * Shows pending friend requests, each with accept and reject actions, above a search box for
 * finding other users by name or email and a list of the users found, each with a request button.
 * PendingFriendsAdapter flattens these sections into one ListView by position arithmetic over the
 * shared fields pendingFriends and foundUsers. FriendshipManager fills pendingFriends through
 * onPendingFriendsLoadedListener, and a UserCache search task fills foundUsers through
 * onFoundUsersLoadedListener; both listeners sort the list and call notifyDataSetChanged. Button
 * handlers in the view holders change a Friendship, store it through the manager and then reload
 * the pending list. onSaveInstanceState writes the lists, profile, expanded rows and search text,
 * and onCreate reads them back before the first refresh.
 */
package com.fenvator.app.sharyshop.fragments.friendships;

import static com.fenvator.app.sharyshop.utils.Utils.IS_AT_LEAST_ICS;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.Friendship;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.data.users.UserCache.FindUsersAsyncTask;
import com.fenvator.app.sharyshop.data.users.UserCache.OnUsersLoadedListener;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.ImageConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.ExpandCollapseAnimation;
import com.fenvator.app.sharyshop.ui.ProgressDialogHelper;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.ui.RoundHighlightedImageView;
import com.fenvator.app.sharyshop.utils.SparseArrayHelper.SparseBooleanArrayParcelable;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PendingFriendsListFragment extends Fragment implements Refreshable, OnItemClickListener, OnRefreshListener {
	/**
	 * Values for lastSearchType, which is only sent to tracking along with the search result.
	 */
	final static String SEARCH_TYPE_NAME = "name";
	final static String SEARCH_TYPE_EMAIL = "email";
	
	final static String TAG = PendingFriendsListFragment.class.getSimpleName();
	
	/**
	 * View type ids returned by getItemViewType; each id selects one row layout and one recycling
	 * pool in the ListView.
	 */
	final static int VIEW_TYPE_PENDING_FRIEND = 1;
	final static int VIEW_TYPE_FIND_FRIENDS = 3;
	final static int VIEW_TYPE_FOUND_USER = 4;
	/**
	 * The largest type id in use is 4, and getViewTypeCount must be greater than every type id
	 * returned, so this is 5 even though only four distinct ids exist.
	 */
	final static int NUM_VIEW_TYPES = 5;

	/**
	 * The pending and found headers share id 0, so both use the short header layout and can
	 * recycle each other's views; getView can have only one case label for 0, and it is written as
	 * VIEW_TYPE_FOUND_HEADER.
	 */
	final static int VIEW_TYPE_PENDING_HEADER = 0;
    final static int VIEW_TYPE_FIND_HEADER = 2;
	final static int VIEW_TYPE_FOUND_HEADER = 0;

    FriendshipManager friendshipManager; 
    UserImageCache userImageCache;

    PendingFriendsAdapter adapter;
	ListView listView;
	SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The text in the search field; the TextWatcher updates it on every edit and
     * getFindFriendsView writes it back into a recycled field.
     */
    String lastSearchString;
    String lastSearchType;
    
    /**
     * The signed-in user's profile, whose profileId the click handlers compare with the two sides
     * of a Friendship.
     */
    Profile profile;

    ProgressDialogHelper progressHelper = new ProgressDialogHelper(this);

    /**
     * Every key starts with the class name, and onCreate reads the same keys back.
     * putParcelableArrayList needs an ArrayList, so the lists are copied; the initial
     * pendingFriends from Collections.emptyList() is not one. A null foundUsers is kept as null,
     * which means no search has run and hides the found-users section.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		String prefix = getClass().getName();
        
        outState.putParcelable(prefix+".profile", profile);
        outState.putParcelableArrayList(prefix+".pendingFriends", new ArrayList<User> (pendingFriends));
        outState.putParcelableArrayList(prefix+".foundUsers", foundUsers==null ? null : new ArrayList<User> (foundUsers));
        outState.putParcelable(prefix+"expandedPositions", new SparseBooleanArrayParcelable(expandedPositions));
        
        outState.putString(prefix+".lastSearchString", lastSearchString);
    }

    /**
     * Gets the shared manager and image cache first, because the adapter and refresh depend on
     * them. Without saved state the profile is loaded from preferences and the lists keep their
     * field defaults. refresh(false) runs before any view exists, which is why the pending
     * listener checks swipeRefreshLayout for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Activity activity = getActivity();

        friendshipManager = FriendshipManager.getInstance(activity);
        userImageCache = UserImageCache.getInstance(activity);
        
        if (savedInstanceState != null) {
    		String prefix = getClass().getName();
    		
    		profile = savedInstanceState.getParcelable(prefix+".profile");
            pendingFriends = savedInstanceState.getParcelableArrayList(prefix+".pendingFriends");
            foundUsers = savedInstanceState.getParcelableArrayList(prefix+".foundUsers");
            
            expandedPositions = savedInstanceState.getParcelable(prefix+"expandedPositions");
            
            lastSearchString = savedInstanceState.getString(prefix+".lastSearchString");
        } else {
        	profile = Profile.loadFromPreferences(activity);
        }

        adapter = new PendingFriendsAdapter();

        refresh(false);
    }

    /**
     * The adapter is built in onCreate and reattached here, so a recreated view shows the data
     * already held without a new load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_pending_friends, container, false);

        listView = (ListView)rootView.findViewById(android.R.id.list);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(this);
    	
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3, R.color.refresh_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);
        
        
        return rootView;
    }

    @Override
    public void refresh() {
       	refresh(true);
    }

    /**
     * With no activity attached, no load is started; forceRefresh is passed to the manager, which
     * calls back onPendingFriendsLoadedListener.
     */
    void refresh(boolean forceRefresh) {
        Activity activity = getActivity();
        if (activity!=null)
           	friendshipManager.synchronizeAndLoadPendingFriends(forceRefresh, onPendingFriendsLoadedListener);
    }
    
    /**
     * Ignores results that arrive after the fragment has left its activity. Turning off the swipe
     * spinner is delayed by 1000 ms. A null list from a non-cached load shows a network error; a
     * null cached result is dropped quietly. A non-null list replaces pendingFriends and is sorted
     * in place by name, ignoring case, before the adapter is notified.
     */
    final OnUsersLoadedListener onPendingFriendsLoadedListener = new OnUsersLoadedListener() {
		@Override
		public void onUsersLoaded(List<User> users, boolean cached) {
			Activity activity = getActivity();
			if (activity!=null) {
				if (swipeRefreshLayout != null)
					swipeRefreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							swipeRefreshLayout.setRefreshing(false);
						}
					}, 1000);
	
				if (users != null) {
					pendingFriends = users;
					Collections.sort(pendingFriends, User.CMP_BY_NAME_CI);
					adapter.notifyDataSetChanged();
				} else if (!cached)
					Toast.makeText(activity, R.string.err_network, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public void onRefresh() {
		refresh();
	}
	
    /**
     * Maps a flat position onto the sections. With n pending friends (n > 0), position 0 is the
     * pending header and 1..n are friends, and everything after is shifted by n+1. With no pending
     * friends that section takes no positions. After the shift, 0 is the search header, 1 the
     * search field, 2 the found-users header (only when foundUsers is not null) and 3 onward the
     * found users.
     */
    class PendingFriendsAdapter extends BaseAdapter {
        LayoutInflater inflater;
        
        /**
         * Created on first use from whatever activity the fragment has at that moment, then reused
         * for all rows.
         */
        private LayoutInflater getInflater() {
        	if (inflater==null)
        		inflater = LayoutInflater.from(getActivity());
        	return inflater;
        }

        @Override
        public int getViewTypeCount() {
            return NUM_VIEW_TYPES;
        }

        /**
         * Must agree with getItem and getCount. Example with 2 pending friends: positions 0..2 map
         * to header and friends, and position 5 becomes 5-3=2, the found-users header.
         */
        @Override
        public int getItemViewType(int position) {
            if (pendingFriends.size()>0) {
                if (position<=pendingFriends.size()) {
                    if (position==0)
                        return VIEW_TYPE_PENDING_HEADER;
                    return VIEW_TYPE_PENDING_FRIEND;
                }
                position -= pendingFriends.size()+1;
            }
            switch (position) {
              case 0: return VIEW_TYPE_FIND_HEADER;
              case 1: return VIEW_TYPE_FIND_FRIENDS;
              case 2: return VIEW_TYPE_FOUND_HEADER;
              default: return VIEW_TYPE_FOUND_USER;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            View view;
            switch (viewType) {
            	case VIEW_TYPE_FOUND_HEADER: view = getShortHeaderView(position, convertView, parent); break;
                case VIEW_TYPE_FIND_HEADER: view = getLongHeaderView(position, convertView, parent); break;
                case VIEW_TYPE_FIND_FRIENDS: view = getFindFriendsView(convertView, parent); break;
                case VIEW_TYPE_PENDING_FRIEND: view = getPendingFriendView(position, convertView, parent); break;
                case VIEW_TYPE_FOUND_USER: view = getFoundUserView(position, convertView, parent); break;
                default:
                    view = null;
                    Log.e(TAG, "Unhandled view type "+viewType);
            };
            
            return view;
        }
        
        /**
         * ListView hands back only a convertView of the same view type, so the tag is a
         * ShortHeaderViewHolder; a null tag still falls through to inflating a new row. getItem
         * returns a string resource id for both header positions that reach this builder.
         */
        private View getShortHeaderView(int position, View convertView, ViewGroup parent) {
    		ShortHeaderViewHolder holder = null;
    		if (convertView != null)
    			holder = (ShortHeaderViewHolder) convertView.getTag();

    		if (holder == null) {
    			convertView = getInflater().inflate(R.layout.item_friends_short_header, parent, false);
    	        holder = new ShortHeaderViewHolder();
    	        convertView.setTag(holder);
    	        
    	        holder.tvTitle = (TextView)convertView.findViewById(R.id.textView_header);
    	    }
    		
    		Integer headerTextId = (Integer)getItem(position);
    		// On ICS and later the resource id is set unchanged; earlier platforms get the text
    		// upper-cased here in the default locale.
    		if (!IS_AT_LEAST_ICS) { // uppercase the title manually before ICS
			    String title = PendingFriendsListFragment.this.getString(headerTextId).toUpperCase(Locale.getDefault());
			    holder.tvTitle.setText(title);
			} else {
	    		holder.tvTitle.setText(headerTextId);
			}
    		
    		return convertView;
    	}

    	private View getLongHeaderView(int position, View convertView, ViewGroup parent) {
    		LongHeaderViewHolder holder = null;
    		if (convertView != null)
    			holder = (LongHeaderViewHolder) convertView.getTag();

    		if (holder == null) {
    			convertView = getInflater().inflate(R.layout.item_friends_long_header, parent, false);
    	        holder = new LongHeaderViewHolder();
    	        convertView.setTag(holder);
    	        
    	        holder.tvTitle = (TextView)convertView.findViewById(R.id.textView_header);
    	        holder.tvSubtitle = (TextView)convertView.findViewById(R.id.textView_subheader);
    	    }
    		
    		// getItem returns a Pair for the search header: the title resource id first and the
    		// subtitle resource id second.
    		@SuppressWarnings("unchecked")
			Pair<Integer,Integer> textIds = (Pair<Integer,Integer>)getItem(position);
    		if (!IS_AT_LEAST_ICS) { // uppercase the title manually before ICS
			    String title = PendingFriendsListFragment.this.getString(textIds.first).toUpperCase(Locale.getDefault());
			    holder.tvTitle.setText(title);
			} else {
	    		holder.tvTitle.setText(textIds.first);
			}
    		holder.tvSubtitle.setText(textIds.second);
    		
    		return convertView;
    	}
    	
        /**
         * Rebinds a pending-friend row and also points the holder's user at the new item, so the
         * accept and reject buttons act on the row's current user after recycling.
         */
        private View getPendingFriendView(int position, View convertView, ViewGroup parent) {
        	PendingFriendViewHolder holder = null;
        	if (convertView != null)
        		holder = (PendingFriendViewHolder)convertView.getTag();
        	
        	if (holder == null) {
        		convertView = getInflater().inflate(R.layout.item_pending_friend, parent, false);
        		holder = new PendingFriendViewHolder();
        		convertView.setTag(holder);
        		
        		holder.imgUser = (RoundHighlightedImageView)convertView.findViewById(R.id.imageView_user);
        		
        		holder.tvUserName = (TextView)convertView.findViewById(R.id.textView_user_name);
        		
        		holder.tvAccept = (TextView)convertView.findViewById(R.id.textView_accept);
        		holder.tvReject = (TextView)convertView.findViewById(R.id.textView_reject);
        		
        		holder.ctxMenu = convertView.findViewById(R.id.layout_context_menu);

        		holder.tvAccept.setOnClickListener(holder);
        		holder.tvReject.setOnClickListener(holder);
        	}
        	
        	holder.user = (User)getItem(position);
        	
        	// Resets to the default picture before the asynchronous load, so a recycled row does
        	// not keep showing the previous user's image.
        	holder.imgUser.setImageResource(R.drawable.default_user);
        	userImageCache.loadImage(holder.user, holder.imgUser);
        	
        	holder.tvUserName.setText(holder.user.name);

        	
        	// expandedPositions is keyed by list position, not by user, and onItemClick writes it;
        	// reading it here keeps an open menu open after the row scrolls away and back.
        	if (expandedPositions.get(position))
        		holder.ctxMenu.setVisibility(View.VISIBLE);
        	else
        		holder.ctxMenu.setVisibility(View.GONE);
        	
    		return convertView;
        }
        
        /**
         * One holder per pending-friend row; it listens to both buttons and uses the view id to
         * tell accept from reject.
         */
        class PendingFriendViewHolder implements View.OnClickListener {
            RoundHighlightedImageView imgUser;
            TextView tvUserName;
            TextView tvReject;
            TextView tvAccept;
            View ctxMenu;
            
            User user;

			@Override
			public void onClick(View v) {
				// The request is only acted on if it exists, has a request date, is not yet
				// confirmed, and the signed-in profile is its right side. Otherwise the error is
				// tracked and shown and the list is reloaded from the server with refresh(true).
				if (friendshipManager == null)
                    Toast.makeText(v.getContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
				else {
					Friendship friendship = friendshipManager.getFriendshipWith(user.profileId);

                    if (friendship == null || friendship.requestDate == null || friendship.confirmDate != null || profile==null || profile.profileId != friendship.rightProfileId) {
                        EasyTracker.getTracker().trackErrorEvent(
                                "friend",
                                "invite",
                                TrackingConstants.FriendEventCategory.EventInviteFriend.Label.error, 1,
                                getString(R.string.err_failed_loading_friendship_request));
                        Toast.makeText(v.getContext(), R.string.err_failed_loading_friendship_request, Toast.LENGTH_SHORT).show();
                        refresh(true);
                    } else {
                        switch (v.getId()) {
                            // Rejecting clears requestDate and stores the friendship. On success
                            // the list is reloaded without forcing, and the toast names the other
                            // user.
                            case R.id.textView_reject:
                                friendship.requestDate = null;

                                if (!friendshipManager.storeFriendship(friendship)) {
                                    EasyTracker.getTracker().trackErrorEvent(
                                            "friend",
                                            "invite",
                                            TrackingConstants.FriendEventCategory.EventInviteFriend.Label.error, 1,
                                            getString(R.string.err_failed_modifying_friendship));
                                    Toast.makeText(v.getContext(), R.string.err_failed_modifying_friendship, Toast.LENGTH_SHORT).show();
                                } else {
                                    refresh(false);
                                    EasyTracker.getTracker().trackEvent(
                                            "friend",
                                            "invite",
                                            TrackingConstants.FriendEventCategory.EventInviteFriend.Label.decline, 1,
                                            "friendship", friendship);
                                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.fmt_s_rejected_friendship_request_of_s, user.name), Toast.LENGTH_SHORT).show();
                                }

                                break;
                            // Accepting stamps confirmDate with the current time. A failed store
                            // only shows an error, and refresh is called only on success.
                            case R.id.textView_accept:
                                friendship.confirmDate = new Date();

                                if (!friendshipManager.storeFriendship(friendship)) {
                                    EasyTracker.getTracker().trackErrorEvent(
                                            "friend",
                                            "invite",
                                            TrackingConstants.FriendEventCategory.EventInviteFriend.Label.error, 1,
                                            getString(R.string.err_failed_modifying_friendship));
                                    Toast.makeText(v.getContext(), R.string.err_failed_modifying_friendship, Toast.LENGTH_SHORT).show();
                                } else {
                                    refresh(false);
                                    EasyTracker.getTracker().trackEvent(
                                            "friend",
                                            "invite",
                                            TrackingConstants.FriendEventCategory.EventInviteFriend.Label.accept, 1,
                                            "friendship", friendship);
                                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.fmt_s_accepted_friendship_with_s, user.name), Toast.LENGTH_SHORT).show();
                                }

                                break;
                        }
                    }
				}
			}
        }
        
        class ShortHeaderViewHolder {
        	TextView tvTitle;
        }
        
        class LongHeaderViewHolder {
        	TextView tvTitle;
        	TextView tvSubtitle;
        }

        /**
         * Holder for a found-user row; only the request button has a listener, and foundUser is
         * replaced on each rebind.
         */
        class FoundUserViewHolder implements View.OnClickListener {
            RoundHighlightedImageView imgUser;
            TextView tvUserName;
            TextView tvRequest;
            User foundUser;
            View ctxMenu;
            
            @Override
            public void onClick(View v) {
        		// Any existing friendship, requested or confirmed, blocks a new request. The
        		// message depends on whether the signed-in profile is its left side, the one who
        		// sent it, and the list is then reloaded from the server.
        		if(profile==null || foundUser==null)
        			Toast.makeText(v.getContext(), R.string.err_internal_error_please_try_again, Toast.LENGTH_SHORT).show();
        		else if (friendshipManager == null)
        			Toast.makeText(v.getContext(), R.string.err_internal_error_please_try_again, Toast.LENGTH_SHORT).show();
        		else {
        	        Friendship friendship = friendshipManager.getFriendshipWith(foundUser.profileId);
        	        if (friendship != null) {
        	   		    if (profile != null && friendship.leftProfileId==profile.profileId)
        	   			    Toast.makeText(v.getContext(), R.string.err_friendship_request_already_exists_from_me_howto_accept, Toast.LENGTH_LONG).show();
        	   			else
        	   				Toast.makeText(v.getContext(), R.string.err_friendship_request_already_exists_from_other_side_howto_accept, Toast.LENGTH_LONG).show();
        	        			
        	        	refresh(true);
        	        } else {
                        // A new friendship puts the signed-in profile on the left and the found
                        // user on the right, starting with no dates; the click on the request
                        // button then stamps requestDate.
                        friendship = new Friendship(profile.profileId, foundUser.profileId, null, null);

    					switch (v.getId()) {
                            case R.id.textView_request:
                                friendship.requestDate = new Date();
                                // On success the pending list is reloaded without forcing; the
                                // request button's state changes when the row is next bound.
                                if (!friendshipManager.storeFriendship(friendship)) {
                                    EasyTracker.getTracker().trackErrorEvent(
                                            "friend",
                                            "invite",
                                            TrackingConstants.FriendEventCategory.EventInviteFriend.Label.error, 1,
                                            getString(R.string.err_failed_modifying_friendship));
                                    Toast.makeText(v.getContext(), R.string.err_failed_modifying_friendship, Toast.LENGTH_SHORT).show();
                                } else {
                                    refresh(false);
                                    EasyTracker.getTracker().trackEvent(
                                            "friend",
                                            "invite",
                                            TrackingConstants.FriendEventCategory.EventInviteFriend.Label.request, 1,
                                            "friendship", friendship);
                                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.fmt_s_requested_friendship_with_s, foundUser.name), Toast.LENGTH_SHORT).show();
                                }

    						    break;
    					};
        	        }
        		}
            }
        }
        
        /**
         * Besides name and picture, the request button is styled from the friendship stored for
         * this user, so the row shows whether a request can still be sent.
         */
        private View getFoundUserView(int position, View convertView, ViewGroup parent) {
        	FoundUserViewHolder holder = null;
        	if (convertView != null)
        		holder = (FoundUserViewHolder)convertView.getTag();
        	
        	if (holder == null) {
        		convertView = getInflater().inflate(R.layout.item_found_user, parent, false);
        		holder = new FoundUserViewHolder();
        		convertView.setTag(holder);
        		
        		holder.imgUser = (RoundHighlightedImageView)convertView.findViewById(R.id.imageView_user);
        		
        		holder.tvUserName = (TextView)convertView.findViewById(R.id.textView_user_name);
        		
        		holder.tvRequest = (TextView)convertView.findViewById(R.id.textView_request);

        		holder.tvRequest.setOnClickListener(holder);
        	}
        	
        	holder.foundUser = (User)getItem(position);
        	
        	holder.imgUser.setImageResource(R.drawable.default_user);
        	userImageCache.loadImage(holder.foundUser, holder.imgUser);
        	
        	holder.tvUserName.setText(holder.foundUser.name);

            Friendship friendship = friendshipManager.getFriendshipWith(holder.foundUser.profileId);

            // No friendship, or one without a request date, makes the button active. The color
            // filter is cleared because a recycled row may carry the greyed filter from a previous
            // user.
            if (friendship == null || friendship.requestDate==null) {
                Drawable d = holder.tvRequest.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(null);
        		holder.tvRequest.setText(R.string.friend_request_short);
				holder.tvRequest.setClickable(true);
        	} else {
                Drawable[] drawables = holder.tvRequest.getCompoundDrawables();
                Drawable d = drawables[0];
                if (d != null) {
        		    // ColorMatrix holds a 4x5 matrix row by row in 20 floats. Saturation 0 turns
        		    // the icon grey; index 18 is the alpha row's alpha multiplier, and indices 4,
        		    // 9 and 14 are the constant offsets of the red, green and blue rows, so each
        		    // gets the same brightness added.
        		    ColorMatrix colMat=new ColorMatrix();
        		    colMat.setSaturation(0);
                    float[] colArr=colMat.getArray();
                    colArr[18]=ImageConstants.DISABLED_ALPHA_FACTOR;
                    colArr[4]+=ImageConstants.DISABLED_BRIGHTNESS; colArr[9]+=ImageConstants.DISABLED_BRIGHTNESS; colArr[14]+=ImageConstants.DISABLED_BRIGHTNESS;
        		    colMat.set(colArr);
        		    
                    // mutate gives this row its own drawable state, so the filter does not spread
                    // to other views that share the same icon resource; the drawable is then set
                    // back as the left compound drawable, keeping the other three.
                    d = d.mutate();
                    d.setColorFilter(new ColorMatrixColorFilter(colMat));
                    holder.tvRequest.setCompoundDrawablesWithIntrinsicBounds(d, drawables[1], drawables[2], drawables[3]);
                }

                // The label tells a request still waiting from one already confirmed, and the
                // button is marked not clickable in both cases.
                if (friendship.confirmDate == null) {
        		    holder.tvRequest.setText(R.string.friendship_requested_short);
        	    } else {
        		    holder.tvRequest.setText(R.string.friendship_confirmed_short);
        	    }
				holder.tvRequest.setClickable(false);
        	}
        	
    		return convertView;
        }
        
        /**
         * Set when the search field gains focus, and consumed by the next getFindFriendsView call
         * on ICS and later to put focus back on the field.
         */
        boolean focusSearchEditText = false;

        private View getFindFriendsView(View convertView, ViewGroup parent) {
        	SearchItemViewHolder holder = null;
        	if (convertView != null)
        		holder = (SearchItemViewHolder)convertView.getTag();
        	
        	if (holder == null) {
        		// The listeners are only attached when the row is first inflated; a recycled row
        		// already has them.
        		convertView = getInflater().inflate(R.layout.item_find_friends_edittext, parent, false);
        		holder = new SearchItemViewHolder();
        		convertView.setTag(holder);
        		
        		holder.editTextFindFriends = (EditText)convertView.findViewById(R.id.editText_friends_search);
        		holder.editTextFindFriends.setOnEditorActionListener(holder);
        		holder.editTextFindFriends.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        			@Override
        			public void onFocusChange(View v, boolean hasFocus) {
        				// let the search field keep its focus when the list is re-laid out
        				if (hasFocus) {
        					focusSearchEditText = true;
        					// FOCUS_AFTER_DESCENDANTS lets the search field keep focus inside the
        					// list while it is rebuilt; once focus leaves, the list takes focus
        					// before its children again.
        					listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        				} else
        					listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        			}
        		});
        		holder.editTextFindFriends.addTextChangedListener(new TextWatcher() {
        			@Override
        			public void onTextChanged(CharSequence s, int start, int before, int count) {}

        			@Override
        			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        			@Override
        			public void afterTextChanged(Editable s) {
        				// Keeps lastSearchString in step with the text, so typed text survives
        				// rebinding and is saved with the instance state.
        				lastSearchString = s.toString();
        			}
        		});
        	}
        	
        	// Writing the saved text back fires the TextWatcher, which stores the same value
        	// again.
        	if (lastSearchString != null)
        		holder.editTextFindFriends.setText(lastSearchString);
        	
        	if (IS_AT_LEAST_ICS && focusSearchEditText) {
        		holder.editTextFindFriends.requestFocus();
        		focusSearchEditText = false;
        	}
        	
    		return convertView;
        }

        class SearchItemViewHolder implements OnEditorActionListener {
        	EditText editTextFindFriends;
        	
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		boolean handled = false;
	        	if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
		            Context ctx = v.getContext();
	    		    InputMethodManager inputMgr = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		    inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    		    v.clearFocus();

		            lastSearchString = v.getText().toString().trim();
		            
		            ProgressDialog progressDlg = progressHelper.showProgressDialog();
		            progressDlg.setCancelable(true);
		            // Reset before the task starts, so a result that arrives is not dropped
		            // because of an earlier cancel.
		            findUsersWasCanceled = false;

	        	    final FindUsersAsyncTask task;
		            if (Patterns.EMAIL_ADDRESS.matcher(lastSearchString).matches()) {
		            	lastSearchType = SEARCH_TYPE_EMAIL;
		            	task = UserCache.getInstance(ctx).findUsersByEmail(Arrays.asList(lastSearchString), onFoundUsersLoadedListener);
		            } else {
		            	lastSearchType = SEARCH_TYPE_NAME;
		            	task = UserCache.getInstance(ctx).findUsersByName(lastSearchString, onFoundUsersLoadedListener);
		            }

	                // Cancelling the dialog hides it, cancels the task and sets the flag, so a
	                // result that still arrives afterwards is ignored by the listener.
	                progressDlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
	            	    @Override
	            	    public void onCancel(DialogInterface dialog) {
			                progressHelper.hideProgressDialog();
		            	    task.cancel(true);
		            	    findUsersWasCanceled = true;
	            	    }
	                } );
	                
	                handled = true;
	           	}
	           	return handled;
        	}
        }

        @Override
        public int getCount() {
            int numElems = 0;

            if (pendingFriends.size()>0)
                numElems += pendingFriends.size() + 1;

            numElems += 2;

            if (foundUsers != null)
                numElems += foundUsers.size() + 1;

            return numElems;
        }

        @Override
        public Object getItem(int position) {
        	
			if (pendingFriends.size()>0) {
                if (position==0)
                    return R.string.title_pending_friends;
				if (position<=pendingFriends.size())
	        		return pendingFriends.get(position - 1);
				position -= pendingFriends.size()+1;
			}

            if (position==0)
                return new Pair<Integer,Integer> (R.string.title_search_friends, R.string.title_search_friends_desc);
			if (position==1) // the edittext
				return null;
			if (position==2) // the found users header
				return R.string.title_found_users_results;
			return foundUsers.get(position - 3);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }
    
	/**
	 * Always closes the progress dialog first, then drops the result if the search was cancelled
	 * or the fragment has no activity. A non-null list, even an empty one, is tracked with the
	 * search type and text, replaces foundUsers sorted by name ignoring case, and shows the found
	 * section. A null list from a non-cached load is tracked as a network error and shown as a
	 * toast.
	 */
	final OnUsersLoadedListener onFoundUsersLoadedListener = new OnUsersLoadedListener() {
		@Override
		public void onUsersLoaded(List<User> users, boolean cached) {
			progressHelper.hideProgressDialog();
			if (!findUsersWasCanceled) {
				Activity activity = getActivity();
				if (activity!=null) {
					if (users != null) {
	                    EasyTracker.getTracker().trackEvent(
	                            "friend",
	                            "search",
	                            TrackingConstants.FriendEventCategory.EventSearchFriend.Label.search, 1,
	                            "search_type", lastSearchType,
	                            "search_text", lastSearchString,
	                            "result", users);

	                    foundUsers = users;
				    	Collections.sort(foundUsers, User.CMP_BY_NAME_CI);
						adapter.notifyDataSetChanged();
					} else if (!cached) {
	                    EasyTracker.getTracker().trackErrorEvent(
	                            "friend",
	                            "search",
	                            TrackingConstants.FriendEventCategory.EventSearchFriend.Label.error, 1,
	                            "network");

						Toast.makeText(activity, R.string.err_network, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
    
    /**
     * Starts empty rather than null because the adapter calls size() on it without a check;
     * foundUsers starts null to mark that no search has run.
     */
    List<User> pendingFriends = Collections.emptyList();
    List<User> foundUsers = null;
    
    boolean findUsersWasCanceled = false;
    
    /**
     * Rows whose context menu is open, keyed by adapter position; onItemClick toggles entries and
     * getPendingFriendView reads them.
     */
    SparseBooleanArray expandedPositions = new SparseBooleanArray();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  		// Only rows with a context menu layout respond; headers, the search row and found-user
  		// rows have none and are ignored. The recorded state is inverted after the animation
  		// starts, so the next click animates the other way.
  		View ctxMenu = view.findViewById(R.id.layout_context_menu);
  		if(ctxMenu != null) {
  			boolean isExpanded = expandedPositions.get(position);
  			
			if(isExpanded)
				ctxMenu.startAnimation(new ExpandCollapseAnimation(ctxMenu, Constants.FRIENDS_MENU_EXPAND_COLLAPSE_DURATION_MILLIS, ExpandCollapseAnimation.Type.COLLAPSE));
			else
				ctxMenu.startAnimation(new ExpandCollapseAnimation(ctxMenu, Constants.FRIENDS_MENU_EXPAND_COLLAPSE_DURATION_MILLIS, ExpandCollapseAnimation.Type.EXPAND));
		
			expandedPositions.put(position, !isExpanded);
  		}
	}
}

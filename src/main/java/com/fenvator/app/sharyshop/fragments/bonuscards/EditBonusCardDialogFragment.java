/*
 * Edits one bonus card in a dialog. onCreate reads the card from the fragment arguments and copies
 * its name, remark, barcode and barcode type into working strings, which saved instance state can
 * replace. The adapter shows these in a text-entry row, an optional scan row and friend rows. Text
 * watchers and scan results update only the working strings. The save button copies them back onto
 * the card, together with the selected friend ids, and passes the card to the listener. Editing of
 * the barcode and friends is offered only when bonusCardProfileId equals profileId on the card.
 */
package com.fenvator.app.sharyshop.fragments.bonuscards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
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
import android.widget.RadioGroup;

import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.ScanCameraActivity;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCardManager;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.fragments.FriendshipFragment;
import com.fenvator.app.sharyshop.fragments.scan.ScanBarcodeCameraFragment;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.CouponBarcodeView;
import com.fenvator.app.sharyshop.ui.EditItemFriendsAdapter;
import com.fenvator.app.sharyshop.ui.Refreshable;
import com.fenvator.app.sharyshop.ui.ScrollerListView;
import com.fenvator.app.sharyshop.utils.EANValidator;
import com.fenvator.app.sharyshop.utils.SparseLongBooleanArray;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click handler for the save, delete and friends buttons, and as the
 * friend-loading callback for FriendshipManager.
 */
public class EditBonusCardDialogFragment extends DialogFragment implements Refreshable,
		UserCache.OnUsersLoadedListener, View.OnClickListener {
	
	static final String TAG = EditBonusCardDialogFragment.class.getSimpleName();

	/**
	 * Request code for the scan activity; onActivityResult only consumes results carrying this
	 * code with RESULT_OK.
	 */
	public static final int REQ_SCAN = 1008;

	/**
	 * Argument keys are prefixed with the class name so they cannot clash with other extras in the
	 * same Bundle.
	 */
	public static final String ARG_BONUS_CARD = EditBonusCardDialogFragment.class.getName() + ".bonus_card";
	public static final String ARG_TITLE = EditBonusCardDialogFragment.class.getName() + ".title";
	public static final String ARG_HIDE_DELETE_BUTTON = EditBonusCardDialogFragment.class.getName() + ".hide_delete_button";

	
	UserImageCache userImageCache;
	FriendshipManager friendshipManager;
	BonusCardManager bonusCardManager;
	Profile profile;
	
	String title;
	BonusCard bonusCard;
	
	boolean hideDeleteButton;
	boolean hideScanButton;

	EditBonusCardAdapter adapter;
	
	ScrollerListView listView;
	
	/**
	 * Working copies of the edited values. Only saveBonusCardData writes them back to bonusCard,
	 * so closing the dialog without saving leaves the card's fields untouched.
	 */
	String bonusCardName;
	String bonusCardRemark;
	String bonusCardBarcode;
	String bonusCardBarcodeType;
	
	/**
	 * Set when the scan row is inflated and stays null while no scan row exists; the barcode
	 * watcher uses it to redraw the barcode as the user types.
	 */
	CouponBarcodeView barcodeView;
	
	/**
	 * Default listener, which persists or deletes through the manager and then forces a friend
	 * reload; setOnBonusCardModifiedListener can replace it.
	 */
	OnBonusCardModifiedListener listener = new OnBonusCardModifiedListener() {
		
		@Override
		public void onModified(BonusCard bonusCard) {
			if (bonusCardManager != null) {
				EasyTracker.getTracker().trackEvent(
						"loyalty_card_list", "entry",
						TrackingConstants.BonusCardListEventCategory.EventEntry.Label.create,
						1L, "card", bonusCard);

				bonusCardManager.storeBonusCard(bonusCard);
				refresh();
			}
		}
		
		@Override
		public void onDelete(BonusCard bonusCard) {
			if (bonusCardManager != null) {
				EasyTracker.getTracker().trackEvent(
						"loyalty_card_list", "entry",
						TrackingConstants.BonusCardListEventCategory.EventEntry.Label.delete,
						1L, "card", bonusCard);

				bonusCardManager.deleteBonusCard(bonusCard);
				refresh();
			}
		}
	};
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same class-name prefix that onCreate reads back, so the two key sets must stay
		// in step.
		adapter.saveState(outState);
        final String prefix = getClass().getName();
        outState.putString(prefix+".bonusCardName", bonusCardName);
        outState.putString(prefix+".bonusCardRemark", bonusCardRemark);
        outState.putString(prefix+".bonusCardBarcode", bonusCardBarcode);
        outState.putString(prefix + ".bonusCardBarcodeType", bonusCardBarcodeType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
        bonusCardManager = BonusCardManager.getInstance(activity);
        profile = Profile.loadFromPreferences(activity);
        
        SparseLongBooleanArray sharedProfileIds = null;

        Bundle extras = getArguments();
        if (extras != null) {
            bonusCard = extras.getParcelable(ARG_BONUS_CARD);
            title = extras.getString(ARG_TITLE);
            hideDeleteButton = extras.getBoolean(ARG_HIDE_DELETE_BUTTON, false);
            // Never set to true anywhere in this class, so the scan row depends only on card
            // ownership.
            hideScanButton = false;
        }
        
        // Without a card the dialog dismisses itself and adapter, userImageCache and
        // friendshipManager remain null.
        if (bonusCard == null) {
    		EasyTracker.getTracker().trackErrorEvent(
    				"loyalty_card_list", "entry",
    				TrackingConstants.BonusCardListEventCategory.EventEntry.Label.error,
    				1L, "No bonus card provided!");
    		
            Log.e(TAG, "No bonus card provided!");
            dismissAllowingStateLoss();
        } else {
	        bonusCardName = bonusCard.name;
			bonusCardRemark = bonusCard.remark;
			bonusCardBarcode = bonusCard.barcode;
			bonusCardBarcodeType = bonusCard.barcodeType;

			// Converts the id list into a lookup of selected friends, e.g. ids [5, 9] become {5:
			// true, 9: true}; a null list leaves the selection null.
			if (bonusCard.sharedProfileIds != null) {
	        	sharedProfileIds = new SparseLongBooleanArray(bonusCard.sharedProfileIds.size());
	        	for (Long id : bonusCard.sharedProfileIds)
	        		sharedProfileIds.put(id, true);
	        }
	        
	        userImageCache = UserImageCache.getInstance(activity);
	        friendshipManager = FriendshipManager.getInstance(activity);
	        
	        adapter = new EditBonusCardAdapter(activity);
	        // Restored values win over the card's own fields, so unsaved edits survive recreation.
	        if (savedInstanceState != null) {
		        adapter.loadState(savedInstanceState);
		        
		        final String prefix = getClass().getName();
		        bonusCardName = savedInstanceState.getString(prefix+".bonusCardName");
		        bonusCardRemark = savedInstanceState.getString(prefix + ".bonusCardRemark");
		        bonusCardBarcode = savedInstanceState.getString(prefix + ".bonusCardBarcode");
		        bonusCardBarcodeType = savedInstanceState.getString(prefix + ".bonusCardBarcodeType");
	        }
	        
	        // Friends are requested only when the restored adapter state did not already contain
	        // them; results arrive in onUsersLoaded.
	        if (adapter.getFriends() == null) {
	    		friendshipManager.loadConfirmedFriends(false, this);
	        }
	        
	        adapter.setSelectedFriends(sharedProfileIds);
        }
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.dialog_edit_bonus_card, container, false);

		listView = (ScrollerListView) v.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		
		if (!Utils.isNullOrEmpty(title))
			Utils.setTextView(v, R.id.textView_header, title);

		Button btSave = (Button) v.findViewById(R.id.button_save);
		Button btDelete = (Button) v.findViewById(R.id.button_delete);
		Button btFriends = (Button) v.findViewById(R.id.button_friends);

		btSave.setOnClickListener(this);
		btDelete.setOnClickListener(this);
		btFriends.setOnClickListener(this);

		if (hideDeleteButton)
			btDelete.setVisibility(View.GONE);

		if (bonusCard != null) {
			// When the card's owner differs from the profile the card is listed under, managing
			// friends is not offered.
			if (bonusCard.profileId != bonusCard.bonusCardProfileId)
				btFriends.setVisibility(View.GONE);		// Card was shared with me by a friend
		}

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Any exception from requesting the no-title feature is reported to tracking, and the
		// dialog is still returned with its default window.
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			EasyTracker.getTracker().trackExceptionEvent(
					"loyalty_card_list", "entry",
					TrackingConstants.BonusCardListEventCategory.EventEntry.Label.error,
					1L, e);
		}
		
		// Pan mode shifts the window so the focused text field stays visible above the soft
		// keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On resume a non-forced sync is requested; after a store or delete, refresh() forces one.
		refresh(false);
		
		EasyTracker.getTracker().trackEvent(
				"screen", "show",
				TrackingConstants.ScreenEventCategory.EventShow.ScreenName.loyalty_card_item,
				1L, "card", bonusCard);

	}

	@Override
	public void refresh() {
		refresh(true);
	}
	
	private void refresh(boolean forceRefresh) {
		// Friends are synchronized only when the logged-in profile owns the card; for shared cards
		// nothing is loaded.
		if (bonusCard != null && profile != null && bonusCard.bonusCardProfileId == profile.profileId) {		// Editable
			friendshipManager.synchronizeAndLoadConfirmedFriends(forceRefresh, this);
		}
	}
	
	@Override
	public void onUsersLoaded(List<User> users, boolean cached) {
		Activity activity = getActivity();
		if (activity != null) {
			if (users == null) {
				if (cached)
					return;
				else
					users = new ArrayList<User>();
			}
			Collections.sort(users, User.CMP_BY_NAME_CI);
			
			ArrayList<User> friends;
			if (users instanceof ArrayList)
				friends = (ArrayList<User>) users;
			else
				friends = new ArrayList<User>(users);
			adapter.setFriends(friends);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scan result replaces both barcode and type; notifyDataSetChanged rebinds the rows so
		// the text field and barcode view show the new value.
		if (requestCode == REQ_SCAN && resultCode == Activity.RESULT_OK) {
			ScanBarcodeCameraFragment.BarcodeParcelable b = data.getParcelableExtra(ScanBarcodeCameraFragment.EXTRA_OUTPUT_BARCODE);
			if (b != null) {
				bonusCardBarcode = b.barcode;
				bonusCardBarcodeType = b.barcodeType;
				adapter.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Row layout: position 0 is the text entry, position 1 is the scan row when it is shown, and
	 * the remaining rows are the friends from the base adapter. For example, an owned card with 3
	 * friends has count 5, with friends at positions 2 to 4.
	 */
	class EditBonusCardAdapter extends EditItemFriendsAdapter {
		static final int NUM_VIEW_TYPES = 3;
		static final int VIEW_TYPE_TEXT_ENTRY = 0;
		static final int VIEW_TYPE_SCAN_BUTTON = 1;
		static final int VIEW_TYPE_FRIEND = 2;		
	
		public EditBonusCardAdapter(Context context) {
			super(context);
		}

		@Override
		public int getCount() {
			int count = 1;		// Text entry
			
			// The scan row and the friend rows both require the owner check, so a shared card
			// shows only the text entry row.
			if (!hideScanButton && bonusCard.bonusCardProfileId == bonusCard.profileId)
				count++;		// scan button
			if (bonusCard.bonusCardProfileId == bonusCard.profileId) {
				count += super.getCount();		// friends
			}
			
			return count;
		}

		@Override
		public int getViewTypeCount() {
			return NUM_VIEW_TYPES;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType;
			// Must agree with getCount and getItem about whether position 1 is the scan row.
			if (position == 0)
				viewType = VIEW_TYPE_TEXT_ENTRY;
			else if (!hideScanButton && position == 1 && bonusCard.bonusCardProfileId == bonusCard.profileId)
				viewType = VIEW_TYPE_SCAN_BUTTON;
			else
				viewType = VIEW_TYPE_FRIEND;
			return viewType;
		}

		@Override
		public Pair<User, User> getItem(int position) {
			Pair<User, User> item;
			
			if (position == 0)
				item = null;
			else {
				// Shifts the list position to a friend index by skipping the text row and, when
				// present, the scan row. For example, position 3 gives 2 and then 1. The
				// non-friend rows return null.
				int friendPos = position - 1;
				if (!hideScanButton && bonusCard.bonusCardProfileId == bonusCard.profileId) {
					if (friendPos == 0)
						return null;
					else
						--friendPos;
				}
				
				item = super.getItem(friendPos);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressWarnings("null")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			int viewType = getItemViewType(position);
			switch (viewType) {
			case VIEW_TYPE_TEXT_ENTRY:
				v = getTextEntryView(convertView, parent);
				break;
			case VIEW_TYPE_SCAN_BUTTON:
				v = getScanButton(convertView, parent);
				break;
			case VIEW_TYPE_FRIEND:
				// Friend rows pass the unshifted list position through to the base adapter's
				// getView.
				v = super.getView(position, convertView, parent);
				break;
			default:
				Log.e(TAG, "Unhandled view type " + viewType + "!");
				v = null;
				break;
			}
			return v;
		}
		
		private View getTextEntryView(View v, ViewGroup parent) {
			TextEntryViewHolder h = null;
			
			// A recycled view is reused only when its tag is this holder type; otherwise a fresh
			// row is inflated and wired.
			if (v != null)
				h = (TextEntryViewHolder) v.getTag();
			if (h == null) {
				ensureInflater();
				v = inflater.inflate(R.layout.item_edit_bonus_card_texts, parent, false);
				h = new TextEntryViewHolder();
				v.setTag(h);
				
				h.edBonusCardName = (AutoCompleteTextView) v.findViewById(R.id.editText_bonus_card_name);
				h.edBonusCardRemark = (EditText) v.findViewById(R.id.editText_bonus_card_remark);
				h.edBonusCardBarcode = (EditText) v.findViewById(R.id.editText_bonus_card_barcode);
				h.rgBarcodeType = (RadioGroup) v.findViewById(R.id.radioGroup_bonus_card_type);
				h.rgBarcodeType.setOnCheckedChangeListener(h);
				
				Context ctx = v.getContext();
				h.edBonusCardName.setAdapter(new ArrayAdapter<String>(ctx, R.layout.dropdown_item, ctx.getResources().getStringArray(R.array.bonus_card_names)));

				h.edBonusCardName.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					
					@Override
					public void afterTextChanged(Editable s) {
						// Values are trimmed before being stored, so surrounding spaces never
						// reach the card.
						String name = s.toString().trim();
						bonusCardName = name;
					}
				});
				
				h.edBonusCardRemark.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					
					@Override
					public void afterTextChanged(Editable s) {
						String remark = s.toString().trim();
						bonusCardRemark = remark;
					}
				});				
				
				final TextEntryViewHolder tevHolder = h;
				
				h.edBonusCardBarcode.addTextChangedListener(new TextWatcher() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					
					@SuppressWarnings("deprecation")
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					
					@SuppressWarnings("deprecation")
					@Override
					public void afterTextChanged(Editable s) {
						// The skip flag is set just before the code below writes the barcode field
						// programmatically. That one callback is ignored, so a rebind does not
						// overwrite a type that came from a scan with a guessed one.
						if (tevHolder.skipBonusCardTextChangedListener)
							tevHolder.skipBonusCardTextChangedListener = false;
						else {
							String code = s.toString().trim();
							bonusCardBarcode = code;
							// A valid EAN code longer than 8 characters is typed as EAN-13, and a
							// shorter valid one as EAN-8. Any other text falls back to CODE-128.
							if (EANValidator.isValidEAN(code))
								bonusCardBarcodeType = code.length() > 8 ? BarcodeFormat.EAN_13.getName() : BarcodeFormat.EAN_8.getName();
							else
								bonusCardBarcodeType = BarcodeFormat.CODE_128.getName();
							
							if (barcodeView != null)
								barcodeView.setBarcodeString(bonusCardBarcode, bonusCardBarcodeType);
						}
					}
				});
			}
			
			// Every bind writes the working values back into the fields. The name and remark
			// watchers then simply store the same trimmed strings again.
			h.edBonusCardName.setText(bonusCardName);
			h.edBonusCardRemark.setText(bonusCardRemark);
			h.skipBonusCardTextChangedListener = true;
			h.edBonusCardBarcode.setText(bonusCardBarcode);
			
			// Barcode text and type selection are hidden for cards shared by someone else, so only
			// the owner can change them.
			if (bonusCard.bonusCardProfileId == bonusCard.profileId) {
				h.edBonusCardBarcode.setVisibility(View.VISIBLE);
				h.rgBarcodeType.setVisibility(View.VISIBLE);
			} else {
				h.edBonusCardBarcode.setVisibility(View.GONE);
				h.rgBarcodeType.setVisibility(View.GONE);
			}
			
			return v;
		}
		
		
		private View getScanButton(View v, ViewGroup parent) {
			ScanButtonHolder h = null;
			
			if (v != null)
				h = (ScanButtonHolder) v.getTag();
			if (h == null) {
				ensureInflater();
				
				v = inflater.inflate(R.layout.item_scan_bonus_card_button, parent, false);
				h = new ScanButtonHolder();
				v.setTag(h);
				
				// The field keeps the most recently inflated scan row, which is the one the
				// barcode watcher redraws.
				barcodeView = h.barcodeScan = (CouponBarcodeView) v.findViewById(R.id.barcodeView_bonus_card);
				h.barcodeScan.setOnClickListener(h);
			}
			h.barcodeScan.setBarcodeString(bonusCardBarcode, bonusCardBarcodeType);

			return v;
		}

		class ScanButtonHolder implements View.OnClickListener {
			CouponBarcodeView barcodeScan;
			
			@Override
			public void onClick(View v) {
				if (v == barcodeScan) {
					Intent intent = new Intent(v.getContext(), ScanCameraActivity.class);
					// Started from the fragment, so the result is delivered to this fragment's
					// onActivityResult with REQ_SCAN.
					startActivityForResult(intent, REQ_SCAN);
				}
			}
		}
		
		
		class TextEntryViewHolder implements RadioGroup.OnCheckedChangeListener {
			AutoCompleteTextView edBonusCardName;
			EditText edBonusCardRemark;
			EditText edBonusCardBarcode;
			RadioGroup rgBarcodeType;
			
			boolean skipBonusCardTextChangedListener;
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only switches the keyboard input type of the barcode field; the stored barcode
				// type is left unchanged.
				switch (checkedId) {
				case R.id.radioButton_bonus_card_type_number:
					edBonusCardBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				case R.id.radioButton_bonus_card_type_text:
					edBonusCardBarcode.setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				}					
			}
		}
	}

	public void setOnBonusCardModifiedListener(OnBonusCardModifiedListener listener) {
		this.listener = listener;
	}
	
	public OnBonusCardModifiedListener getOnBonusCardModifiedListener() {
		return listener;
	}
	
	public interface OnBonusCardModifiedListener {
		void onDelete(BonusCard bonusCard);
		void onModified(BonusCard bonusCard);
	}

	
    private void confirmDelete(View v) {
    	// The confirmation uses the card's stored name, not the edited one, and substitutes the
    	// default name when it is blank.
    	String bonusCardName = bonusCard.name;
    	if (bonusCardName.trim().length() == 0)
    		bonusCardName = getString(R.string.bonus_card_empty_default_name);
    	
    	new AlertDialog.Builder(v.getContext())
    					.setTitle(R.string.title_delete)
    					.setMessage(v.getContext().getString(R.string.fmt_s_question_really_delete_s, bonusCardName))
    					.setNegativeButton(R.string.no, null)
    					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	    				@Override
    	    				public void onClick(DialogInterface dialog, int which) {
    	    					// Only acts while attached. It notifies the listener, closes both
    	    					// the alert and this dialog, and tells a single-card activity to
    	    					// reload with no card.
    	    					Activity activity = getActivity();
    	    	        		if (activity != null) {
	    	    					if (listener != null)
	    	    						listener.onDelete(bonusCard);
	    	    					dialog.dismiss();
	    	    					dismiss();
	    	    					if (activity instanceof SingleBonusCardActivity)
	    	    						((SingleBonusCardActivity) activity).reloadBonusCard(null);
    	    	        		}
    	    				}
    	    			})
    	    			.show();
    }

    private void saveBonusCardData() {
        //Store bonus card
    	if (bonusCardName == null || bonusCardName.length() == 0)
    		bonusCardName = getResources().getString(R.string.bonus_card_empty_default_name);
    	bonusCard.name = bonusCardName;
    	bonusCard.remark = bonusCardRemark;
    	bonusCard.barcode = bonusCardBarcode;
    	bonusCard.barcodeType = bonusCardBarcodeType;
    	
		SparseLongBooleanArray selectedFriends = adapter.getSelectedFriends();
		ArrayList<Long> sharedProfileIds = new ArrayList<Long>(selectedFriends.size());
		
		// Only entries marked true become shared ids, e.g. {5: true, 9: false} gives [5]; the
		// previous list on the card is replaced.
		for (int i = 0, n = selectedFriends.size(); i < n; ++i)
			if (selectedFriends.valueAt(i))
				sharedProfileIds.add(selectedFriends.keyAt(i));
		
		bonusCard.sharedProfileIds = sharedProfileIds;
    	
    	// The listener receives the same card object that was just mutated in place.
    	if (listener != null)
    		listener.onModified(bonusCard);
    }

	@Override
	public void onClick(View v) {
		// Clicks that arrive after detachment are ignored.
		Activity activity = getActivity();
		if (activity != null) {
			switch (v.getId()) {
			case R.id.button_save:
				saveBonusCardData();
				dismiss();
				
				// The dialog closes before the host reloads the saved card, so a single-card
				// screen shows the new values.
				if (activity instanceof SingleBonusCardActivity)
					((SingleBonusCardActivity) activity).reloadBonusCard(bonusCard);

				break;
			case R.id.button_delete:
				confirmDelete(v);
				break;
			case R.id.button_friends:
				// Opens the friends screen on its manage page, leaving the card's shared-friend
				// selection unchanged.
				Bundle args = new Bundle();
	            args.putInt(FriendshipFragment.ARG_INITIAL_PAGE, FriendshipFragment.PAGE_MANAGE);
	            MainActivity.openScreen(activity, R.string.navigation_item_friends, args);
				break;
			}
		}
	}

}

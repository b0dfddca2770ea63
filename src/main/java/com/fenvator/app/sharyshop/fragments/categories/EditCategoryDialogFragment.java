/*
 * Provides a dialog that renames or deletes a Category. onCreate reads the category, header title
 * and delete-button flag from the arguments, and starts categoryName from the category's name or
 * from saved state. A one-row adapter hosts an auto-complete field whose watcher keeps
 * categoryName in step with the trimmed text. Save copies that name into the category, using a
 * default if it is empty, and calls listener.onModified. Delete asks for confirmation before
 * listener.onDelete. The default listener writes to ShoppingListDatabase, and callers may replace
 * it through the setter.
 */
package com.fenvator.app.sharyshop.fragments.categories;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.ScrollerListView;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

public class EditCategoryDialogFragment extends DialogFragment implements View.OnClickListener {
	static final String TAG = EditCategoryDialogFragment.class.getSimpleName();

	/**
	 * Argument keys: the Parcelable category is required, while the title and hide-delete flag are
	 * optional.
	 */
	public static final String ARG_CATEGORY = EditCategoryDialogFragment.class.getName() + ".category";
	public static final String ARG_TITLE = EditCategoryDialogFragment.class.getName() + ".title";
	public static final String ARG_HIDE_DELETE_BUTTON = EditCategoryDialogFragment.class.getName() + ".hide_delete_button";
	
	Profile profile;
	Category category;
	ScrollerListView listView;
	EditCategoryAdapter adapter;
	/**
	 * The trimmed name being edited, written by the text watcher and read by saveCategoryData; it
	 * survives recreation through the instance state.
	 */
	String categoryName;
	String title;
	boolean hideDeleteButton;
	
	/**
	 * The adapter always reports exactly one row, position 0, holding the name field, so the list
	 * serves as a scrolling container.
	 */
	class EditCategoryAdapter extends BaseAdapter {
		static final int VIEW_TYPE_TEXT = 0;
		static final int NUM_VIEW_TYPES = 1;
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return NUM_VIEW_TYPES;
		}

		@Override
		public int getItemViewType(int position) {
			return VIEW_TYPE_TEXT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			View view = null;
			switch(viewType) {
			case VIEW_TYPE_TEXT:
				view = getTextView(position, convertView, parent);
				break;
			}
			return view;
		}
		
		class TextEntryViewHolder {
			AutoCompleteTextView edName;
		}
		
		private View getTextView(int position, View convertView, ViewGroup parent) {
			TextEntryViewHolder holder = null;
			// A recycled row carries its holder as the tag; a missing view or tag inflates a new
			// row.
			if (convertView != null)
				holder = (TextEntryViewHolder) convertView.getTag();
			
			if (holder == null) {
				Context ctx = parent.getContext();
				
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item_edit_category_texts, parent, false);
				holder = new TextEntryViewHolder();
				convertView.setTag(holder);
				
				holder.edName = (AutoCompleteTextView) convertView.findViewById(R.id.editText_category_name);
				// Suggestions come from the category_names string array, filtered as the user
				// types.
				holder.edName.setAdapter(new ArrayAdapter<String>(ctx, R.layout.dropdown_item, ctx.getResources().getStringArray(R.array.category_names)));
				
				holder.edName.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						String name = s.toString().trim();
						// This runs on every edit, so categoryName is always the trimmed text, for
						// example "  Dairy " becomes "Dairy".
						categoryName = name;
					}
				});
			}
			
			holder.edName.setText(category.categoryName);
			
			return convertView;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String prefix = getClass().getName();
		// The key is prefixed with the class name, and onCreate reads it back under the same key.
		outState.putString(prefix + ".categoryName", categoryName);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		
		// get profile
		profile = Profile.loadFromPreferences(activity);
		
		// get our parameter
		Bundle args = getArguments();
		if (args != null) {
			category = args.getParcelable(ARG_CATEGORY);
			title = args.getString(ARG_TITLE);
			hideDeleteButton = args.getBoolean(ARG_HIDE_DELETE_BUTTON, false);
		}
		
		// no category specified: wrong arguments passed!
		if (category == null) {
			EasyTracker.getTracker().trackErrorEvent("category", "entry", TrackingConstants.CategoryListEventCategory.EventEntry.Label.error, 1, "No category provided!");
			Log.e(TAG, "No category provided!");
			// dismissAllowingStateLoss also works when the fragment's state has already been
			// saved.
			dismissAllowingStateLoss();
		}
		// our category
		else {
			categoryName = category.categoryName;
		
			// create the adapter
			adapter = new EditCategoryAdapter();
			// check if we have a saved state
			if (savedInstanceState != null) {
				String prefix = getClass().getName();
				// The saved value replaces the category's own name; it is null if no name was
				// saved.
				categoryName = savedInstanceState.getString(prefix + ".categoryName");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// create the view
		View rootView = inflater.inflate(R.layout.dialog_edit_category, container, false);
		
		// set up the list with the edit fields
		listView = (ScrollerListView) rootView.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		
		// set header text
		if (!Utils.isNullOrEmpty(title))
			Utils.setTextView(rootView, R.id.textView_header, title);
		
		// register listeners
		Button saveButton = (Button) rootView.findViewById(R.id.button_save);
		Button deleteButton = (Button) rootView.findViewById(R.id.button_delete);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		// GONE also removes the button's space from the layout.
		if (hideDeleteButton)
			deleteButton.setVisibility(View.GONE);
				
		return rootView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// remove the title (will be displayed as header line)
		try {
			// requestWindowFeature throws if content was already added; the failure is tracked and
			// the dialog is shown anyway.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch(Exception e) {
			EasyTracker.getTracker().trackExceptionEvent("loyalty_card_list", "entry", TrackingConstants.BonusCardListEventCategory.EventEntry.Label.error, 1, e);
		}
		
		// pan the window when the soft keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// track it
		EasyTracker.getTracker().trackEvent("screen",
				"show",
				TrackingConstants.ScreenEventCategory.EventShow.ScreenName.category_item,
				1, "category", category);
	}
	
	// ----------- saving / discard callbacks --------------
	public interface OnCategoryModifiedListener {
		void onModified(Category category);
		void onDelete(Category category);
	};
	/**
	 * The default listener persists changes only while the fragment is attached, because
	 * getActivity returns null after detaching.
	 */
	OnCategoryModifiedListener listener = new OnCategoryModifiedListener() {
		@Override
		public void onModified(Category category) {
			Activity activity = getActivity();
			if (activity != null) {
				EasyTracker.getTracker().trackEvent("category",
						"entry", 
						TrackingConstants.CategoryListEventCategory.EventEntry.Label.create, 1, 
						"category", category);
				ShoppingListDatabase.getInstance(activity).saveCategory(category);
			}
		}
		
		@Override
		public void onDelete(Category category) {
			Activity activity = getActivity();
			if (activity != null) {
				EasyTracker.getTracker().trackEvent("category",
						"entry", 
						TrackingConstants.CategoryListEventCategory.EventEntry.Label.delete, 1,
						"category", category);
				ShoppingListDatabase.getInstance(activity).deleteCategory(category);
			}
		}
	};
	/**
	 * Passing null turns off both save and delete callbacks, since each call site checks for null.
	 */
	public void setOnCategoryModifiedListener(OnCategoryModifiedListener listener) {
		this.listener = listener;
	}
	public OnCategoryModifiedListener getOnCategoryModifiedListener() {
		return listener;
	}
	
	private void confirmDelete(View v) {
		String tmpName = category.categoryName;
		// A blank stored name is replaced by the default name, but only in the confirmation
		// message.
		if (tmpName.trim().length() == 0) {
			tmpName = getString(R.string.category_empty_default_name);
		}
		
		new AlertDialog.Builder(v.getContext()).setTitle(R.string.title_delete).setMessage(v.getContext().getString(R.string.fmt_s_question_really_delete_s, tmpName))
			.setNegativeButton(R.string.no, null)
			.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The delete runs only while attached; the alert and then this dialog are both
					// closed.
					Activity activity = getActivity();
					if (activity != null) {
						// do delete item
						if (listener != null) {
							listener.onDelete(category);
						}
						
						// close dialog for real
						dialog.dismiss();
						EditCategoryDialogFragment.this.dismiss();
					}
				}
			})
			.show();
	}
	
	private void saveCategoryData() {
		// category name has been set already
		// check for empty name
		if (Utils.isNullOrEmpty(categoryName)) {
			// The watcher already trimmed the text, so an all-space entry ends up here and gets
			// the default name.
			categoryName = getResources().getString(R.string.category_empty_default_name);
		}
		// The caller's Category object is changed in place before the listener is told.
		category.categoryName = categoryName;
		
		// update category
		if (listener != null) {
			listener.onModified(category);
		}
	}
	
	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		// Clicks that arrive after the fragment has detached are ignored.
		if (activity != null) {
			switch(v.getId()) {
			// save category
			case R.id.button_save:
				// store the category name
				saveCategoryData();
				// close dialog
				dismiss();
				break;
			// ask before deleting the category
			case R.id.button_delete:
				confirmDelete(v);
				break;
			default:
				break;
			}
		}
	}
}

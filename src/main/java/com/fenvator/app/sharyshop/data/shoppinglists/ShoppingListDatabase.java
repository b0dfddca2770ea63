/*
 * Keeps shopping lists, their items, per-list lock rows, categories and item-to-category links in
 * one local SQLite database, through a single shared helper. Most public methods open the database
 * with getReadableDatabase or getWritableDatabase, which raise a shared reference count, then pass
 * the handle to a private overload and call tryClose, which closes the helper once the count
 * returns to zero. Each row holds a local primary key next to a nullable or zero remote id, and
 * is_dirty and deleted flags record changes still to be reconciled. Categories and link rows are
 * soft-deleted first and removed later by the purge methods. Dates are stored as whole seconds and
 * become Date objects by multiplying by 1000.
 */
package com.fenvator.app.sharyshop.data.shoppinglists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.categories.CategoryShoppingListItem;
import com.fenvator.app.sharyshop.utils.SparseLongArray;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.util.database.ReferenceCountedDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A single instance, created by getInstance, serves all callers. The reference count it keeps
 * decides when the underlying connection is closed.
 */
public class ShoppingListDatabase extends SQLiteOpenHelper implements ReferenceCountedDatabase {
	/**
	 * Log tag for the expired-lock warning and the dirty-flag failure.
	 */
	static final String TAG = ShoppingListDatabase.class.getSimpleName();
	
	public static final long DEFAULT_LOCAL_SHOPPING_LIST_ID = 1L;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms. isShoppingListLocked treats a lock row older than this as
	 * expired and removes it.
	 */
	public static final long LOCK_TIMEOUT_MILLIS = 30L * 60L * 1000L; // 30 minutes
	
	public static final String SHOPPING_LIST_TABLE = "shopping_list";
	public static final String SHOPPING_LIST_ITEM_TABLE = "shopping_list_item";
	/**
	 * A list counts as locked while a row with its local id exists in this table. The row's
	 * mod_date records when the lock was taken.
	 */
	public static final String LOCKED_SHOPPING_LIST_TABLE = "shopping_list_lock";
	public static final String CATEGORY_TABLE = "category";
	/**
	 * Join table with one row per (local item id, local category id) pair. It carries its own
	 * dirty and deleted flags, so membership changes can be tracked apart from the items and
	 * categories themselves.
	 */
	public static final String CATEGORY_SHOPPING_LIST_ITEM_TABLE = "cat_sl_item";
	
	public static final String DATABASE_NAME = "shopping_list.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing databases. Only an upgrade
	 * starting at version 2 keeps data; any other starting version drops and rebuilds every table.
	 */
	public static final int DATABASE_VERSION = 3;
	
	/**
	 * Several keys name columns in more than one table. For example, local_shopping_list_id is the
	 * primary key of both the list and the lock table, and the owning-list reference in the item
	 * table. Where joins mix tables, these columns need a table prefix.
	 */
	public static final String KEY_LOCAL_SHOPPING_LIST_ID = "local_shopping_list_id";
	public static final String KEY_LOCAL_SHOPPING_LIST_ITEM_ID = "local_item_id";
	public static final String KEY_LOCAL_CATEGORY_ID = "local_category_id";
	public static final String KEY_PROFILE_ID = "profile_id";
	public static final String KEY_PROFILE_SHOPPING_LIST_ID = "profile_shopping_list_id";
	public static final String KEY_SHOPPING_LIST_ID = "shopping_list_id";
	public static final String KEY_SHOPPING_LIST_ITEM_ID = "shopping_list_item_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TEXT = "text";
	public static final String KEY_REMARK = "remark";
	public static final String KEY_POSITION = "position";
	public static final String KEY_STATUS = "status";
	public static final String KEY_IMAGE_URL = "image_url";
	/**
	 * Every table stores this column as whole seconds since the epoch, not milliseconds.
	 */
	public static final String KEY_LAST_MODIFICATION_DATE = "mod_date";
	public static final String KEY_LAST_MODIFICATION_PROFILE_ID = "last_mod_profile_id";
	/**
	 * Holds the item's shared profile ids as comma-separated decimal text, for example "12,34". It
	 * is parsed in getShoppingListItems and built in storeShoppingList.
	 */
	public static final String KEY_SHARED_PROFILE_IDS = "shared_profile_ids";
	public static final String KEY_LAST_DOWNLOAD_DATE = "dl_date";
	public static final String KEY_IS_DIRTY = "is_dirty";
	/**
	 * Soft-delete flag. Rows flagged here stay in the table until a purge or a full rewrite
	 * removes them.
	 */
	public static final String KEY_DELETED = "deleted";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_CATEGORY_NAME = "name";
	
	/**
	 * local_shopping_list_id is an INTEGER PRIMARY KEY, so SQLite assigns the next rowid when an
	 * insert leaves it out. shopping_list_id stays NULL until the list has a remote id. mod_date
	 * defaults to strftime('%s','now'), the current time in seconds.
	 */
	private static final String CREATE_SHOPPING_LIST_TABLE = "CREATE TABLE " + SHOPPING_LIST_TABLE + " ("
			+ KEY_LOCAL_SHOPPING_LIST_ID + " INTEGER NOT NULL PRIMARY KEY, "
			+ KEY_SHOPPING_LIST_ID + " INTEGER, "
			+ KEY_PROFILE_ID + " INTEGER NOT NULL, "
			+ KEY_TITLE + " TEXT NOT NULL DEFAULT '', "
			+ KEY_LAST_MODIFICATION_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
			+ KEY_LAST_DOWNLOAD_DATE + " INTEGER, "
			+ KEY_IS_DIRTY + " INTEGER NOT NULL DEFAULT 0"
			+ ")";
	
	/**
	 * local_shopping_list_id ties each item to its owning list row. Items carry no foreign-key
	 * constraint, so storeShoppingList and deleteShoppingList delete a list's items explicitly.
	 */
	private static final String CREATE_SHOPPING_LIST_ITEM_TABLE = "CREATE TABLE " + SHOPPING_LIST_ITEM_TABLE + " ("
			+ KEY_LOCAL_SHOPPING_LIST_ITEM_ID + " INTEGER NOT NULL PRIMARY KEY, "
			+ KEY_LOCAL_SHOPPING_LIST_ID + " INTEGER NOT NULL, "
			+ KEY_PROFILE_SHOPPING_LIST_ID + " INTEGER NOT NULL, "
			+ KEY_SHOPPING_LIST_ITEM_ID + " INTEGER, "
			+ KEY_SHOPPING_LIST_ID + " INTEGER, "
			+ KEY_TEXT + " TEXT NOT NULL DEFAULT '', "
			+ KEY_REMARK + " TEXT, "
			+ KEY_POSITION + " INTEGER NOT NULL, "
			+ KEY_STATUS + " INTEGER NOT NULL, "
			+ KEY_IMAGE_URL + " TEXT, "
			+ KEY_LAST_MODIFICATION_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
			+ KEY_LAST_MODIFICATION_PROFILE_ID + " INTEGER, "
			+ KEY_SHARED_PROFILE_IDS + " TEXT, "
			+ KEY_DELETED + " INTEGER NOT NULL DEFAULT 0"
			+ ")";
	
	/**
	 * Serves getLocalShoppingListIdForRemoteShoppingListId, which searches lists by remote id.
	 */
	private static final String CREATE_SHOPPING_LIST_ID_INDEX =
			"CREATE INDEX shopping_list_shopping_list_id_idx ON " + SHOPPING_LIST_TABLE
				+ " (" + KEY_SHOPPING_LIST_ID + ")";
	/**
	 * Serves loading, rewriting and deleting all items of one list by local list id.
	 */
	private static final String CREATE_SHOPPING_LIST_ITEM_LOCAL_SHOPPING_LIST_ID_INDEX =
			"CREATE INDEX shopping_list_item_local_shopping_list_id_idx ON " + SHOPPING_LIST_ITEM_TABLE
				+ " (" + KEY_LOCAL_SHOPPING_LIST_ID + ")";
	/**
	 * Serves getLocalShoppingListItemIdForRemoteShoppingListItemId, which maps a downloaded item
	 * to its stored row.
	 */
	private static final String CREATE_SHOPPING_LIST_ITEM_SHOPPING_LIST_ITEM_ID_INDEX =
			"CREATE INDEX shopping_list_item_shopping_list_item_id_idx ON " + SHOPPING_LIST_ITEM_TABLE
				+ " (" + KEY_SHOPPING_LIST_ITEM_ID + ")";
	private static final String CREATE_SHOPPING_LIST_ITEM_SHOPPING_LIST_ID_INDEX =
			"CREATE INDEX shopping_list_item_shopping_list_id_idx ON " + SHOPPING_LIST_ITEM_TABLE
				+ " (" + KEY_SHOPPING_LIST_ID + ")";
	
	/**
	 * Only the list id is supplied when a lock is inserted, so mod_date takes its default and
	 * becomes the lock time.
	 */
	private static final String CREATE_LOCKED_SHOPPING_LIST_TABLE = "CREATE TABLE " + LOCKED_SHOPPING_LIST_TABLE + " ("
			+ KEY_LOCAL_SHOPPING_LIST_ID + " INTEGER NOT NULL PRIMARY KEY, "
			+ KEY_LAST_MODIFICATION_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))"
			+ ")";
	
	/**
	 * category_id defaults to 0, so 0 means "no remote id yet". The lookup methods below also
	 * return 0 when no row matches.
	 */
	private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE " + CATEGORY_TABLE + " ("
			+ KEY_LOCAL_CATEGORY_ID + " INTEGER NOT NULL PRIMARY KEY, "
			+ KEY_CATEGORY_ID + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_PROFILE_ID + " INTEGER NOT NULL, "
			+ KEY_CATEGORY_NAME + " TEXT NOT NULL DEFAULT '', "
			+ KEY_POSITION + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_IS_DIRTY + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_DELETED + " INTEGER NOT NULL DEFAULT 0"
			+ ")";
	
	/**
	 * The index name is assembled from the table and column names, giving
	 * category_category_id_idx.
	 */
	private static final String CREATE_CATEGORY_CATEGORY_ID_INDEX =
			"CREATE INDEX " + CATEGORY_TABLE + "_" + KEY_CATEGORY_ID + "_idx ON " + CATEGORY_TABLE
				+ " (" + KEY_CATEGORY_ID + ")";
	
	/**
	 * The composite primary key allows one row per item-category pair. Because of it, replace in
	 * addItemToCategory overwrites an existing pair, including a soft-deleted one, instead of
	 * adding a second row.
	 */
	private static final String CREATE_CATEGORY_SHOPPING_LIST_ITEM_TABLE = "CREATE TABLE " + CATEGORY_SHOPPING_LIST_ITEM_TABLE + " ("
			+ KEY_LOCAL_SHOPPING_LIST_ITEM_ID + " INTEGER NOT NULL, "
			+ KEY_LOCAL_CATEGORY_ID + " INTEGER NOT NULL, "
			+ KEY_LAST_MODIFICATION_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
			+ KEY_IS_DIRTY + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_DELETED + " INTEGER NOT NULL DEFAULT 0, "
			+ " PRIMARY KEY (" + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "," + KEY_LOCAL_CATEGORY_ID + ")"
			+ ")";
	
	/**
	 * The composite primary key already indexes lookups that start with the item id. This index
	 * covers lookups by category id alone, as in getItemsInCategory.
	 */
	private static final String CREATE_CATEGORY_SHOPPING_LIST_ITEM_LOCAL_CATEGORY_ID_INDEX =
			"CREATE INDEX " + CATEGORY_SHOPPING_LIST_ITEM_TABLE + "_" + KEY_LOCAL_CATEGORY_ID + "_idx ON "
				+ CATEGORY_SHOPPING_LIST_ITEM_TABLE + " (" + KEY_LOCAL_CATEGORY_ID + ")";
	
	/**
	 * Each index is created right after its table, because CREATE INDEX fails on a table that does
	 * not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SHOPPING_LIST_TABLE);
		db.execSQL(CREATE_SHOPPING_LIST_ID_INDEX);
		
		db.execSQL(CREATE_SHOPPING_LIST_ITEM_TABLE);
		db.execSQL(CREATE_SHOPPING_LIST_ITEM_LOCAL_SHOPPING_LIST_ID_INDEX);
		db.execSQL(CREATE_SHOPPING_LIST_ITEM_SHOPPING_LIST_ITEM_ID_INDEX);
		db.execSQL(CREATE_SHOPPING_LIST_ITEM_SHOPPING_LIST_ID_INDEX);
		
		db.execSQL(CREATE_LOCKED_SHOPPING_LIST_TABLE);
		
		db.execSQL(CREATE_CATEGORY_TABLE);
		db.execSQL(CREATE_CATEGORY_CATEGORY_ID_INDEX);
		
		db.execSQL(CREATE_CATEGORY_SHOPPING_LIST_ITEM_TABLE);
		db.execSQL(CREATE_CATEGORY_SHOPPING_LIST_ITEM_LOCAL_CATEGORY_ID_INDEX);
	}

	/**
	 * Only the step from version 2 is incremental: it adds the two category tables and their
	 * indexes and keeps all list data. For example, oldVersion 1 matches no case, so upgraded
	 * stays false and every table is dropped and rebuilt empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean upgraded = false;
		switch (oldVersion) {
		case 2:
			if (newVersion >= 3) {
				db.execSQL(CREATE_CATEGORY_TABLE);
				db.execSQL(CREATE_CATEGORY_CATEGORY_ID_INDEX);
				
				db.execSQL(CREATE_CATEGORY_SHOPPING_LIST_ITEM_TABLE);
				db.execSQL(CREATE_CATEGORY_SHOPPING_LIST_ITEM_LOCAL_CATEGORY_ID_INDEX);
				upgraded = true;
			}
			break;
		}
		
		// DROP TABLE IF EXISTS lets this work on a version-1 database where the category tables
		// were never created. onCreate then rebuilds the current schema.
		if (!upgraded) {
			db.execSQL("DROP TABLE IF EXISTS " + SHOPPING_LIST_ITEM_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SHOPPING_LIST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + LOCKED_SHOPPING_LIST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_SHOPPING_LIST_ITEM_TABLE);
			
			onCreate(db);
		}
	}
	
	/**
	 * Counts the handles given out minus the tryClose calls. It is changed only inside
	 * synchronized methods of this instance.
	 */
	private volatile int refCount;
	
	/**
	 * Every call raises the count, even when the superclass returns the connection it already
	 * holds. Each call therefore needs exactly one matching tryClose.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		++refCount;
		return super.getReadableDatabase();
	}
	
	/**
	 * Counts the same way as getReadableDatabase. Methods that may write, including
	 * isShoppingListLocked, open the database this way.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		++refCount;
		return super.getWritableDatabase();
	}
	
	/**
	 * The db argument is not used. The whole helper is closed when the count falls to zero. For
	 * example, two nested opens followed by one tryClose leave the count at 1 and the connection
	 * open.
	 */
	@Override
	public synchronized void tryClose(SQLiteDatabase db) {
		if(--refCount == 0)
			close();
	}
	
	/**
	 * Private, so every caller goes through getInstance.
	 */
	private ShoppingListDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static ShoppingListDatabase theInstance;
	/**
	 * Creates the instance on first use and keeps the application context, not the passed context,
	 * for the helper's lifetime. Later calls ignore their context argument.
	 */
	public static ShoppingListDatabase getInstance(Context context) {
		if(theInstance == null)
			theInstance = new ShoppingListDatabase(context.getApplicationContext());
		return theInstance;
	}
	
	/**
	 * Reads the first list row that matches where and orderBy into a ShoppingList, or returns null
	 * when no row matches. When loadItems is set, it also fills items inside the same transaction,
	 * so the list row and its items come from one consistent read.
	 */
	private ShoppingList getShoppingList(SQLiteDatabase db, String where, String[] whereArgs, String orderBy, boolean loadItems) {
		ShoppingList shoppingList;
		
		db.beginTransaction();
		Cursor c = null;
		try {
			c = db.query(SHOPPING_LIST_TABLE, null, where, whereArgs, null, null, orderBy);
			// No matching row gives null. The transaction then ends without being marked
			// successful, which changes nothing because this method only reads.
			if(!c.moveToFirst())
				shoppingList = null;
			else {
				final int idxLocalShoppingListId = c.getColumnIndex(KEY_LOCAL_SHOPPING_LIST_ID);
				final int idxShoppingListId = c.getColumnIndex(KEY_SHOPPING_LIST_ID);
				final int idxProfileId = c.getColumnIndex(KEY_PROFILE_ID);
				final int idxTitle = c.getColumnIndex(KEY_TITLE);
				final int idxLastModificationDate = c.getColumnIndex(KEY_LAST_MODIFICATION_DATE);
				final int idxLastDownloadDate = c.getColumnIndex(KEY_LAST_DOWNLOAD_DATE);
				final int idxIsDirty = c.getColumnIndex(KEY_IS_DIRTY);
				
				// Profile and title go through the constructor; the remaining fields are assigned
				// directly from the cursor.
				shoppingList = new ShoppingList(c.getLong(idxProfileId), c.getString(idxTitle));
				shoppingList.localShoppingListId = c.getLong(idxLocalShoppingListId);
				// The isNull check keeps a list with no remote id yet as null, so it is not read
				// as a number.
				shoppingList.shoppingListId = c.isNull(idxShoppingListId) ? null : c.getLong(idxShoppingListId);
				// Stored seconds become milliseconds. For example, 1,500,000,000 becomes new
				// Date(1,500,000,000,000L).
				shoppingList.lastModificationDate = new Date(c.getLong(idxLastModificationDate) * 1000L);
				shoppingList.lastDownloadDate = c.isNull(idxLastDownloadDate) ? null : new Date(c.getLong(idxLastDownloadDate) * 1000L);
				shoppingList.isDirty = c.getInt(idxIsDirty) != 0;
				
				// read shopping list items
				if(loadItems)
					shoppingList.items = getShoppingListItems(db, KEY_LOCAL_SHOPPING_LIST_ID + "=?",
															  new String[] { Long.toString(shoppingList.localShoppingListId) });
				
				// Reached only after a row was read and, if requested, its items were loaded
				// through the same db handle.
				db.setTransactionSuccessful();
			}
		}
		finally {
			if(c != null)
				c.close();
			// The cursor is closed before the transaction ends. The finally block also runs when a
			// read throws.
			db.endTransaction();
		}
		
		return shoppingList;
	}
	
	/**
	 * Maps every item row that matches where into a ShoppingListItem and returns an empty list
	 * when nothing matches. No ORDER BY is given, so row order is whatever SQLite yields; ordering
	 * by the position field is left to the caller. The method opens no transaction of its own.
	 */
	private List<ShoppingListItem> getShoppingListItems(SQLiteDatabase db, String where, String[] whereArgs) {
		Cursor c = null;
		try {
			c = db.query(SHOPPING_LIST_ITEM_TABLE, null, where, whereArgs, null, null, null);
			
			// Column indexes are resolved once, before the loop, and reused for every row.
			final int idxLocalShoppingListItemId = c.getColumnIndex(KEY_LOCAL_SHOPPING_LIST_ITEM_ID);
			final int idxLocalShoppingListId = c.getColumnIndex(KEY_LOCAL_SHOPPING_LIST_ID);
			final int idxProfileShoppingListId = c.getColumnIndex(KEY_PROFILE_SHOPPING_LIST_ID);
			final int idxShoppingListItemId = c.getColumnIndex(KEY_SHOPPING_LIST_ITEM_ID);
			final int idxShoppingListId = c.getColumnIndex(KEY_SHOPPING_LIST_ID);
			final int idxText = c.getColumnIndex(KEY_TEXT);
			final int idxRemark = c.getColumnIndex(KEY_REMARK);
			final int idxPosition = c.getColumnIndex(KEY_POSITION);
			final int idxStatus = c.getColumnIndex(KEY_STATUS);
			final int idxImageUrl = c.getColumnIndex(KEY_IMAGE_URL);
			final int idxLastModificationDate = c.getColumnIndex(KEY_LAST_MODIFICATION_DATE);
			final int idxLastModificationProfileId = c.getColumnIndex(KEY_LAST_MODIFICATION_PROFILE_ID);
			final int idxSharedProfileIds = c.getColumnIndex(KEY_SHARED_PROFILE_IDS);
			final int idxDeleted = c.getColumnIndex(KEY_DELETED);
			
			List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
			while(c.moveToNext()) {
				ArrayList<Long> sharedProfileIds;
				// A NULL column gives a null list, not an empty one.
				String sharedProfileIdsStr = c.getString(idxSharedProfileIds);
				if(sharedProfileIdsStr == null)
					sharedProfileIds = null;
				else {
					// For example, "12,34" splits into ["12","34"], and each part is parsed as a
					// base-10 long, giving [12, 34].
					String[] sharedProfileIdsStrArr = sharedProfileIdsStr.split(",");
					sharedProfileIds = new ArrayList<Long>(sharedProfileIdsStrArr.length);
					for(String sharedProfileIdStr : sharedProfileIdsStrArr)
						sharedProfileIds.add(Long.valueOf(sharedProfileIdStr, 10));
				}
					
				// The isNull checks map NULL ids to null, so an item without a remote id stays
				// distinguishable from one whose id is a number. deleted is read from 0/1 as a
				// boolean.
				final ShoppingListItem item = new ShoppingListItem(c.getLong(idxLocalShoppingListItemId),
																   c.getLong(idxLocalShoppingListId),
																   c.isNull(idxProfileShoppingListId) ? null : c.getLong(idxProfileShoppingListId),
																   c.isNull(idxShoppingListItemId) ? null : c.getLong(idxShoppingListItemId),
																   c.isNull(idxShoppingListId) ? null : c.getLong(idxShoppingListId),
																   c.getString(idxText), c.getString(idxRemark),
																   c.getInt(idxPosition), c.getInt(idxStatus),
																   c.getString(idxImageUrl),
																   new Date(c.getLong(idxLastModificationDate) * 1000L),
																   c.isNull(idxLastModificationProfileId) ? null : c.getLong(idxLastModificationProfileId),
																   sharedProfileIds,
																   c.getInt(idxDeleted) != 0);
			
				items.add(item);
			}
			return items;
		}
		finally {
			if(c != null)
				c.close();
		}
	}
	
	/** Save shopping list to database.
	 *  <br/><strong>WARNING</strong>
	 *  <br/>Make sure to set <code>shoppingList.localShoppingListId</code> to
	 *  the corresponding local shopping list id before calling this method,
	 *  unless you want this shopping list to be added to database as a new one.
	 *  
	 *  @return <code>false</code> if shopping list could not be saved. */
	private boolean storeShoppingList(SQLiteDatabase db, ShoppingList shoppingList) {
		// A null list returns false before any transaction is started.
		if(shoppingList == null)
			return false;
		
		// A local id of 0 or less means the list row is inserted without an id, and SQLite assigns
		// one.
		final boolean newShoppingList = shoppingList.localShoppingListId <= 0;
		
		// The list row, the deletion of its old items and every item write share this one
		// transaction. Any early return false leaves it unmarked, so endTransaction rolls back all
		// of it, including the item deletion.
		db.beginTransaction();
		try {
			// A downloaded item has no local id yet. It takes the one its stored row has, so the
			// category links, which are keyed by local item id, stay with it.
			for(ShoppingListItem item : shoppingList.items)
				if(item.localShoppingListItemId <= 0 && item.shoppingListItemId != null)
					item.localShoppingListItemId = getLocalShoppingListItemIdForRemoteShoppingListItemId(db, item.shoppingListItemId);
			
			// An item whose remote id matches no row gets 0 from the lookup and is inserted below
			// with a new local id. The same ContentValues is used first for the list row, then
			// cleared and refilled for each item.
			final ContentValues values = new ContentValues();
			
			// For an existing list, the key is included so that replace overwrites the row with
			// that local id instead of adding a new one.
			if(!newShoppingList)
				values.put(KEY_LOCAL_SHOPPING_LIST_ID, shoppingList.localShoppingListId);
			values.put(KEY_SHOPPING_LIST_ID, shoppingList.shoppingListId);
			values.put(KEY_PROFILE_ID, shoppingList.profileId);
			values.put(KEY_TITLE, shoppingList.title);
			// Dates are truncated to whole seconds. For example, 1,500,000,000,999 ms is stored as
			// 1,500,000,000. Under SQLite's REPLACE rule, a null value for this NOT NULL column
			// takes the column default on the replace path. A plain insert has no such
			// substitution and returns -1.
			values.put(KEY_LAST_MODIFICATION_DATE, shoppingList.lastModificationDate == null
												   ? null : shoppingList.lastModificationDate.getTime() / 1000L);
			values.put(KEY_LAST_DOWNLOAD_DATE, shoppingList.lastDownloadDate == null
											   ? null : shoppingList.lastDownloadDate.getTime() / 1000L);
			// ContentValues stores the boolean as 1 or 0, which the readers turn back into a
			// boolean with != 0.
			values.put(KEY_IS_DIRTY, shoppingList.isDirty);
			
			long localShoppingListId;
			if(newShoppingList)
				localShoppingListId = db.insert(SHOPPING_LIST_TABLE, null, values);
			else {
				// replace deletes any row with the same key and inserts the new one, returning its
				// rowid, which equals the given local id. All stored items of the list are then
				// deleted, because the list is rewritten entirely from shoppingList.items; stored
				// items not in that list are gone afterwards. Link rows are not touched here,
				// which is why items keep their local ids.
				localShoppingListId = db.replace(SHOPPING_LIST_TABLE, null, values);
				if(localShoppingListId != -1)
					db.delete(SHOPPING_LIST_ITEM_TABLE, KEY_LOCAL_SHOPPING_LIST_ID + "=?",
							  new String[] { Long.toString(localShoppingListId) });
			}
			
			// -1 means the insert or replace failed. Returning here rolls back the whole
			// transaction.
			if(localShoppingListId == -1)
				return false;
			
			// Clearing removes the list-only columns, such as title and dl_date, which the item
			// table does not have and which would otherwise go into every item write.
			values.clear();
			// One builder is reused for all items and emptied before each one.
			StringBuilder sb = new StringBuilder();
			for(ShoppingListItem item : shoppingList.items) {
				String sharedProfileIds;
				if(item.sharedProfileIds == null)
					sharedProfileIds = null;
				else {
					// For example, [5, 9] becomes "5,9". A null list is stored as NULL.
					sb.setLength(0);
					for(Long sharedProfileId : item.sharedProfileIds) {
						if(sb.length() > 0)
							sb.append(',');
						sb.append(sharedProfileId);
					}
					sharedProfileIds = sb.toString();
				}
				
				// Removing the key matters because values still hold the previous item's id.
				// Without the removal, an item with no local id would overwrite the previous
				// item's row instead of getting a new one.
				if(item.localShoppingListItemId > 0)
					values.put(KEY_LOCAL_SHOPPING_LIST_ITEM_ID, item.localShoppingListItemId);
				else
					values.remove(KEY_LOCAL_SHOPPING_LIST_ITEM_ID);
				// Every item is attached to the stored list's local id, whatever the item object
				// held before.
				values.put(KEY_LOCAL_SHOPPING_LIST_ID, localShoppingListId);
				values.put(KEY_PROFILE_SHOPPING_LIST_ID, item.profileShoppingListId);
				values.put(KEY_SHOPPING_LIST_ITEM_ID, item.shoppingListItemId);
				values.put(KEY_SHOPPING_LIST_ID, item.shoppingListId);
				values.put(KEY_TEXT, item.text);
				values.put(KEY_REMARK, item.remark);
				values.put(KEY_POSITION, item.position);
				values.put(KEY_STATUS, item.status);
				values.put(KEY_IMAGE_URL, item.imageUrl);
				values.put(KEY_LAST_MODIFICATION_DATE, item.lastModificationDate == null
													   ? null : item.lastModificationDate.getTime() / 1000L);
				values.put(KEY_LAST_MODIFICATION_PROFILE_ID, item.lastModificationProfileId);
				values.put(KEY_SHARED_PROFILE_IDS, sharedProfileIds);
				values.put(KEY_DELETED, item.deleted);
				
				// replace either revives the item's row under its local id or inserts a new row. A
				// single failure aborts the whole store.
				long localItemId = db.replace(SHOPPING_LIST_ITEM_TABLE, null, values);
				if(localItemId == -1)
					return false;
				
				// The ids actually used are written back into the item object, so callers can link
				// categories to it afterwards.
				item.localShoppingListItemId = localItemId;
				item.localShoppingListId = localShoppingListId;
				
				// A deleted item keeps its row with the deleted flag set. Its category links are
				// marked deleted and dirty instead of being removed.
				if(item.deleted)
					removeItemFromAllCategories(db, item.localShoppingListItemId);
			}
			
			// The transaction is committed only after every item has been written.
			db.setTransactionSuccessful();
			return true;
		}
		finally {
			// endTransaction commits when the transaction was marked successful and rolls back
			// otherwise, including after an exception.
			db.endTransaction();
		}
	}

	/**
	 * Returns the list with its items loaded, or null when no list has that local id.
	 */
	public ShoppingList loadShoppingList(long localShoppingListId) {
		SQLiteDatabase db = getReadableDatabase();
		ShoppingList sl = getShoppingList(db, KEY_LOCAL_SHOPPING_LIST_ID + "=?", 
										  new String[] { Long.toString(localShoppingListId) },
										  null, true);
		tryClose(db);
		return sl;
	}
	
	/**
	 * Returns -1 for a null remote id or when no row matches. If several rows share the remote id,
	 * the one with the lowest local id wins because of the ORDER BY. Callers treat -1 as "store as
	 * new", because it is not positive.
	 */
	private long getLocalShoppingListIdForRemoteShoppingListId(SQLiteDatabase db, Long shoppingListId) {
		if(shoppingListId == null)
			return -1;
		
		Cursor c = null;
		try {
			c = db.query(SHOPPING_LIST_TABLE, new String[] { KEY_LOCAL_SHOPPING_LIST_ID }, 
						 KEY_SHOPPING_LIST_ID + "=?", new String[] { Long.toString(shoppingListId) },
						 null, null, KEY_LOCAL_SHOPPING_LIST_ID);
			if(c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		finally {
			if(c != null)
				c.close();
		}
		
		return -1;
	}
	
	/** Save shopping list to database.
	 *  <br/><strong>WARNING</strong>
	 *  <br/>Make sure to set <code>shoppingList.localShoppingListId</code> to
	 *  the corresponding local shopping list id before calling this method,
	 *  unless you want this shopping list to be added to database as a new one.
	 *  <br/>This method looks up the local shopping list id based on a non-null
	 *  <code>shoppingList.shoppingListId</code>, if <code>shoppingList.localShoppingListId</code>
	 *  is not positive.
	 *  
	 *  @return <code>false</code> if shopping list could not be saved. */
	public boolean storeShoppingList(ShoppingList shoppingList) {
		if(shoppingList == null)
			return false;
		
		SQLiteDatabase db = getWritableDatabase();
		
		// Only a non-positive local id triggers the lookup by remote id. A miss sets it to -1, so
		// the private overload inserts a new row.
		if(shoppingList.localShoppingListId <= 0)
			shoppingList.localShoppingListId = getLocalShoppingListIdForRemoteShoppingListId(db, shoppingList.shoppingListId);
		boolean result = storeShoppingList(db, shoppingList);
		
		tryClose(db);
		return result;
	}
	
	/** Creates a new shopping list for the given profile.
	 * 
	 *  @return the newly created shopping list, or <code>null</code> if it could not be saved
	 */
	public ShoppingList createNewShoppingList(long profileId) {
		// Saved through the public overload, so the lookup by remote id runs before the insert.
		ShoppingList sl = new ShoppingList(profileId);
		if(!storeShoppingList(sl))
			sl = null;
		return sl;
	}
	
	/** Delete a shopping list from database. */
	public boolean deleteShoppingList(long localShoppingListId) {
		SQLiteDatabase db = getWritableDatabase();
		// The lock row, the list row, its items and their category links are all handled in one
		// transaction.
		boolean result = deleteShoppingList(db, localShoppingListId);
		tryClose(db);
		return result;
	}
	
	/**
	 * The lock row is deleted first, but that deletion is committed only if the list row itself
	 * existed. When nothing was deleted, the return false leaves the transaction unmarked and the
	 * lock deletion is rolled back.
	 */
	private boolean deleteShoppingList(SQLiteDatabase db, long localShoppingListId) {
		db.beginTransaction();
		try {
			db.delete(LOCKED_SHOPPING_LIST_TABLE, 
					  KEY_LOCAL_SHOPPING_LIST_ID + "=?", 
					  new String[] { Long.toString(localShoppingListId) });
			
			boolean result = db.delete(SHOPPING_LIST_TABLE, 
									   KEY_LOCAL_SHOPPING_LIST_ID + "=?", 
									   new String[] { Long.toString(localShoppingListId) }) > 0;
			// The item ids must be read before the item rows are deleted, because the links are
			// found by local item id.
			if(result) {
				// Also remove item from all categories
				Cursor c = db.query(SHOPPING_LIST_ITEM_TABLE, new String[] { KEY_LOCAL_SHOPPING_LIST_ITEM_ID },
									KEY_LOCAL_SHOPPING_LIST_ID + "=?",
									new String[] { Long.toString(localShoppingListId) },
									null, null, null);
				// Each item's links are soft-deleted and marked dirty, not removed, so the change
				// can still be reconciled later.
				while(c.moveToNext())
					removeItemFromAllCategories(db, c.getLong(0));
				c.close();
				// The item rows themselves are hard-deleted, with no soft-delete flag.
				db.delete(SHOPPING_LIST_ITEM_TABLE, 
						  KEY_LOCAL_SHOPPING_LIST_ID + "=?", 
						  new String[] { Long.toString(localShoppingListId) });
				
				db.setTransactionSuccessful();
				return true;
			}
			else
				return false;
		}
		finally {
			db.endTransaction();
		}
	}
	
	/** @param db SQLiteDatabase
	 * @param remoteShoppingListItemId Remote shopping list item id
	 * 
	 * @return Local shopping list item id, or 0 if no such shopping list item could be found in database.
	 */
	protected long getLocalShoppingListItemIdForRemoteShoppingListItemId(SQLiteDatabase db, long remoteShoppingListItemId) {
		// Returns the first matching row's local id, or 0. storeShoppingList treats any id of 0 or
		// less as "insert as new".
		Cursor c = db.query(SHOPPING_LIST_ITEM_TABLE, new String[] { KEY_LOCAL_SHOPPING_LIST_ITEM_ID },
							KEY_SHOPPING_LIST_ITEM_ID + "=?",
							new String[] { Long.toString(remoteShoppingListItemId) },
							null, null, null);
		try {
    		if(c.moveToFirst())
    			return c.getLong(0);
    		else
    			return 0;
		}
		finally {
			c.close();
		}
	}
	
	/**
	 * Opens a writable handle because an expired lock is deleted as a side effect. The outer
	 * finally calls tryClose after any return.
	 */
	protected boolean isShoppingListLocked(long localShoppingListId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor c = db.query(LOCKED_SHOPPING_LIST_TABLE, new String[] { KEY_LAST_MODIFICATION_DATE },
								KEY_LOCAL_SHOPPING_LIST_ID + "=?",
								new String[] { Long.toString(localShoppingListId) },
								null, null, null);
			try {
				if(!c.moveToFirst())
					return false;
				
				long lastModified = c.getLong(0);
				// The stored seconds are scaled to milliseconds and compared with now minus
				// 1,800,000. For example, a lock stored at 2,000,000 s (2,000,000,000 ms) checked
				// at 2,001,800,000 ms is still locked, since the two sides are equal. One
				// millisecond later, it is expired.
				if((1000L * lastModified) >= (System.currentTimeMillis() - LOCK_TIMEOUT_MILLIS))
					return true; // shopping list is locked
				
				// lock is older than LOCK_TIMEOUT_MILLIS, remove it
				Log.w(TAG, "Shopping list " + localShoppingListId + " has been locked for more than " + LOCK_TIMEOUT_MILLIS + ", unlocking");
				// Deleting the expired row lets a later lockShoppingList succeed, because insert
				// would fail while any row for this id remains.
				db.delete(LOCKED_SHOPPING_LIST_TABLE, KEY_LOCAL_SHOPPING_LIST_ID + "=?", 
						  new String[] { Long.toString(localShoppingListId) });
			}
			finally {
				// The cursor is closed before the outer finally releases the handle.
				if(c != null)
					c.close();
			}
			
			// not locked anymore
			return false;
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Only the id is inserted, so mod_date takes the current time in seconds. The primary key
	 * makes the insert fail and return false while any lock row exists, expired or not. Calling
	 * isShoppingListLocked first clears an expired row. Being synchronized, this shares a monitor
	 * with unlockShoppingList and the reference-count methods.
	 */
	protected synchronized boolean lockShoppingList(long localShoppingListId) {
		ContentValues values = new ContentValues(1);
		values.put(KEY_LOCAL_SHOPPING_LIST_ID, localShoppingListId);
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.insert(LOCKED_SHOPPING_LIST_TABLE, null, values) >= 0;
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Returns true only when a lock row existed and was removed.
	 */
	protected synchronized boolean unlockShoppingList(long localShoppingListId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			int numRows = db.delete(LOCKED_SHOPPING_LIST_TABLE, 
									KEY_LOCAL_SHOPPING_LIST_ID + "=?",
									new String[] { Long.toString(localShoppingListId) });
			return numRows > 0;
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Returns the matching categories ordered by position, or an empty list when none match.
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
	 * result.
	 */
	private List<Category> getCategoriesWithWhere(SQLiteDatabase db, String where, String[] whereArgs) {
		List<Category> categories = new ArrayList<Category>();
		
		Cursor c = null;
		try {
			c = db.query(CATEGORY_TABLE, null, where, whereArgs, null, null, KEY_POSITION);
			int idxLocalId = c.getColumnIndexOrThrow(KEY_LOCAL_CATEGORY_ID);
			int idxId = c.getColumnIndexOrThrow(KEY_CATEGORY_ID);
			int idxProfileId = c.getColumnIndexOrThrow(KEY_PROFILE_ID);
			int idxName = c.getColumnIndexOrThrow(KEY_CATEGORY_NAME);
			int idxPosition = c.getColumnIndexOrThrow(KEY_POSITION);
			int idxDeleted = c.getColumnIndexOrThrow(KEY_DELETED);
			while(c.moveToNext()) {
				categories.add(new Category(c.getLong(idxLocalId),
											c.getLong(idxId),
											c.getLong(idxProfileId),
											c.getString(idxName),
											c.getInt(idxPosition),
											c.getInt(idxDeleted) != 0));
			}
		}
		finally {
			if(c != null)
				c.close();
		}
		
		return categories;
	}
	
	/**
	 * Builds the filter from the two flags. getCategories() passes (false, false), which gives
	 * "NOT deleted". getDirtyCategories passes (true, true), which gives "is_dirty" alone, so
	 * soft-deleted dirty rows are included.
	 */
	private List<Category> getCategories(SQLiteDatabase db, boolean dirty, boolean deleted) {
		StringBuilder whereSb = new StringBuilder();
		if(dirty)
			whereSb.append(KEY_IS_DIRTY);
		if(!deleted) {
			if(whereSb.length() > 0)
				whereSb.append(" AND ");
			whereSb.append("NOT ").append(KEY_DELETED);
		}
		
		return getCategoriesWithWhere(db, whereSb.toString(), null);
	}
	
	/**
	 * Returns non-deleted categories in position order.
	 */
	public List<Category> getCategories() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getCategories(db, false, false);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * The result includes dirty categories that are soft-deleted, so pending deletions are among
	 * the rows returned.
	 */
	public List<Category> getDirtyCategories() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getCategories(db, true, true);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Renumbers non-deleted categories 1, 2, 3 and so on in their current position order, saving
	 * and marking dirty only the rows whose number changes. For example, positions 1, 3, 7 become
	 * 1, 2, 3, and two rows are saved. This runs without a transaction.
	 */
	private void assignCategoryPositions(SQLiteDatabase db) {
		List<Category> categories = getCategories(db, false, false);
		int expectedPos = 1;
		for(Category category : categories) {
			if(category.position != expectedPos) {
				category.position = expectedPos;
				saveCategory(db, category, true);
			}
			++expectedPos;
		}
	}
	
	/**
	 * Opens a writable handle, because categories whose number changes are saved.
	 */
	public void assignCategoryPositions() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			assignCategoryPositions(db);
		}
		finally {
			tryClose(db);
		}
	}
	
	/** Reset the dirty flag for the specified categories.
	 * 
	 *  @return <code>true</code> if all categories could be updated, <code>false</code> otherwise */
	private boolean resetCategoryDirtyFlag(SQLiteDatabase db, long... localCategoryIds) {
		// A single transaction covers all updates. An SQLException is logged, the method returns
		// false, and every update is rolled back.
		db.beginTransaction();
		try {
			final ContentValues values = new ContentValues(1);
            values.put(KEY_IS_DIRTY, false);
			
			for(long localCategoryId : localCategoryIds) {
            	// An id of 0 means no category and is skipped. An id that matches no row updates
            	// nothing and still counts as success.
            	if(localCategoryId == 0)
            		continue;
            	
            	db.update(CATEGORY_TABLE, values, KEY_LOCAL_CATEGORY_ID + "=?", 
            			  new String[] { Long.toString(localCategoryId) });
            }
			
			db.setTransactionSuccessful();
			return true;
		}
		catch(SQLException e) {
			Log.e(TAG, "Failed to reset dirty flag", e);
		}
		finally {
			db.endTransaction();
		}
		
		return false;
	}
	
	/** Reset the dirty flag for the corresponding categories to the specified remote IDs.
	 * 
	 *  @return <code>true</code> if all categories could be updated, <code>false</code> otherwise */
	private boolean resetCategoryDirtyFlagForRemoteIds(SQLiteDatabase db, long... remoteCategoryIds) {
		// A null array fails and an empty array succeeds, both without touching the database.
		if(remoteCategoryIds == null)
			return false;
		
		if(remoteCategoryIds.length == 0)
			return true;
		
		// get local category IDs for remote IDs
		long[] localCategoryIds = new long[remoteCategoryIds.length];
		// Counts the local ids found so far. Remote ids of 0 or without a matching row leave no
		// entry.
		int localCatPos = 0;
        for(long remoteCategoryId : remoteCategoryIds) {
        	if(remoteCategoryId == 0)
        		continue;
        	
        	Cursor c = db.query(CATEGORY_TABLE, new String[] { KEY_LOCAL_CATEGORY_ID }, KEY_CATEGORY_ID + "=?", 
        						new String[] { Long.toString(remoteCategoryId) }, null, null, null);
        	if(c.moveToFirst())
        		localCategoryIds[localCatPos++] = c.getLong(0);
        	c.close();
        }
        // For example, remote ids [10, 0, 99], where only 10 is stored, fill one slot. The array
        // is then cut to that length, so the unused slots do not reach the update.
        if(localCatPos < localCategoryIds.length)
        	localCategoryIds = Utils.copyOfRange(localCategoryIds, 0, localCatPos);
        
        return resetCategoryDirtyFlag(db, localCategoryIds);
	}
	
	/**
	 * Null and empty input are settled before any handle is opened, so they do not change the
	 * reference count.
	 */
	public boolean resetCategoriesDirtyFlag(long... localCategoryIds) {
		if(localCategoryIds == null)
			return false;
		
		if(localCategoryIds.length == 0)
			return true;
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			return resetCategoryDirtyFlag(db, localCategoryIds);
		}
		finally {
			tryClose(db);
		}
	}
	
	protected boolean deleteNonDirtyCategories(SQLiteDatabase db) {
		// Hard-deletes every category whose is_dirty is 0, whether or not it is flagged deleted,
		// and leaves link rows alone. delete returns a row count of 0 or more, so the method
		// returns true whenever the delete completes.
		return db.delete(CATEGORY_TABLE, "NOT " + KEY_IS_DIRTY, null) >= 0;
	}
	
	/**
	 * A local id of 0 is left out, so replace inserts a new row with an assigned id; otherwise the
	 * row with that id is overwritten. replace deletes and reinserts the row, so with markAsDirty
	 * false the is_dirty column takes its default 0 and any earlier dirty flag is cleared. The
	 * assigned id is written back to the category.
	 */
	protected boolean saveCategory(SQLiteDatabase db, Category category, boolean markAsDirty) {
		if(category == null)
			return false;
		
		final ContentValues values = new ContentValues();
        if(category.localCategoryId != 0)
        	values.put(KEY_LOCAL_CATEGORY_ID, category.localCategoryId);
        values.put(KEY_CATEGORY_ID, category.categoryId);
        values.put(KEY_PROFILE_ID, category.profileId);
        values.put(KEY_CATEGORY_NAME, category.categoryName);
        values.put(KEY_POSITION, category.position);
        values.put(KEY_DELETED, category.deleted);
        if(markAsDirty) {
        	values.put(KEY_IS_DIRTY, true);
        }
        
        long localCategoryId = db.replace(ShoppingListDatabase.CATEGORY_TABLE, null, values);
        if(localCategoryId == -1)
        	return false;
        
        category.localCategoryId = localCategoryId;
        
		return true;
	}
	
	/**
	 * Lets the caller choose whether the save marks the category dirty.
	 */
	public boolean saveCategory(Category category, boolean markAsDirty) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return saveCategory(db, category, markAsDirty);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * A plain save always marks the category dirty.
	 */
	public boolean saveCategory(Category category) {
		return saveCategory(category, true);
	}
	
	/**
	 * A soft delete: the category row is flagged deleted and dirty and keeps its position value.
	 * Only when a row was updated and its position is positive, its links are soft-deleted and the
	 * later categories move up. The method returns true even when no row matched. Nothing here
	 * runs in a transaction.
	 */
	private boolean deleteCategory(SQLiteDatabase db, Category category) {
		if(category == null)
			return false;
		
		ContentValues values = new ContentValues(2);
		values.put(KEY_DELETED, true);
		values.put(KEY_IS_DIRTY, true);
		
		int numRows = db.update(CATEGORY_TABLE, values, KEY_LOCAL_CATEGORY_ID + "=?", 
								new String[] { Long.toString(category.localCategoryId) });
		
		// adjust position of all categories that are behind the given one
		if(numRows > 0 && category.position > 0) {
			values = new ContentValues();
			values.put(KEY_DELETED, true);
			values.put(KEY_IS_DIRTY, true);
			values.put(KEY_LAST_MODIFICATION_DATE, System.currentTimeMillis() / 1000L);
			db.update(CATEGORY_SHOPPING_LIST_ITEM_TABLE, values,
					  KEY_LOCAL_CATEGORY_ID + "=?", new String[] { Long.toString(category.localCategoryId) });
			
			// numRows is at most 1, because the match is on the primary key. For example, deleting
			// the category at position 3 turns positions 4 and 5 into 3 and 4. Every row with a
			// higher position shifts, including deleted rows, and the shifted rows are not marked
			// dirty.
			final String positionSql = "UPDATE " + CATEGORY_TABLE + " SET " + KEY_POSITION + "=" + KEY_POSITION + "-" + numRows
									 + " WHERE " + KEY_POSITION + ">" + category.position;
			db.execSQL(positionSql);
		}
		
		return true;
	}
	
	public boolean deleteCategory(Category category) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return deleteCategory(db, category);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * The ids are joined into the IN list as decimal text, for example "4,7,9". Only rows among
	 * them that are also flagged deleted are hard-deleted; link rows stay as they are.
	 */
	private void purgeDeletedCategories(SQLiteDatabase db, long... localCategoryIds) {
		StringBuilder localCatIdSb = new StringBuilder(localCategoryIds.length * 8);
		String sep = "";
		for(long localCategoryId : localCategoryIds) {
			localCatIdSb.append(sep)
						.append(localCategoryId);
			sep = ",";
		}
		String sql = KEY_DELETED + " AND " + KEY_LOCAL_CATEGORY_ID + " IN (" + localCatIdSb.toString() + ")";
		
		db.delete(CATEGORY_TABLE, sql, null);
	}
	
	public void purgeDeletedCategories(long... localCategoryIds) {
		// Null or empty input returns before any handle is opened.
		if(localCategoryIds == null || localCategoryIds.length == 0)
			return;
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			purgeDeletedCategories(db, localCategoryIds);
		}
		finally {
			tryClose(db);
		}
	}
	
	/** Get remote category ID for the given local category ID.
	 * 
	 *  @param db SQLiteDatabase
	 *  @param localCategoryId Local category ID
	 *  
	 *  @return Remote category ID or 0 if no remote category ID could be found. */
	protected long getRemoteCategoryIdForLocalCategoryId(SQLiteDatabase db, long localCategoryId) {
		// 0 is returned both when no row exists and when the category has no remote id yet, since
		// the column defaults to 0.
		Cursor c = db.query(CATEGORY_TABLE, new String[] { KEY_CATEGORY_ID },
						    KEY_LOCAL_CATEGORY_ID + "=?", new String[] { Long.toString(localCategoryId) },
						    null, null, null);
		long remoteCategoryId = 0;
		if(c.moveToFirst())
			remoteCategoryId = c.getLong(0);
		c.close();
		
		return remoteCategoryId;
	}
	
	/** Get remote category ID for the given local category ID.
	 * 
	 *  @param localCategoryId Local category ID
	 *  
	 *  @return Remote category ID or 0 if no remote category ID could be found. */
	public long getRemoteCategoryIdForLocalCategoryId(long localCategoryId) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getRemoteCategoryIdForLocalCategoryId(db, localCategoryId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/** Get local category ID for the given remote category ID.
	 * 
	 *  @param db SQLiteDatabase
	 *  @param remoteCategoryId Remote category ID
	 *  
	 *  @return Local category ID or 0 if no local category ID could be found. */
	protected long getLocalCategoryIdForRemoteCategoryId(SQLiteDatabase db, long remoteCategoryId) {
		// A remoteCategoryId of 0 matches categories that still hold the default 0, returning the
		// first such row's local id.
		Cursor c = db.query(CATEGORY_TABLE, new String[] { KEY_LOCAL_CATEGORY_ID },
						    KEY_CATEGORY_ID + "=?", new String[] { Long.toString(remoteCategoryId) },
						    null, null, null);
		long localCategoryId = 0;
		if(c.moveToFirst())
			localCategoryId = c.getLong(0);
		c.close();
		
		return localCategoryId;
	}
	
	/** Get local category ID for the given remote category ID.
	 * 
	 *  @param remoteCategoryId Remote category ID
	 *  
	 *  @return Local category ID or 0 if no local category ID could be found. */
	public long getLocalCategoryIdForRemoteCategoryId(long remoteCategoryId) {
		SQLiteDatabase db = getReadableDatabase();
		
		try {
			return getLocalCategoryIdForRemoteCategoryId(db, remoteCategoryId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Returns non-deleted categories joined to the item through a non-deleted link, in position
	 * order.
	 */
	private List<Category> getCategoriesForLocalShoppingListItemId(SQLiteDatabase db, long localShoppingListItemId) {
		return getCategoriesWithWhere(db, 
									  "NOT " + KEY_DELETED + " AND "
									  + KEY_LOCAL_CATEGORY_ID + " IN (SELECT "
									  + KEY_LOCAL_CATEGORY_ID + " FROM " + CATEGORY_SHOPPING_LIST_ITEM_TABLE 
									  + " WHERE " + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "=?"
									  + " AND NOT " + KEY_DELETED + ")",
									  new String[] { Long.toString(localShoppingListItemId) });
	}
	
	public List<Category> getCategoriesOfShoppingListItem(ShoppingListItem item) {
		// A null item gives null, not an empty list.
		if(item == null)
			return null;
		
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getCategoriesForLocalShoppingListItemId(db, item.localShoppingListItemId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Returns the items of one list that have a live link to the category. The items' own deleted
	 * flag is not filtered. The whereArgs follow the order of the placeholders: list id first,
	 * then the category id inside the subquery.
	 */
	private List<ShoppingListItem> getItemsInCategory(SQLiteDatabase db, long localCategoryId, 
													  long localShoppingListId) {
		String where = KEY_LOCAL_SHOPPING_LIST_ID + "=? AND " + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + " IN "
					   + "(SELECT " + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + " FROM " + CATEGORY_SHOPPING_LIST_ITEM_TABLE
					   + " WHERE " + KEY_LOCAL_CATEGORY_ID + "=? AND NOT " + KEY_DELETED + ")";
		String[] whereArgs = new String[] { Long.toString(localShoppingListId),
											Long.toString(localCategoryId) };
		
		return getShoppingListItems(db, where, whereArgs);
	}
	
	public List<ShoppingListItem> getItemsInCategory(long localCategoryId, long localShoppingListId) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getItemsInCategory(db, localCategoryId, localShoppingListId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Returns true when a non-deleted link for the pair exists. A soft-deleted link counts as
	 * absent.
	 */
	public boolean isContainedInCategory(SQLiteDatabase db, long localShoppingListItemId, long localCategoryId) {
		Cursor c = db.query(CATEGORY_SHOPPING_LIST_ITEM_TABLE, new String[] { KEY_LOCAL_SHOPPING_LIST_ITEM_ID },
					   		KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "=? AND " + KEY_LOCAL_CATEGORY_ID + "=?" 
					   		+ " AND NOT " + KEY_DELETED,
					   		new String[] { Long.toString(localShoppingListItemId),
					   					   Long.toString(localCategoryId) },
					   		null, null, null);
		boolean result = c.moveToFirst();
		c.close();
		
		return result;
	}
	
	public boolean isContainedInCategory(long localShoppingListItemId, long localCategoryId) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return isContainedInCategory(db, localShoppingListItemId, localCategoryId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * A null item returns false. A null category returns true without any query, so it is treated
	 * as containing every item.
	 */
	public boolean isContainedInCategory(ShoppingListItem item, Category category) {
		if(item == null)
			return false;
		else if(category == null)
			return true;
		
		SQLiteDatabase db = getReadableDatabase();
		try {
			return isContainedInCategory(db, item.localShoppingListItemId, category.localCategoryId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Returns false without writing when either id is 0. Otherwise replace on the composite key
	 * creates the link or overwrites it, reviving a soft-deleted link and updating its timestamp.
	 * With markAsDirty false, is_dirty falls back to its default 0. The true result only reports
	 * that both ids were non-zero.
	 */
	private boolean addItemToCategory(SQLiteDatabase db, long localShoppingListItemId, 
							   		  long localCategoryId, boolean markAsDirty) {
		if(localShoppingListItemId == 0 || localCategoryId == 0)
			return false;
		
		ContentValues values = new ContentValues();
		values.put(KEY_LOCAL_SHOPPING_LIST_ITEM_ID, localShoppingListItemId);
		values.put(KEY_LOCAL_CATEGORY_ID, localCategoryId);
		values.put(KEY_LAST_MODIFICATION_DATE, System.currentTimeMillis() / 1000L);
		values.put(KEY_DELETED, false);
		if(markAsDirty)
			values.put(KEY_IS_DIRTY, true);
		
		db.replace(CATEGORY_SHOPPING_LIST_ITEM_TABLE, null, values);
		return true;
	}
	
	public boolean addItemToCategory(long localShoppingListItemId, long localCategoryId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return addItemToCategory(db, localShoppingListItemId, localCategoryId, true);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * A soft delete: the link is flagged deleted and dirty and its timestamp refreshed. The method
	 * returns true whether or not such a link existed.
	 */
	private boolean removeItemFromCategory(SQLiteDatabase db, long localShoppingListItemId, 
								   		   long localCategoryId) {
		ContentValues values = new ContentValues(2);
		values.put(KEY_DELETED, true);
		values.put(KEY_IS_DIRTY, true);
		values.put(KEY_LAST_MODIFICATION_DATE, System.currentTimeMillis() / 1000L);
		db.update(CATEGORY_SHOPPING_LIST_ITEM_TABLE, values, 
				  KEY_LOCAL_CATEGORY_ID + "=? AND " + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "=?",
				  new String[] { Long.toString(localCategoryId),
		  				   		 Long.toString(localShoppingListItemId) });
		
		return true;
	}
	
	public boolean removeItemFromCategory(long localShoppingListItemId, long localCategoryId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return removeItemFromCategory(db, localShoppingListItemId, localCategoryId);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Soft-deletes and dirties every link of the item. The update count is 0 or more, so the
	 * method returns true whenever the update completes.
	 */
	private boolean removeItemFromAllCategories(SQLiteDatabase db, long localShoppingListItemId) {
		ContentValues values = new ContentValues();
		values.put(KEY_DELETED, true);
		values.put(KEY_IS_DIRTY, true);
		values.put(KEY_LAST_MODIFICATION_DATE, System.currentTimeMillis() / 1000L);
		return db.update(CATEGORY_SHOPPING_LIST_ITEM_TABLE, values, KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "=?", 
						 new String[] { Long.toString(localShoppingListItemId) }) >= 0;
	}
	
	/**
	 * Makes the item's live links match itemCategories. Every wanted category is added again,
	 * which also refreshes links that already exist; existing live links that are not wanted are
	 * soft-deleted. For example, existing {2, 5} with wanted [5, 8] adds 5 and 8 and removes 2.
	 * The transaction is rolled back if any add fails, such as one with a zero id.
	 */
	private boolean storeItemCategories(SQLiteDatabase db, ShoppingListItem item,
							    		List<Category> itemCategories, boolean markAsDirty) {
		if(item == null || itemCategories == null)
			return false;
		
		db.beginTransaction();
		try {
			// get list of existing categories
			List<Category> existingCategories = getCategoriesForLocalShoppingListItemId(db, item.localShoppingListItemId);
			
			// create map of existing categories, using their local category IDs as keys
			SparseLongArray<Category> existingCategoriesById = new SparseLongArray<Category>(existingCategories.size());
			for(Category existingCategory : existingCategories)
				existingCategoriesById.put(existingCategory.localCategoryId, existingCategory);
			
			boolean result = true;
			for(Category itemCategory : itemCategories) {
				// add item to category
				result &= addItemToCategory(db, item.localShoppingListItemId, itemCategory.localCategoryId, markAsDirty);
				
				// remove this category from the map of existing categories, because this category
				// shall not be removed from this item
				existingCategoriesById.remove(itemCategory.localCategoryId);
			}
			
			// remove any remaining categories from this item
			for(int i = 0; i < existingCategoriesById.size(); ++i)
				result &= removeItemFromCategory(db, item.localShoppingListItemId, existingCategoriesById.keyAt(i));
			
			if(result)
				db.setTransactionSuccessful();
			
			return result;
		}
		finally {
			db.endTransaction();
		}
	}
	
	public boolean storeItemCategories(ShoppingListItem item, List<Category> itemCategories) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return storeItemCategories(db, item, itemCategories, true);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Replaces the entire link table, for every item and category, with the given pairs. Existing
	 * rows, soft-deleted ones included, are hard-deleted first. The delete and all inserts are
	 * rolled back together if any pair has a zero id.
	 */
	private boolean storeItemCategories(SQLiteDatabase db, List<CategoryShoppingListItem> itemCategories, boolean markAsDirty) {
		if(itemCategories == null)
			return false;
		
		db.beginTransaction();
		try {
			// Delete all existing entries
			boolean result = true;
			db.delete(CATEGORY_SHOPPING_LIST_ITEM_TABLE, null, null);
			
			for(CategoryShoppingListItem item : itemCategories) {
				result &= addItemToCategory(db, item.localShoppingListItemId, item.localCategoryId, markAsDirty);
			}
			
			if(result)
				db.setTransactionSuccessful();
			
			return result;
		}
		finally {
			db.endTransaction();
		}
	}
	
	protected boolean storeItemCategories(List<CategoryShoppingListItem> itemCategories, boolean markAsDirty) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return storeItemCategories(db, itemCategories, markAsDirty);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Clears is_dirty on each listed (item, category) pair in one transaction. Pairs with no row
	 * change nothing. Any non-null list returns true.
	 */
	private boolean resetCategoryItemsDirtyFlag(SQLiteDatabase db, List<CategoryShoppingListItem> categoryItems) {
		if(categoryItems == null)
			return false;
		
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(1);
			values.put(KEY_IS_DIRTY, false);
			
			for(CategoryShoppingListItem categoryItem : categoryItems) {
				db.update(CATEGORY_SHOPPING_LIST_ITEM_TABLE, values,
						  KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "=? AND " + KEY_LOCAL_CATEGORY_ID + "=?", 
						  new String[] { Long.toString(categoryItem.localShoppingListItemId),
						  				 Long.toString(categoryItem.localCategoryId) });
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		return true;
	}
	
	public boolean resetCategoryItemsDirtyFlag(List<CategoryShoppingListItem> categoryItems) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return resetCategoryItemsDirtyFlag(db, categoryItems);
		}
		finally {
			tryClose(db);
		}
	}
	
	private List<CategoryShoppingListItem> getCategoryShoppingListItemsWithWhere(SQLiteDatabase db, 
																				String where, String[] whereArgs) {
		// Inner joins leave out links whose category or item row no longer exists. The selected
		// columns keep their bare names in the cursor, so the lookups below use the unprefixed
		// keys. Callers' where clauses must prefix is_dirty and deleted, because those columns
		// exist in several joined tables.
		final Cursor c = db.query(CATEGORY_SHOPPING_LIST_ITEM_TABLE + " csli"
								  + " JOIN " + CATEGORY_TABLE + " c ON (csli." + KEY_LOCAL_CATEGORY_ID + " = c." + KEY_LOCAL_CATEGORY_ID + ")"
								  + " JOIN " + SHOPPING_LIST_ITEM_TABLE + " sli ON (csli." + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + " = sli." + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + ")",
								  new String[] { "csli." + KEY_LOCAL_SHOPPING_LIST_ITEM_ID,
						  				 		 "sli." + KEY_SHOPPING_LIST_ITEM_ID,
						  				 		 "csli." + KEY_LOCAL_CATEGORY_ID,
						  				 		 "c." + KEY_CATEGORY_ID,
						  				 		 "csli." + KEY_DELETED },
						  				 		  where, whereArgs, null, null, null);
		final int idxLocalShoppingListItemId = c.getColumnIndexOrThrow(KEY_LOCAL_SHOPPING_LIST_ITEM_ID);
		final int idxRemoteShoppingListItemId = c.getColumnIndexOrThrow(KEY_SHOPPING_LIST_ITEM_ID);
		final int idxLocalCategoryId = c.getColumnIndexOrThrow(KEY_LOCAL_CATEGORY_ID);
		final int idxRemoteCategoryId = c.getColumnIndexOrThrow(KEY_CATEGORY_ID);
		final int idxDeleted = c.getColumnIndexOrThrow(KEY_DELETED);
		
		final List<CategoryShoppingListItem> items = new ArrayList<CategoryShoppingListItem>();
		// Each row carries both local and remote ids, so a link can be matched both locally and by
		// remote id.
		while(c.moveToNext()) {
			items.add(new CategoryShoppingListItem(c.getLong(idxLocalShoppingListItemId),
												   c.getLong(idxRemoteShoppingListItemId),
												   c.getLong(idxLocalCategoryId),
												   c.getLong(idxRemoteCategoryId),
												   c.getInt(idxDeleted) != 0));
		}
		c.close();

		return items;
	}
	
	private List<CategoryShoppingListItem> getDirtyCategoryShoppingListItems(SQLiteDatabase db) {
		// Returns dirty links including soft-deleted ones, since deleted is not filtered.
		return getCategoryShoppingListItemsWithWhere(db, "csli." + KEY_IS_DIRTY, null);
	}
	
	public List<CategoryShoppingListItem> getDirtyCategoryShoppingListItems() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getDirtyCategoryShoppingListItems(db);
		}
		finally {
			tryClose(db);
		}
	}
	
	/**
	 * Hard-deletes only the entries flagged deleted in the passed list, and only while the stored
	 * row is still flagged deleted. A link revived by addItemToCategory after it was read is kept.
	 * This runs without a transaction.
	 */
	private void purgeDeletedCategoryShoppingListItems(SQLiteDatabase db, List<CategoryShoppingListItem> items) {
		if(Utils.isNullOrEmpty(items))
			return;
		
		for(CategoryShoppingListItem item : items) {
			if(item.deleted) {
				db.delete(CATEGORY_SHOPPING_LIST_ITEM_TABLE, 
						  KEY_DELETED + " AND " + KEY_LOCAL_SHOPPING_LIST_ITEM_ID + "=?" 
						  + " AND " + KEY_LOCAL_CATEGORY_ID + "=?",
						  new String[] { Long.toString(item.localShoppingListItemId),
						  				 Long.toString(item.localCategoryId) });
			}
		}
	}
	
	public void purgeDeletedCategoryShoppingListItems(List<CategoryShoppingListItem> items) {
		// Null or empty input returns before any handle is opened.
		if(Utils.isNullOrEmpty(items))
			return;
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			purgeDeletedCategoryShoppingListItems(db, items);
		}
		finally {
			tryClose(db);
		}
		
	}
}

package com.fenvator.app.sharyshop.data.bonuscards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvator.app.util.database.ReferenceCountedDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database for storing bonus cards.
 */
class BonusCardDatabase extends SQLiteOpenHelper implements ReferenceCountedDatabase {

    public static final String DATABASE_NAME = "bonus_cards.db";
    /**
     * Raising this version makes onUpgrade drop the table, which discards every stored card,
     * including dirty ones that were never uploaded.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Single shared helper. The reference count in refCount only covers callers that go through
     * this one instance.
     */
    private static BonusCardDatabase theInstance;

    public static final String BONUS_CARD_TABLE = "bonus_card";

    /**
     * INTEGER PRIMARY KEY aliases the SQLite rowid, so SQLite assigns a value when the column is
     * left out of an insert. storeBonusCard relies on this for new cards.
     */
    public static final String KEY_LOCAL_BONUS_CARD_ID = "local_bonus_card_id";
    public static final String KEY_PROFILE_ID = "profile_id";
    public static final String KEY_BONUS_CARD_ID = "bonus_card_id";
    public static final String KEY_BONUS_CARD_PROFILE_ID = "bonus_card_profile_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_REMARK = "remark";
    public static final String KEY_BARCODE_TYPE = "barcode_type";
    public static final String KEY_BARCODE = "barcode";
    public static final String KEY_POSITION = "position";
    /**
     * Stored in whole seconds since the epoch, the same unit as the strftime('%s','now') default.
     * Loading multiplies by 1000 and storing divides by 1000, so milliseconds are lost: 1,500 ms
     * is stored as 1 and read back as 1,000 ms.
     */
    public static final String KEY_LAST_MODIFICATION_DATE = "mod_date";
    /**
     * Comma-separated decimal IDs, e.g. "12,7" for [12, 7]. A NULL column and a null list map to
     * each other, as do "" and an empty list.
     */
    public static final String KEY_SHARED_PROFILE_IDS = "shared_profile_ids";
    /**
     * Soft-delete flag. The row stays until synchronization removes it with a hard delete.
     */
    public static final String KEY_DELETED = "deleted";
    /**
     * Set while a local change has not been uploaded yet. Written from a boolean, so it is read
     * back as 0 or 1.
     */
    public static final String KEY_DIRTY = "dirty";

    private static final String CREATE_BONUS_CARD_TABLE =
            "CREATE TABLE " + BONUS_CARD_TABLE + " ("
                    + KEY_LOCAL_BONUS_CARD_ID + " INTEGER NOT NULL PRIMARY KEY, "
                    + KEY_PROFILE_ID + " INTEGER NOT NULL, "
                    + KEY_BONUS_CARD_ID + " INTEGER, "
                    + KEY_BONUS_CARD_PROFILE_ID + " INTEGER, "
                    + KEY_NAME + " TEXT NOT NULL DEFAULT '', "
                    + KEY_REMARK + " TEXT, "
                    + KEY_BARCODE_TYPE + " TEXT, "
                    + KEY_BARCODE + " TEXT, "
                    + KEY_POSITION + " INTEGER NOT NULL, "
                    + KEY_LAST_MODIFICATION_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
                    + KEY_SHARED_PROFILE_IDS + " TEXT, "
                    + KEY_DELETED + " INTEGER NOT NULL DEFAULT 0, "
                    + KEY_DIRTY + " INTEGER NOT NULL DEFAULT 0"
            + ")";

    /**
     * Supports the lookups by remote ID in getLocalBonusCardIdForRemoteBonusCardId and
     * loadBonusCardByRemoteBonusCardId.
     */
    private static final String CREATE_BONUS_CARD_ID_INDEX =
            "CREATE INDEX " + BONUS_CARD_TABLE + "_" + KEY_BONUS_CARD_ID + "_idx ON " + BONUS_CARD_TABLE + " (" + KEY_BONUS_CARD_ID + ")";
    /**
     * Supports loadDirtyBonusCards.
     */
    private static final String CREATE_BONUS_CARD_DIRTY_INDEX =
            "CREATE INDEX " + BONUS_CARD_TABLE + "_" + KEY_DIRTY + "_idx ON " + BONUS_CARD_TABLE + " (" + KEY_DIRTY + ")";

    /**
     * If greater than zero, this database is still in use by one or more clients that obtained the DB via getReadableDatabase()
     * or getWritableDatabase() and should not be closed!
     */
    private volatile int refCount;


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table must exist before the indexes on it can be created.
        db.execSQL(CREATE_BONUS_CARD_TABLE);
        db.execSQL(CREATE_BONUS_CARD_ID_INDEX);
        db.execSQL(CREATE_BONUS_CARD_DIRTY_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + BONUS_CARD_TABLE);
        onCreate(db);
    }

    /**
     * Private constructor. Only once instance may be created.
     * @param context   The application context. Must not be null!
     */
    private BonusCardDatabase(Context context) {
        // A null cursor factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static BonusCardDatabase getInstance(Context context) {
        if (theInstance == null) {
            // Keeps the application context, so the singleton does not hold on to an activity.
            theInstance = new BonusCardDatabase(context.getApplicationContext());
        }
        return theInstance;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Each call must be paired with exactly one tryClose(). Otherwise the helper is closed
        // while still in use, or never closed at all.
        refCount++;
        return super.getReadableDatabase();
    }
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        refCount++;
        return super.getWritableDatabase();
    }
    @Override
    public synchronized void tryClose(SQLiteDatabase db) {
        // Closes only when the last client has released the database, so a client still holding it
        // is not invalidated.
        refCount--;
        if (refCount == 0) {
            close();
        }
    }


    /**
     * Load all stored bonus cards. Soft-deleted bonus cards may be skipped according to the given parameter.
     * @param withDeleted  If true, soft deleted bonus cards will be included.
     * @return  The list of all bonus cards. May be empty but never null.
     */
    public List<BonusCard> loadAllBonusCards(boolean withDeleted) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // A null WHERE includes soft-deleted rows. Cards are ordered by position, then by name;
            // NOCASE folds only ASCII letters.
            return loadBonusCards(db, withDeleted ? null : "NOT " + KEY_DELETED, null, KEY_POSITION + ", " + KEY_NAME + " COLLATE NOCASE");
        } finally {
            tryClose(db);
        }
    }

    /**
     * Loads all dirty bonus cards, i.e. those for which a locally modification exists which was not uploaded to the server yet.
     * @return  The list of all dirty bonus cards. May be empty but never null.
     */
    public List<BonusCard> loadDirtyBonusCards() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // A bare column name as the WHERE clause matches every row whose dirty value is nonzero.
            return loadBonusCards(db, KEY_DIRTY, null, KEY_LOCAL_BONUS_CARD_ID);
        } finally {
            tryClose(db);
        }
    }

    /**
     * Loads the bonus card with the given local bonus card ID.
     * @param localBonusCardId  The local bonus card ID or zero if currently no valid local bonus card ID is available.
     * @return  The bonus card or null if no bonus card with the given local ID exists.
     */
    public BonusCard loadBonusCardByLocalBonusCardId(long localBonusCardId) {
        BonusCard result = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The local ID is the primary key, so at most one row can match. With no match the
            // method returns null.
            List<BonusCard> matchingBonusCards = loadBonusCards(db, KEY_LOCAL_BONUS_CARD_ID + "=?", new String[] { Long.toString(localBonusCardId) }, KEY_LOCAL_BONUS_CARD_ID);
            if (matchingBonusCards.size() > 0) {
                result = matchingBonusCards.get(0);
            }
            return result;
        } finally {
            tryClose(db);
        }
    }

    /**
     * Loads the bonus card with the given remote bonus card ID.
     * @param remoteBonusCardId  The remote bonus card ID or null if currently no valid remote bonus card ID is available.
     * @return  The bonus card or null if no bonus card with the given remote ID exists.
     */
    public BonusCard loadBonusCardByRemoteBonusCardId(Long remoteBonusCardId) {
        BonusCard result = null;
        // A null ID skips the query entirely. Remote IDs are not unique in the schema, so when
        // several rows match, the one with the lowest local ID wins.
        if (remoteBonusCardId != null) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                List<BonusCard> matchingBonusCards = loadBonusCards(db, KEY_BONUS_CARD_ID + "=?", new String[]{remoteBonusCardId.toString()}, KEY_LOCAL_BONUS_CARD_ID);
                if (matchingBonusCards.size() > 0) {
                    result = matchingBonusCards.get(0);
                }
            } finally {
                tryClose(db);
            }
        }
        return result;
    }

    /**
     * Loads all bonus cards matching the given conditions.
     * @param db                The database to query from.
     * @param whereClause       Optional WHERE clause as required by {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}.
     * @param whereArgs         Optional WHERE clause argument values as required by {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}.
     * @param orderBy           Optional ORDER BY clause as required by {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}.
     * @return  The list of bonus cards matching the given conditions. May be empty but never null.
     */
    private List<BonusCard> loadBonusCards(SQLiteDatabase db, String whereClause, String[] whereArgs, String orderBy) {
        List<BonusCard> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Null columns selects every column. Indexes are then looked up by name, so the column
            // order in the table does not matter.
            cursor = db.query(BONUS_CARD_TABLE, null, whereClause, whereArgs, null, null, orderBy);
            int idxLocalBonusCardId = cursor.getColumnIndex(KEY_LOCAL_BONUS_CARD_ID);
            int idxProfileId = cursor.getColumnIndex(KEY_PROFILE_ID);
            int idxBonusCardId = cursor.getColumnIndex(KEY_BONUS_CARD_ID);
            int idxBonusCardProfileId = cursor.getColumnIndex(KEY_BONUS_CARD_PROFILE_ID);
            int idxName = cursor.getColumnIndex(KEY_NAME);
            int idxRemark = cursor.getColumnIndex(KEY_REMARK);
            int idxBarcodeType = cursor.getColumnIndex(KEY_BARCODE_TYPE);
            int idxBarcode = cursor.getColumnIndex(KEY_BARCODE);
            int idxPosition = cursor.getColumnIndex(KEY_POSITION);
            int idxLastModificationDate = cursor.getColumnIndex(KEY_LAST_MODIFICATION_DATE);
            int idxSharedProfileIds = cursor.getColumnIndex(KEY_SHARED_PROFILE_IDS);
            int idxDeleted = cursor.getColumnIndex(KEY_DELETED);
            int idxDirty = cursor.getColumnIndex(KEY_DIRTY);
            while (cursor.moveToNext()) {
                ArrayList<Long> sharedProfileIds;
                String sharedProfileIdsStr = cursor.getString(idxSharedProfileIds);
                if (sharedProfileIdsStr == null) {
                    sharedProfileIds = null;
                } else {
                    // An empty list is stored as "", which split() would turn into one empty entry.
                    String[] sharedProfileIdsStrArr = sharedProfileIdsStr.isEmpty() ? new String[0] : sharedProfileIdsStr.split(",");
                    sharedProfileIds = new ArrayList<>(sharedProfileIdsStrArr.length);
                    for (String sharedProfileIdStr : sharedProfileIdsStrArr) {
                        // Radix 10. A malformed entry throws NumberFormatException out of the
                        // whole load.
                        sharedProfileIds.add(Long.valueOf(sharedProfileIdStr, 10));
                    }
                }
                BonusCard item = new BonusCard(cursor.getLong(idxLocalBonusCardId),
                        cursor.getLong(idxProfileId),
                        cursor.isNull(idxBonusCardId) ? null : cursor.getLong(idxBonusCardId),
                        cursor.isNull(idxBonusCardProfileId) ? null : Long.valueOf(cursor.getLong(idxBonusCardProfileId)),
                        cursor.getString(idxName),
                        cursor.getString(idxRemark),
                        cursor.getString(idxBarcodeType),
                        cursor.getString(idxBarcode),
                        cursor.getInt(idxPosition),
                        cursor.isNull(idxLastModificationDate) ? null : new Date(cursor.getLong(idxLastModificationDate) * 1000),
                        sharedProfileIds,
                        cursor.getInt(idxDeleted) != 0,
                        cursor.getInt(idxDirty) != 0
                );
                result.add(item);
            }

            return result;
        } finally {
            // The cursor is closed even if building a card throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the given bonus card into the database. If there is already a bonus card having the same persistent key attributes, the
     * bonus card will be updated.
     * @param bonusCard     The bonus card to be stored.
     * @return  True if the bonus card could be stored successfully.
     */
    public boolean storeBonusCard(BonusCard bonusCard) {
        if (bonusCard == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        // A local ID of zero or below means "unknown". Looking it up by remote ID lets a card
        // coming from the server replace its existing row instead of duplicating it. If no row is
        // found, -1 is set and the store inserts a new row.
        if (bonusCard.localBonusCardId <= 0) {
            bonusCard.localBonusCardId = getLocalBonusCardIdForRemoteBonusCardId(db, bonusCard.bonusCardId);
        }
        boolean result = storeBonusCard(db, bonusCard);

        tryClose(db);
        return result;
    }

    /**
     * Stores the given bonus cards into the database. Note that all stored bonus cards will be deleted before
     * storing the given new bonus cards. Everything happens in a single transaction which is only committed if
     * all bonus cards could be stored.
     * @param bonusCards     The new set of bonus cards to be stored.
     * @return  True if all bonus cards could be stored successfully.
     */
    public boolean storeAllBonusCards(List<BonusCard> bonusCards) {
        if (bonusCards == null) {
            return false;
        }
        // An empty list returns true and leaves the stored cards untouched.
        if (bonusCards.size() == 0) {
            return true;
        }
        SQLiteDatabase db = getWritableDatabase();
        boolean result = true;
        db.beginTransaction();
        try {
            // Remove all currently stored bonus cards
            db.delete(BONUS_CARD_TABLE, null, null);

            for (BonusCard bonusCard : bonusCards) {
                if (bonusCard == null) {
                    continue;
                }
                if (bonusCard.localBonusCardId <= 0) {
                    // After the delete, this lookup only finds rows inserted earlier in this loop.
                    // A remote ID that repeats in the list therefore reuses that row, and the
                    // later card replaces the earlier one.
                    bonusCard.localBonusCardId = getLocalBonusCardIdForRemoteBonusCardId(db, bonusCard.bonusCardId);
                }
                if (!storeBonusCard(db, bonusCard)) {
                    result = false;
                    // Leaving without setTransactionSuccessful() makes endTransaction() roll back
                    // the delete and all inserts. Local IDs already written into the card objects
                    // stay set.
                    break;
                }
            }
            if (result) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        tryClose(db);

        return result;
    }

    /**
     * Stores the given bonus card into the database. If there is already a bonus card having the same persistent key attributes, the
     * bonus card will be overwritten.
     * @param db            The database to store the bonus card in.
     * @param bonusCard     The bonus card to store.
     * @return  True if the bonus card could be stored successfully.
     */
    private boolean storeBonusCard(SQLiteDatabase db, BonusCard bonusCard) {
        if (bonusCard == null) {
            return false;
        }
        String sharedProfileIds;
        if (bonusCard.sharedProfileIds != null) {
            // Joins the IDs with commas, e.g. [12, 7] becomes "12,7", in the format the loader
            // splits.
            StringBuilder sb = new StringBuilder();
            for (Long sharedProfileId : bonusCard.sharedProfileIds) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(sharedProfileId);
            }
            sharedProfileIds = sb.toString();
        } else {
            sharedProfileIds = null;
        }
        ContentValues values = new ContentValues();
        // Leaving the key out lets SQLite assign a new one. With the key present, replace deletes
        // the conflicting row and inserts this one in its place.
        if (bonusCard.localBonusCardId > 0) {
            values.put(KEY_LOCAL_BONUS_CARD_ID, bonusCard.localBonusCardId);
        }
        values.put(KEY_PROFILE_ID, bonusCard.profileId);
        values.put(KEY_BONUS_CARD_ID, bonusCard.bonusCardId);
        values.put(KEY_BONUS_CARD_PROFILE_ID, bonusCard.bonusCardProfileId);
        values.put(KEY_NAME, bonusCard.name);
        values.put(KEY_REMARK, bonusCard.remark);
        values.put(KEY_BARCODE_TYPE, bonusCard.barcodeType);
        values.put(KEY_BARCODE, bonusCard.barcode);
        values.put(KEY_POSITION, bonusCard.position);
        // Milliseconds are converted to seconds. A null date is passed as NULL; under REPLACE
        // conflict handling, SQLite substitutes the column default (the current time) for a NULL
        // in a NOT NULL column.
        values.put(KEY_LAST_MODIFICATION_DATE, bonusCard.lastModificationDate == null ? null : Long.valueOf(bonusCard.lastModificationDate.getTime() / 1000));
        values.put(KEY_SHARED_PROFILE_IDS, sharedProfileIds);
        values.put(KEY_DELETED, bonusCard.deleted);
        values.put(KEY_DIRTY, bonusCard.dirty);
        // replace() returns the new row ID, or -1 on error. Writing the ID back means later stores
        // of the same object hit the same row.
        long localBonusCardId = db.replace(BONUS_CARD_TABLE, null, values);
        if (localBonusCardId == -1) {
            return false;
        } else {
            bonusCard.localBonusCardId = localBonusCardId;
            return true;
        }
    }

    /**
     * Returns the local bonus card ID for the bonus card with the given remote bonus card ID.
     * @param db            The database to search in.
     * @param remoteBonusCardId  The remote ID of the bonus card. If null, -1 is returned.
     * @return  Returns the local bonus card ID of the bonus card with the given remote bonus cardId. If no such bonus card could be found,
     * -1 is returned. If multiple bonus cards could be found, the one with the lowest local bonus cardId is returned.
     */
    private long getLocalBonusCardIdForRemoteBonusCardId(SQLiteDatabase db, Long remoteBonusCardId) {
        if (remoteBonusCardId == null) {
            return -1;
        }

        Cursor cursor = null;
        try {
            // Ordered by local ID, so the first row is the lowest one when a remote ID is
            // duplicated.
            cursor = db.query(BONUS_CARD_TABLE, new String[]{ KEY_LOCAL_BONUS_CARD_ID }, KEY_BONUS_CARD_ID + "=?", new String[]{ Long.toString(remoteBonusCardId) }, null, null, KEY_LOCAL_BONUS_CARD_ID);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Resets the dirty status for the given bonus cards in the database.
     * @param db                The database to update the dirty status in.
     * @param updatedBonusCards A list with the bonus cards to update the dirty status for.
     * @return  False if the list is null or the update failed, true otherwise. If exactly the expected number of rows was
     * updated, the dirty flag of the given bonus cards is reset as well.
     */
    private boolean resetDirtyStatus(SQLiteDatabase db, List<BonusCard> updatedBonusCards) {
        if (updatedBonusCards == null) {
            return false;
        }
        if (updatedBonusCards.size() == 0) {
            return true;
        }

        List<BonusCard> bonusCardsToUpdate = new ArrayList<>(updatedBonusCards.size());
        StringBuilder sb = new StringBuilder();
        for (BonusCard bonusCard : updatedBonusCards) {
            if (bonusCard == null) {
                continue;
            }
            if (bonusCard.localBonusCardId <= 0) {
                bonusCard.localBonusCardId = getLocalBonusCardIdForRemoteBonusCardId(db, bonusCard.bonusCardId);
            }
            // Cards whose local ID cannot be resolved are skipped and do not count toward the
            // expected number of rows.
            if (bonusCard.localBonusCardId > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(bonusCard.localBonusCardId);
                bonusCardsToUpdate.add(bonusCard);
            }
        }
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_DIRTY, false);

        // The IN list is built only from long values produced above, so it is concatenated without
        // bind arguments.
        int numUpdatedRows = db.update(BONUS_CARD_TABLE, newValues, KEY_LOCAL_BONUS_CARD_ID + " IN (" + sb.toString() + ")", null);
        // The in-memory flags are cleared only when every listed row matched. On a partial match
        // the rows are updated, but the objects stay dirty.
        if (numUpdatedRows == bonusCardsToUpdate.size()) {
            for (BonusCard bonusCard : bonusCardsToUpdate) {
                bonusCard.dirty = false;
            }
        }

        // Returns true even when no row matched.
        return numUpdatedRows >= 0;
    }

    /**
     * Resets the dirty status for the given bonus cards in the database.
     * @param updatedBonusCards A list with the bonus cards to update the dirty status for.
     * @return  False if the list is null or the update failed, true otherwise. If exactly the expected number of rows was
     * updated, the dirty flag of the given bonus cards is reset as well.
     */
    public boolean resetDirtyStatus(List<BonusCard> updatedBonusCards) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = resetDirtyStatus(db, updatedBonusCards);
        tryClose(db);
        return result;
    }

    /**
     * Delete the given bonus card and all its associated data.
     * @param bonusCard         The bonus card to be deleted.
     */
    public boolean deleteBonusCard(BonusCard bonusCard) {
        if (bonusCard == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        if (bonusCard.localBonusCardId <= 0) {
            // Same resolution as in storeBonusCard. An unresolved ID stays at -1, and the delete
            // then returns false.
            bonusCard.localBonusCardId = getLocalBonusCardIdForRemoteBonusCardId(db, bonusCard.bonusCardId);
        }
        boolean result = deleteBonusCard(db, bonusCard.localBonusCardId);
        tryClose(db);
        return result;
    }

    /**
     * Delete the bonus card with the given local bonus card ID and all its associated data.
     * @param db                        The database to delete the bonus card from.
     * @param localBonusCardId     The bonus card to be deleted.
     */
    private boolean deleteBonusCard(SQLiteDatabase db, long localBonusCardId) {
        // Hard delete of the row. Soft deletion is done only through the deleted column.
        if (localBonusCardId <= 0) {
            return false;
        }
        boolean result = false;
        int rowsDeleted = db.delete(BONUS_CARD_TABLE, KEY_LOCAL_BONUS_CARD_ID + "=?", new String[] { Long.toString(localBonusCardId) });
        if (rowsDeleted > 0) {
            result = true;
        }

        return result;
    }
}

/*
 * Declares one operation, tryClose, that an implementation performs on a given SQLiteDatabase.
 */
package com.fenvator.app.util.database;

import android.database.sqlite.SQLiteDatabase;

public interface ReferenceCountedDatabase {

	void tryClose(SQLiteDatabase db);

}

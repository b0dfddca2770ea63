/*
 * Stores tracking events in a local SQLite table and uploads them in batches. trackEvent inserts a
 * row stamped with the installation id and app version, then restarts a delayed submit thread, so
 * an upload happens only after a quiet period. maybeSubmitEvents allows one upload at a time,
 * guarded by submissionUnderway, and runs it on a new thread. maybeSubmitEventsInForeground reads
 * every row in id order, splits rows in the "Login" category from the rest, posts each group as a
 * JSON array to its own endpoint, and deletes the sent rows only after a successful reply. Login
 * rows need no profile; the other rows need a profile and its access token.
 */
package com.fenvator.app.sharyshop.utils.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.net.TrafficStatsCompat;
import android.util.Log;

import com.fenvator.app.sharyshop.data.usage.TransportUsageItem;
import com.fenvator.app.sharyshop.data.users.AccessToken;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.WebServiceConstants;
import com.fenvator.app.sharyshop.utils.DateUtils;
import com.fenvator.app.sharyshop.utils.InternetAccessChecker;
import com.fenvator.app.util.network.NetworkAccess;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class FenvatorTracker {
	private static final String TAG = FenvatorTracker.class.getSimpleName();

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "fenvator_tracker.db";

	static final String EVENT_TABLE = "events";

	static final String KEY_ID = "_id";
	static final String KEY_DATE = "date";
	static final String KEY_LOCATION = "location";
	static final String KEY_INSTALLATION_ID = "installation_id";
	static final String KEY_VERSION = "version";
	static final String KEY_CATEGORY = "category";
	static final String KEY_ACTION = "action";
	static final String KEY_LABEL = "label";
	static final String KEY_VALUE = "value";
	static final String KEY_DATA = "data";

	private static FenvatorTracker theInstance;

	private final Context context;
	private final SQLiteOpenHelper dbHelper;
    /**
     * Read and written only under this object's monitor; it is true while an upload thread is
     * running.
     */
    private boolean submissionUnderway;
	/**
	 * The most recent delayed-submit thread, replaced on every insert.
	 */
	private TrackerSubmitThread submitThread;
	
	/**
	 * Used when maybeSubmitEvents receives null, and refreshed by updateProfile.
	 */
	private Profile profile;

	public static FenvatorTracker getInstance(Context context) {
		if (theInstance == null) {
			theInstance = new FenvatorTracker(context.getApplicationContext());
		}
		return theInstance;
	}
	
	/**
	 * Does nothing before getInstance has run; if loading fails, the old profile is kept.
	 */
	public static void updateProfile() {
		if (theInstance != null) {
			try {
				theInstance.profile = Profile.loadFromPreferences(theInstance.context);
			} catch (Exception e) {
				Log.e(TAG, "Failed to update the profile", e);
			}
		}
	}

	private FenvatorTracker(Context c) {
		this.context = c;
		profile = Profile.loadFromPreferences(c);
		this.dbHelper = new SQLiteOpenHelper(c, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// An upgrade drops the table, so any unsent events are lost.
				db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
				onCreate(db);
			}
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The date defaults to the insert time in Unix seconds, and every column is NOT
				// NULL.
				db.execSQL("CREATE TABLE " + EVENT_TABLE + " (" +
						KEY_ID + " INTEGER NOT NULL PRIMARY KEY, " +
						KEY_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
						KEY_LOCATION + " TEXT NOT NULL, " +
						KEY_INSTALLATION_ID + " TEXT NOT NULL, " +
						KEY_VERSION + " TEXT NOT NULL, " +
						KEY_CATEGORY + " TEXT NOT NULL, " +
						KEY_ACTION + " TEXT NOT NULL, " +
						KEY_LABEL + " TEXT NOT NULL, " +
						KEY_VALUE + " INTEGER NOT NULL, " +
						KEY_DATA + " TEXT NOT NULL " +
						")");
			}
		};
	}
	
	public Context getContext() {
		return context;
	}

	private String getInstallationId() {
		String installationId = null;
		try {
			installationId = InstallationId.id(context);
		} catch (Exception e) {
			Log.w(TAG, "Could not fetch installation ID, using unknown value", e);
		}
		if (installationId == null) {
			// The placeholder keeps the NOT NULL column filled.
			installationId = "???";
		}
		return installationId;
	}

	private String getVersionString() {
		String versionString;
		try {
			versionString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.w(TAG, "Could not fetch version, using unknown value", e);
			versionString = "???";
		}
		return versionString;
	}


	public void trackEvent(String category, String action, String label, long value, String data) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			// Location is always stored as an empty string.
			values.put(KEY_LOCATION, "");
			values.put(KEY_INSTALLATION_ID, getInstallationId());
			values.put(KEY_VERSION, getVersionString());
			values.put(KEY_CATEGORY, category);
			values.put(KEY_ACTION, action);
			values.put(KEY_LABEL, label);
			values.put(KEY_VALUE, value);
			values.put(KEY_DATA, data);

			// SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such
			// as a null category, so that event is simply not stored.
			db.insert(EVENT_TABLE, null, values);

		    // Each new event cancels the pending submit and starts a new one, so events that
		    // arrive closer together than SUBMIT_USAGE_DATA_DELAY_MILLIS keep pushing the upload
		    // back.
		    if (submitThread != null) {
		    	submitThread.cancel();
		    }
		    submitThread = new TrackerSubmitThread();
		    submitThread.start();
		} catch (Exception e) {
			Log.w(TAG, "Failed to track event", e);
		}
	}
	
	public void maybeSubmitEvents(final Profile profile) {
		// The check and the set happen in one synchronized block, so a call made during an upload
		// returns without starting a second thread.
		synchronized (this) {
			if (submissionUnderway) {
				return;
			}
			submissionUnderway = true;
		}
		
		new Thread() {
			@Override
			public void run() {
				// With no profile given, the stored profile is reloaded from preferences and then
				// used.
				if (profile == null) {
					updateProfile();
				}
				maybeSubmitEventsInForeground(profile != null ? profile : FenvatorTracker.this.profile);
				synchronized (FenvatorTracker.this) {
					submissionUnderway = false;
				}
			};
		}.start();
	}
	
	void maybeSubmitEventsInForeground(Profile profile) {
		// When offline, it returns and leaves the rows in place for a later attempt.
		if (!InternetAccessChecker.isInternetConnected(context)) {
			return;
		}

	    // The JSON arrays and the SQL IN lists are built in the same pass, so each delete removes
	    // exactly the rows that were sent.
	    StringBuilder sb = new StringBuilder();
	    StringBuilder idsSb = new StringBuilder();
	    StringBuilder loginSb = new StringBuilder();
	    StringBuilder loginIdsSb = new StringBuilder();
	    String sep = "", loginSep = "";
	    
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
	    // Ordered by id, which is insertion order; rows inserted after this query are in neither
	    // list and survive the delete.
	    Cursor c = db.query(EVENT_TABLE, null, null, null, null, null, KEY_ID);
	    
	    sb.append('[');
	    idsSb.append('(');
	    loginSb.append('[');
	    loginIdsSb.append('(');
	    
	    final int idxId = c.getColumnIndex(KEY_ID);
	    final int idxDate = c.getColumnIndex(KEY_DATE);
	    final int idxLocation = c.getColumnIndex(KEY_LOCATION);
	    final int idxInstallationId = c.getColumnIndex(KEY_INSTALLATION_ID);
	    final int idxVersion = c.getColumnIndex(KEY_VERSION);
	    final int idxCategory = c.getColumnIndex(KEY_CATEGORY);
	    final int idxAction = c.getColumnIndex(KEY_ACTION);
	    final int idxLabel = c.getColumnIndex(KEY_LABEL);
	    final int idxValue = c.getColumnIndex(KEY_VALUE);
	    final int idxData = c.getColumnIndex(KEY_DATA);
	    
	    // One item is reused for every row, which works because each row is serialized at once.
	    TransportUsageItem item = new TransportUsageItem();
	    
	    // The field naming policy turns installationId into installation_id in the uploaded JSON.
	    Gson gson = new GsonBuilder()
		.registerTypeAdapter(Date.class, DateUtils.GSON_DATE_ADAPTER_UNIXEPOCH)
		.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		.create();
	    
	    while (c.moveToNext()) {
	    	final long id = c.getLong(idxId);
	    	item.date = c.getLong(idxDate);
	    	item.location = c.getString(idxLocation);
	    	item.installationId = c.getString(idxInstallationId);
	    	item.version = c.getString(idxVersion);
	    	item.category = c.getString(idxCategory);
	    	item.action = c.getString(idxAction);
	    	item.label = c.getString(idxLabel);
	    	item.value = c.getLong(idxValue);
	    	item.data = c.getString(idxData);
	    	
	    	if ("Login".equals(item.category)) {
	    		loginIdsSb.append(loginSep).append(id);
	    		loginSb.append(loginSep).append(gson.toJson(item));
	    		loginSep = ",";
	    	} else {
	    		idsSb.append(sep).append(id);
	    		sb.append(sep).append(gson.toJson(item));
	    		sep = ",";
	    	}
	    }
	    
	    c.close();
	    
	    sb.append(']');
	    idsSb.append(')');
	    loginSb.append(']');
	    loginIdsSb.append(')');
	    
	    // A length greater than 2 means at least one element beyond the empty "[]".
	    if (loginSb.length() > 2) {
	    	NetworkAccess.Response response = null;
			try {
				TrafficStatsCompat.setThreadStatsTag(0xC051);
				URL url = new URL(WebServiceConstants.LOGIN_HANDLER_URL);
				response = NetworkAccess.post(context, url, String.format(Locale.US, "action=upload&items=%s",
						URLEncoder.encode(loginSb.toString(), "UTF8")));
				boolean success = (response.statusCode == HttpURLConnection.HTTP_OK);
				if (success) {
					InputStream is = response.getInputStream();
					// A login upload counts as successful only with HTTP 200 and a body that
					// parses as the integer 1.
					success &= gson.fromJson(new InputStreamReader(is), int.class) == 1;
					if (success) {
						// Example: sent ids 3, 7 and 9 give "... WHERE _id IN (3,7,9)".
						db.execSQL("DELETE FROM " + EVENT_TABLE + " WHERE " + KEY_ID + " IN " + loginIdsSb.toString());
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "Could not send login events", e);
			} finally {
				if (response != null) {
					response.close();
				}
				TrafficStatsCompat.clearThreadStatsTag();
			}
	    }

		// Without a profile, the non-login rows stay stored.
		if (profile == null) {
			return;
		}
	    
	    if (sb.length() != 2) {
	    	AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
			NetworkAccess.Response response = null;
			
			try {
				TrafficStatsCompat.setThreadStatsTag(0x0C05);
				URL url = new URL(WebServiceConstants.USAGE_URL);
				response = NetworkAccess.post(context, url, String.format(Locale.US, "action=upload&access_token=%s&items=%s",
						URLEncoder.encode(accessToken.token, "UTF8"),
						URLEncoder.encode(sb.toString(), "UTF8")));
				boolean success;
				// Success here needs only HTTP 200; the response body is not read.
				if (response.statusCode == HttpURLConnection.HTTP_OK) {
					success = true;
				} else {
					success = false;
				}
				if (success) {
					db.execSQL("DELETE FROM " + EVENT_TABLE + " WHERE " + KEY_ID + " IN " + idsSb.toString());
				}
			} catch (Exception e) {
				Log.w(TAG, "Could not send events", e);
			} finally {
				if (response != null) {
					response.close();
				}
				TrafficStatsCompat.clearThreadStatsTag();
			}
	    }
	}

	/**
	 * Waits on its own monitor for the delay; cancel sets the flag and notifies, so a waiting
	 * thread wakes and then skips the submit.
	 */
	class TrackerSubmitThread extends Thread {
		boolean canceled;
		
		@Override
		public void run() {
			try {
				synchronized (this) {
					wait(Constants.SUBMIT_USAGE_DATA_DELAY_MILLIS);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the thread without submitting.
				return;
			}
			// Submit the events only if no new events have arrived
			if (!canceled) {
				// Passes the stored profile; if that is null, maybeSubmitEvents reloads it before
				// uploading.
				maybeSubmitEvents(profile);
			}
		}
		
		public void cancel() {
			canceled = true;
			synchronized (this) {
				notify();
			}
		}
	}
}

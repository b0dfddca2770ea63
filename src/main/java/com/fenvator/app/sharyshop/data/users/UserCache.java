/*
 * Keeps user profiles in a SQLite table and in an in-memory LRU map keyed by profile id, and
 * fetches missing or stale profiles from a web service on background tasks. Callers share one
 * instance from getInstance, and database handles are counted so the helper closes only when the
 * last borrower calls tryClose. loadUsers checks memory, then disk, reports the cached users as
 * progress, posts the remaining ids with an access token, and then stores the result. The search
 * tasks post a query built by a subclass, send the token in a header, and keep their results only
 * in memory.
 */
package com.fenvator.app.sharyshop.data.users;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.WebServiceConstants;
import com.fenvator.app.sharyshop.utils.InternetAccessChecker;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.SparseLongArray;
import com.fenvator.app.sharyshop.utils.SparseLongBooleanArray;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;
import com.fenvator.app.util.database.ReferenceCountedDatabase;
import com.fenvator.app.util.network.NetworkAccess;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Local SQLite database cache of user profiles.
 */
public class UserCache extends SQLiteOpenHelper implements ReferenceCountedDatabase {

  /**
   * The listener is called with hasMore true for the early progress report, which holds only
   * locally known users. It is called with false for the final result, which is null when the
   * profile is missing or the request fails.
   */
  public static interface OnUsersLoadedListener {

    void onUsersLoaded(List<User> users, boolean hasMore);

  }

  static final String TAG = UserCache.class.getSimpleName();

  private static final String DATABASE_NAME = "user_cache.db";
  private static final int DATABASE_VERSION = 1;
  public static final String USERS_TABLE = "users";
  public static final String KEY_PROFILE_ID = "profile_id";
  public static final String KEY_NAME = "name";
  public static final String KEY_IMAGE_URL = "image_url";
  /**
   * profile_id is the primary key, so the replace call in storeUser overwrites an existing row
   * instead of adding a duplicate.
   */
  private static final String CREATE_USERS_TABLE = "CREATE TABLE " + USERS_TABLE + " ("
      + KEY_PROFILE_ID + " INTEGER NOT NULL PRIMARY KEY, " + KEY_NAME + " TEXT, " + KEY_IMAGE_URL
      + " TEXT )";
  /** Maximum number of users to keep in the memory cache. */
  protected static final int MAX_NUM_MEM_CACHED_USERS = 128;
  /** Percentage [0 - 1] of re-download users in the cache. */
  protected static final float PERCENTAGE_REFETCH_CACHED_USER = 0.25f;

  /**
   * The instance is created on the first getInstance call, and nothing in this class resets it.
   */
  private static UserCache theInstance;

  /**
   * refCount is the number of handles taken through the overridden getters that have not yet been
   * returned through tryClose.
   */
  private volatile int refCount = 0;
  transient Context context;
  /**
   * An entry may hold the NO_SUCH_USER sentinel instead of a real user, which marks an id the last
   * download did not resolve.
   */
  final LruCache<Long, User> usersMemCache;

  private UserCache(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
    usersMemCache = new LruCache<Long, User>(MAX_NUM_MEM_CACHED_USERS);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_USERS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The table only caches server data, so an upgrade discards all rows and recreates the schema.
    db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
    onCreate(db);
  }

  public static UserCache getInstance(Context context) {
    if (theInstance == null) {
      // The singleton stores the application context so it never keeps a shorter-lived caller
      // context reachable.
      final Context applicationContext = context.getApplicationContext();
      theInstance = new UserCache(applicationContext);
    }
    return theInstance;
  }

  /**
   * Every call increments refCount and must be paired with one tryClose call, or the helper will
   * never close.
   */
  public synchronized SQLiteDatabase getReadableDatabase() {
    ++refCount;
    return super.getReadableDatabase();
  }

  public synchronized SQLiteDatabase getWritableDatabase() {
    ++refCount;
    return super.getWritableDatabase();
  }

  /**
   * The db argument is ignored and only the counter matters. For example, with two open handles,
   * the first tryClose leaves the count at 1 and closes nothing, and the second closes the helper.
   */
  public synchronized void tryClose(SQLiteDatabase db) {
    --refCount;
    if (refCount == 0)
      close();
  }

  /**
   * This sentinel uses identity equality and is always compared with ==, so it can never match a
   * real User that has the same fields.
   */
  static final User NO_SUCH_USER = new User() {

    @Override
    public int hashCode() {
      return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object o) {
      return this == o;
    }

  };

  /**
   * Only memory is consulted. Both an unknown id and the sentinel give null.
   */
  public User getCachedUser(long profileId) {
    User user = usersMemCache.get(profileId);
    if (user == NO_SUCH_USER)
      user = null;
    return user;
  }

  /**
   * On a memory miss the row is read from disk, but the result is not put into usersMemCache.
   */
  public User getLocalUser(long profileId) {
    User user = getCachedUser(profileId);
    if (user == null) {
      SQLiteDatabase db = getReadableDatabase();
      user = getLocalUser(db, profileId);
      tryClose(db);
    }
    return user;
  }

  /**
   * Returns null when no row matches. The column indexes are looked up by name because the query
   * selects every column.
   */
  private User getLocalUser(SQLiteDatabase db, long profileId) {
    Cursor cursor = null;
    try {
      cursor = db.query(USERS_TABLE, null, KEY_PROFILE_ID + "=?",
          new String[] { Long.toString(profileId) }, null, null, null);
      if (cursor.moveToFirst()) {
        final int idxProfileId = cursor.getColumnIndex(KEY_PROFILE_ID);
        final int idxName = cursor.getColumnIndex(KEY_NAME);
        final int idxImageUrl = cursor.getColumnIndex(KEY_IMAGE_URL);

        return new User(cursor.getLong(idxProfileId), cursor.getString(idxName), cursor.getString(idxImageUrl));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  public boolean storeUser(User user) {
    boolean stored = false;
    if (user != null) {
      SQLiteDatabase db = getWritableDatabase();
      stored = storeUser(db, user);
      tryClose(db);
    }
    return stored;
  }

  /**
   * replace returns -1 on failure. In that case the method returns false and leaves the memory
   * cache untouched.
   */
  private boolean storeUser(SQLiteDatabase db, User user) {
    boolean result = false;
    if (user != null) {
      final ContentValues values = new ContentValues();
      values.put(KEY_PROFILE_ID, user.profileId);
      values.put(KEY_NAME, user.name);
      values.put(KEY_IMAGE_URL, user.imageUrl);
      result = db.replace(USERS_TABLE, null, values) >= 0;
      if (result)
        usersMemCache.put(user.profileId, user);
    }
    return result;
  }

  public void loadUsers(final Collection<Long> profileIds, final boolean forceDownload,
                        final OnUsersLoadedListener listener) {
    new ParallelAsyncTask<Void, List<User>, List<User>>() {

      @Override
      protected List<User> doInBackground(Void... voids) {
        final SparseLongArray<User> cachedUsersMap = new SparseLongArray<>();
        // A copy is made so the iterator can remove ids without changing the caller's collection.
        // A null collection is treated as empty.
        final List<Long> fetchProfileIds = new ArrayList<>(profileIds != null ? profileIds : Collections.<Long>emptyList());
        if (!forceDownload) {
          final SQLiteDatabase db = getReadableDatabase();
          for (final Iterator<Long> fetchProfileIdIterator = fetchProfileIds.iterator(); fetchProfileIdIterator.hasNext(); ) {
            Long profileId = fetchProfileIdIterator.next();

            User localUser = usersMemCache.get(profileId);
            if (localUser == null) {
              localUser = getLocalUser(db, profileId);

              if (localUser != null) {
                cachedUsersMap.put(localUser.profileId, localUser);
                // About 75% of users found locally are dropped from the download list, and the
                // rest are refreshed. For example, a random value of 0.3 is above 0.25 and removes
                // the id, while 0.1 keeps it.
                if (Math.random() > PERCENTAGE_REFETCH_CACHED_USER)
                  fetchProfileIdIterator.remove();
              }

            } else if (localUser != NO_SUCH_USER) {
              cachedUsersMap.put(localUser.profileId, localUser);
              if (Math.random() > PERCENTAGE_REFETCH_CACHED_USER)
                fetchProfileIdIterator.remove();
            } else {
              // Sentinel ids are retried about half the time. They are never added to
              // cachedUsersMap, so they appear in no result unless the server returns them.
              if (Math.random() > 0.5f)
                fetchProfileIdIterator.remove();
            }
          }
          tryClose(db);
        }

        List<User> cachedUsers = new ArrayList<>(cachedUsersMap.size());
        for (int i = 0; i < cachedUsersMap.size(); ++i)
          cachedUsers.add(cachedUsersMap.valueAt(i));

        // When nothing is left to fetch or there is no connection, the locally found users are the
        // final result and no progress is published.
        if (!fetchProfileIds.isEmpty() && InternetAccessChecker.isInternetConnected(context)) {
          // The cached users reach the listener first with hasMore true, before the network call.
          publishProgress(cachedUsers);
          Profile profile = Profile.loadFromPreferences(context);
          if (profile == null)
            return null;

          NetworkAccess.Response response = null;
          try {
            final URL remoteUrl = new URL(WebServiceConstants.PROFILE_URL);
            boolean forcedAccessToken = false;
            AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
            // The first attempt uses the stored valid token. On any non-200 status the response is
            // closed and the request is repeated once with a fresh token, and the second response
            // is parsed whatever its status.
            do {
              if (response != null) {
                response.close();
                forcedAccessToken = true;
                accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
              }
              response = NetworkAccess.post(context, remoteUrl,
                  String.format(Locale.US, "action=get_users&access_token=%s&profile_ids=%s",
                      URLEncoder.encode(accessToken.token, "UTF8"),
                      URLEncoder.encode(WebServiceDefaultGson.GSON.toJson(fetchProfileIds), "UTF8")));
            } while (response.statusCode != HttpURLConnection.HTTP_OK && !forcedAccessToken);

            final List<User> users = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()),
                new TypeToken<List<User>>() {}.getType());
            // A server entry replaces a cached user with the same id. The cached users the server
            // did not return are appended, and the combined list is sorted by id.
            for (User user : users)
              cachedUsersMap.remove(user.profileId);
            for (int i = 0; i < cachedUsersMap.size(); ++i)
              users.add(cachedUsersMap.valueAt(i));
            Collections.sort(users, User.CMP_BY_ID);

            synchronized (UserCache.this) {
              // profileIds cannot be null here, because a null collection leaves fetchProfileIds
              // empty and this branch is skipped.
              final SparseLongBooleanArray nonExistingProfileIds = new SparseLongBooleanArray(profileIds.size());
              for (Long profileId : profileIds)
                nonExistingProfileIds.put(profileId, true);

              final SQLiteDatabase db = getWritableDatabase();
              for (User user : users) {
                if (user != null) {
                  storeUser(db, user);
                  nonExistingProfileIds.delete(user.profileId);
                }
              }
              tryClose(db);

              // Requested ids that ended up in neither the server reply nor the local results get
              // the sentinel. loadUsers then skips their disk lookup and retries them only at
              // random.
              for (int i = 0; i < nonExistingProfileIds.size(); ++i)
                usersMemCache.put(nonExistingProfileIds.keyAt(i), NO_SUCH_USER);
            }

            return users;
          } catch (Exception e) {
            Log.e(TAG, "Failed to load users with IDs " + fetchProfileIds, e);
          } finally {
            if (response != null)
              response.close();
          }
          return null;
        }
        return cachedUsers;
      }

      @SafeVarargs
      @Override
      protected final void onProgressUpdate(List<User>... progress) {
        if (listener != null && progress.length > 0) {
          List<User> users = progress[0];
          listener.onUsersLoaded(users, true);
        }
      }

      @Override
      protected void onPostExecute(List<User> users) {
        if (listener != null)
          listener.onUsersLoaded(users, false);
      }

    }.execute();
  }

  /**
   * A subclass supplies the request body. A null query throws inside the try block, so it is
   * logged and gives null, while an empty query returns an empty list without a request.
   */
  public abstract class FindUsersAsyncTask extends ParallelAsyncTask<Void, Void, List<User>> {

    final OnUsersLoadedListener listener;

    public FindUsersAsyncTask(OnUsersLoadedListener listener) {
      this.listener = listener;
    }

    @Override
    protected List<User> doInBackground(Void... voids) {
      NetworkAccess.Response response = null;
      String searchQueryString = null;
      try {
        Profile profile = Profile.loadFromPreferences(context);
        if (profile == null)
          return null;
        searchQueryString = getSearchQueryString();
        if (searchQueryString == null)
          throw new IllegalArgumentException("Got a NULL search query string!");
        if (searchQueryString.length() == 0)
          return Collections.emptyList();

        final URL remoteUrl = new URL(WebServiceConstants.PROFILE_URL);
        AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
        boolean forcedAccessToken = false;
        do {
          // Checking for cancellation before each attempt lets a caller holding the returned task
          // stop the second request.
          if (isCancelled())
            return null;
          if (response != null) {
            response.close();
            forcedAccessToken = true;
            accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
          }
          // Unlike loadUsers, the token goes in a request header named AccessToken, and the query
          // string is the whole body.
          response = NetworkAccess.post(context, remoteUrl,
              Collections.singletonMap("AccessToken", accessToken.token),
              searchQueryString);
        } while (response.statusCode != HttpURLConnection.HTTP_OK && !forcedAccessToken);

        final List<User> users = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()),
            new TypeToken<List<User>>() {}.getType());
        // Search results are put only into the memory cache, never into the database.
        synchronized (UserCache.this) {
          for (User user : users)
            if (user != null)
              usersMemCache.put(user.profileId, user);
        }
        return users;
      } catch (Exception e) {
        Log.e(TAG, "Failed to search for users with query: " + searchQueryString, e);
      } finally {
        if (response != null)
          response.close();
      }
      return null;
    }

    @Override
    protected void onPostExecute(List<User> users) {
      if (listener != null)
        listener.onUsersLoaded(users, false);
    }

    protected abstract String getSearchQueryString() throws Exception;

  }

  /**
   * Each address is lowercased with Locale.US and hashed with SHA-256 into lowercase hex, and the
   * list is sent as a URL-encoded JSON array. A null list gives a null query and so a null result.
   * An empty list gives an empty query and so an empty result.
   */
  public FindUsersAsyncTask findUsersByEmail(final List<String> emailAddresses,
                                       final OnUsersLoadedListener listener) {
    final FindUsersAsyncTask task = new FindUsersAsyncTask(listener) {
      @Override
      protected String getSearchQueryString() throws Exception {
        String searchQuery = null;
        if (emailAddresses != null) {
          if (!emailAddresses.isEmpty()) {
            final MessageDigest sha256;
            try {
              sha256 = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
              Log.e(TAG, "Could not create SHA-256", e);
              return searchQuery;
            }

            final List<String> emailHashes = new ArrayList<>();
            for (String emailAddress : emailAddresses) {
              // digest() resets the MessageDigest after each call, so one instance can hash every
              // address in turn.
              emailHashes.add(Utils.toLowerCaseHexString(
                  sha256.digest(emailAddress.toLowerCase(Locale.US).getBytes("UTF8"))));
            }
            searchQuery = String.format("action=find&email_hashes=%s",
                URLEncoder.encode(WebServiceDefaultGson.GSON.toJson(emailHashes), "UTF8"));
          } else {
            searchQuery = "";
          }
        }
        return searchQuery;
      }
    };
    task.execute();
    return task;
  }

  /**
   * Names shorter than Constants.MINIMUM_SEARCH_LENGTH give an empty query, so the listener gets
   * an empty list without a request. A null name throws inside doInBackground and gives null.
   */
  public FindUsersAsyncTask findUsersByName(final String nameSearch,
                                      final OnUsersLoadedListener listener) {
    final FindUsersAsyncTask task = new FindUsersAsyncTask(listener) {
      @Override
      protected String getSearchQueryString() throws Exception {
        return nameSearch.length() < Constants.MINIMUM_SEARCH_LENGTH ? ""
            : String.format("action=find&name_search=%s", URLEncoder.encode(nameSearch, "UTF8"));
      }
    };
    task.execute();
    return task;
  }

}

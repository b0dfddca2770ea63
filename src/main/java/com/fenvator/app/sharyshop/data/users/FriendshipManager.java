package com.fenvator.app.sharyshop.data.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.fenvator.app.sharyshop.data.users.UserCache.OnUsersLoadedListener;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.globals.WebServiceConstants;
import com.fenvator.app.sharyshop.utils.InternetAccessChecker;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;
import com.fenvator.app.util.network.NetworkAccess;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Class for registering requests for friendship with other profiles,
 * confirming or denying friendship requests from other profiles and
 * canceling the friendship with other profiles.
 * 
 * The registered operations are synchronized with the server.
 */
public class FriendshipManager {
		/**
		 * Interface for receiving notifications about changed
		 * friendships.
		 * <p>
		 * Note that listeners will be stored using WeakReferences.
		 */
		public interface OnFriendshipModifiedListener {
				
				public void onFriendshipModified(FriendshipManagementOperation operation, Friendship friendship);
			}
		
		/**
		 * An interface that allows to load data from the local or server database.
		 * When {@link #load(boolean)} is called with "<tt>true</tt>", the data should be loaded
		 * from the local database only and the corresponding listener will be notified immediately
		 * after all data has been loaded.
		 * When {@link #load(boolean)} is called with "<tt>false</tt>", the data has been
		 * synchronized with the server successfully beforehand and may be loaded completely.
		 */
		private interface FriendshipLoader {
				
				public void load(boolean useLocalOnly);
			}
		
		
		public enum FriendshipManagementOperation {
				REQUEST {
					@Override
					public String getServerAction() {
						return "add_friendship";
					}
				},
				CONFIRM {
					@Override
					public String getServerAction() {
						return "confirm_friendship";
					}
				},
				DENY {
					@Override
					public String getServerAction() {
						return "deny_friendship";
					}
				},
				CANCEL {
					@Override
					public String getServerAction() {
						return "cancel_friendship";
					}
				};
				
				protected abstract String getServerAction();
			}
		
		/**
		 * Tag used for logging.
		 */
		static final String TAG = FriendshipManager.class.getSimpleName();
		
		/**
		 * Shared dummy value, so that the WeakHashMap acts as a set of weakly held listeners.
		 */
		private transient static final Object LISTENER_PRESENT = new Object();
		
		/**
		 * The instance of this class.
		 */
		private static FriendshipManager theInstance;
		
		/**
		 * The context used to access Shared Preferences.
		 * This Object is not saved as preference!
		 */
		private transient Context context;
		/**
		 * The profile ID of the own user. <tt>null</tt> when not initialized.
		 */
		private transient Long ownProfileId;
		/**
		 * The listeners, which are notified about friendship management changes.
		 */
		private transient WeakHashMap<OnFriendshipModifiedListener, Object> modificationListeners;		
		
		/**
		 * The map of all valid friendships.
		 * Key of the map is the profile ID of the friendship partner and the value is
		 * the friendship information.
		 */
		private final Map<Long, Friendship> friendshipMap;
		/**
		 * The list of friendships that have been modified locally.
		 */
		private final Map<FriendshipManagementOperation, List<Friendship>> modifiedFriendships;
		
		
		/**
		 * Initializes internal data.
		 * 
		 * @param context         the context used for accessing the Shared Preferences.
		 */
		private FriendshipManager(Context context) {
			this.context = context;
			
			this.friendshipMap = new LinkedHashMap<Long, Friendship>();
			this.modifiedFriendships = new LinkedHashMap<FriendshipManagementOperation, List<Friendship>>();
		}
		
				
		public static FriendshipManager getInstance(Context context) {
			// Locks on the class object, the same lock as saveToPreferences, so loading and saving
			// do not overlap.
			synchronized (FriendshipManager.class) {
				if (theInstance == null) {
					// Gson skips transient fields, so a loaded instance has no context, profile ID
					// or listeners; the context is set again below. Only the application context
					// is kept, never the caller's.
					theInstance = loadFromPreferences(context.getApplicationContext());
					
					if (theInstance == null)
						theInstance = new FriendshipManager(context.getApplicationContext());
					else
						theInstance.context = context.getApplicationContext();
				}
			}
			
			return theInstance;
		}
		
		/**
		 * Uses the class lock, and the instance lock taken by storeFriendship while the maps are
		 * written.
		 */
		public boolean saveToPreferences() {
			synchronized (FriendshipManager.class) {
				boolean result = false;
				
				try {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
					SharedPreferences.Editor editor = preferences.edit();
					
					// Compress JSON string using GZIP and store result as Shared Preference
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					GZIPOutputStream gzipOut = new GZIPOutputStream(buffer);
					OutputStreamWriter jsonWriter = new OutputStreamWriter(gzipOut, Constants.UTF8_CHARSET);
					synchronized (this) {
						new Gson().toJson(this, jsonWriter);
					}
					
					// The writer must be closed before toByteArray() so that GZIP writes its
					// trailer; otherwise the stored data cannot be decompressed.
					jsonWriter.flush();
					jsonWriter.close();
					
					// NO_WRAP must match the flag used when decoding in loadFromPreferences.
					editor.putString(PreferenceConstants.PREF_FRIENDSHIPS,
											Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
					result = editor.commit();
				}
				catch (Exception ex) {
					Log.e(TAG, "Failed to save friendships to preferences!", ex);
				}
				
				return result;
			}
		}
		/**
		 * Returns null when the key is absent or the data is corrupt; getInstance then starts with
		 * an empty manager.
		 */
		private static FriendshipManager loadFromPreferences(Context context) {
			FriendshipManager fm = null;
			
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				
				if (preferences.contains(PreferenceConstants.PREF_FRIENDSHIPS)) {
					// String from Preferences
					byte[] buffer = Base64.decode(preferences.getString(PreferenceConstants.PREF_FRIENDSHIPS, ""), Base64.NO_WRAP);
					// Uncompress using GZIP
					ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
					GZIPInputStream gzipIn = new GZIPInputStream(byteIn);
					InputStreamReader jsonReader = new InputStreamReader(gzipIn, Constants.UTF8_CHARSET);
					
					// Gson fills both final maps through reflection. Transient fields stay null,
					// so the listener map is created lazily on registration.
					fm = new Gson().fromJson(jsonReader, FriendshipManager.class);
					jsonReader.close();
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed to load friendship manager from preferences!", ex);
			}
			
			return fm;
		}
		
		
		public void registerFriendshipModificationListener(OnFriendshipModifiedListener listener) {
			if (listener != null) {
				if (this.modificationListeners == null)
					this.modificationListeners = new WeakHashMap<OnFriendshipModifiedListener, Object>();
				
				// Create entry for key
				this.modificationListeners.put(listener, LISTENER_PRESENT);
			}
		}
		public void unregisterFriendshipModificationListener(OnFriendshipModifiedListener listener) {
			if (listener != null && this.modificationListeners != null) {
				this.modificationListeners.remove(listener);
			}
		}
		
		 
		/**
		 * Caches the ID after the first successful lookup. Returns false as long as no profile is
		 * stored.
		 */
		private boolean ensureOwnProfileId() {
			if (this.ownProfileId == null) {
				// Load profile from Shared Preferences
				Profile ownProfile = Profile.loadFromPreferences(this.context);
				
				if (ownProfile != null)
					this.ownProfileId = ownProfile.profileId;
			}
			
			return this.ownProfileId != null;
		}
		
		
		/**
		 * The loader is called twice: first from local data, then again only after a successful
		 * server sync. A null loader does nothing.
		 */
		private void synchronizeAndLoad(final FriendshipLoader loader) {
			if (loader != null) {
				// First, load from local database only (fast) and notify listener
				loader.load(true);
				
				// Then, load all friendships from server
				new ParallelAsyncTask<Void, Void, Boolean>() {
						/* (non-Javadoc)
						 * @see android.os.AsyncTask#doInBackground(Params[])
						 */
						@Override
						protected Boolean doInBackground(Void... params) {
							Profile ownProfile = Profile.loadFromPreferences(FriendshipManager.this.context);
							return synchronizeWithServer(ownProfile);
						}
						
						/* (non-Javadoc)
						 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
						 */
						@Override
						protected void onPostExecute(Boolean success) {
							// Notify listener if synchronization was successful
							if (success == null ? false : success)
								loader.load(false);
						}
					}.execute();
			}
		}
		
		
		public void synchronizeAndLoadConfirmedFriends(final boolean forceUserDownload, final OnUsersLoadedListener listener) {
			FriendshipLoader loader = new FriendshipLoader() {
					@Override
					public void load(boolean useLocalOnly) {
						// Only download when force download was requested
						// and we are not loading from the local database only.
						loadConfirmedFriends(useLocalOnly ? false : forceUserDownload,
												listener);
					}
				};
			
			synchronizeAndLoad(loader);
		}
		/**
		 * Loads confirmed user information.
		 * If there is any new not locally available information,
		 * that information is loaded from the server.
		 * 
		 * @param forceUserDownload   forces the download of
		 *        profile information from the server; local cache
		 *        will be ignored.
		 * @param listener            listener to notify
		 */
		public void loadConfirmedFriends(final boolean forceUserDownload, final OnUsersLoadedListener listener) {
			if (!ensureOwnProfileId()) {
				if (listener != null)
					listener.onUsersLoaded(null, false);
			}
			else {
				Collection<Long> ownFriendProfileIds;
				final boolean onlyFriendsCopy;
				
				// With more than 128 entries, the IDs are filtered before loading, and
				// onlyFriendsCopy tells the callback that the result is already filtered. With 128
				// or fewer, all keys are passed and the users are filtered afterwards instead.
				if (this.friendshipMap.keySet().size() > 128) {
					onlyFriendsCopy = true;
					
					// Put all profile IDs into own Set
					ownFriendProfileIds = new HashSet<Long>(this.friendshipMap.keySet());
					// Remove all pending requests from Set                                
					for (Map.Entry<Long, Friendship> entry : this.friendshipMap.entrySet()) {
						if (entry.getValue() == null || entry.getValue().confirmDate == null)
							ownFriendProfileIds.remove(entry.getKey());
					}
				}
				else {
					onlyFriendsCopy = false;
					
					// Passes the live key set, not a copy.
					ownFriendProfileIds = this.friendshipMap.keySet();
				}
				
				UserCache.getInstance(this.context).loadUsers(ownFriendProfileIds, forceUserDownload,
										new OnUsersLoadedListener() {
											@Override
											public void onUsersLoaded(List<User> friendUsers, boolean fromMemory) {
												if (listener != null) {
													if (friendUsers == null || onlyFriendsCopy) {
														listener.onUsersLoaded(friendUsers, fromMemory);
													}
													else {
														// Copies into an ArrayList so that removal through
														// the iterator is supported.
														if (!(friendUsers instanceof ArrayList<?>))
															friendUsers = new ArrayList<User>(friendUsers);
														
														// Remove all no matching users and notify listener again
														Iterator<User> userIterator = friendUsers.iterator();
														Friendship friendship;
														User user;
														
														while (userIterator.hasNext()) {
															user = userIterator.next();
															
															friendship = null;
															if (user != null)
																friendship = FriendshipManager.this.friendshipMap.get(user.profileId);
															
															// Keeps only users whose friendship entry exists and
															// is confirmed.
															if (friendship == null || friendship.confirmDate == null)
																userIterator.remove();
														}
														
														listener.onUsersLoaded(friendUsers, fromMemory);
													}
												}
											}
										}
									);
			}
		}
		
		
		public void synchronizeAndLoadPendingFriends(final boolean forceUserDownload, final OnUsersLoadedListener listener) {
			FriendshipLoader loader = new FriendshipLoader() {
					@Override
					public void load(boolean useLocalOnly) {
						// Only download when force download was requested
						// and we are not loading from the local database only.
						loadPendingFriends(useLocalOnly ? false : forceUserDownload, listener);
					}
				};
			
			synchronizeAndLoad(loader);
		}
		/**
		 * Loads pending user information.
		 * If there is any new not locally available information,
		 * that information is loaded from the server.
		 * 
		 * @param forceDownload       forces the download of
		 *        profile information from the server; local cache
		 *        will be ignored.
		 * @param listener            listener to notify
		 */
		public void loadPendingFriends(final boolean forceDownload, final OnUsersLoadedListener listener) {
			if (!ensureOwnProfileId()) {
				if (listener != null)
					listener.onUsersLoaded(null, false);
			}
			else {
				Collection<Long> pendingFriendProfileIds;
				final boolean onlyPendingCopy;
				
				if (this.friendshipMap.keySet().size() > 128) {
					onlyPendingCopy = true;
					
					// Put all profile IDs into own Set
					pendingFriendProfileIds = new HashSet<Long>(this.friendshipMap.keySet());
					// Remove all accepted requests or initiated requests from Set                                
					for (Map.Entry<Long, Friendship> entry : this.friendshipMap.entrySet()) {
						// Keeps only unconfirmed entries whose rightProfileId is the own profile.
						// The ID set is filtered here, so the callback passes the result through
						// unchanged.
						if (entry.getValue() == null || entry.getValue().confirmDate != null
								|| !this.ownProfileId.equals(entry.getValue().rightProfileId))
							pendingFriendProfileIds.remove(entry.getKey());
					}
				}
				else {
					onlyPendingCopy = false;
					
					pendingFriendProfileIds = this.friendshipMap.keySet();
				}
				
				UserCache.getInstance(this.context).loadUsers(pendingFriendProfileIds, forceDownload,
										new OnUsersLoadedListener() {
											@Override
											public void onUsersLoaded(List<User> friendUsers, boolean fromMemory) {
												if (listener != null) {
													if (friendUsers == null || onlyPendingCopy) {
														listener.onUsersLoaded(friendUsers, fromMemory);
													}
													else {
														if (!(friendUsers instanceof ArrayList<?>))
															friendUsers = new ArrayList<User>(friendUsers);
														
														// Remove all no matching users and notify listener again
														Iterator<User> userIterator = friendUsers.iterator();
														Friendship friendship;
														User user;
														
														while (userIterator.hasNext()) {
															user = userIterator.next();
															
															friendship = null;
															if (user != null)
																friendship = FriendshipManager.this.friendshipMap.get(user.profileId);
															
															// Same rule as the pre-filter above, applied to the
															// loaded users when the map holds 128 entries or
															// fewer.
															if (friendship == null || friendship.confirmDate != null
																	|| !FriendshipManager.this.ownProfileId.equals(friendship.rightProfileId))
																userIterator.remove();
														}
														
														listener.onUsersLoaded(friendUsers, fromMemory);
													}
												}
											}
										}
									);
			}
		}
		
		
		/**
		 * Appends to the list for that operation without checking for duplicates. Returns false
		 * only for a null operation. Listeners are notified after the list has changed.
		 */
		private boolean addModifiedFriendship(FriendshipManagementOperation operation, Friendship friendship) {
			boolean result;
			
			if (operation == null)
				result = false;
			else {
				List<Friendship> friendships = this.modifiedFriendships.get(operation);
				
				if (friendships == null) {
					friendships = new ArrayList<Friendship>();					
					this.modifiedFriendships.put(operation, friendships);
				}
				
				result = friendships.add(friendship);
				
				if (this.modificationListeners != null) {
					// Listeners must not register or unregister from inside the callback, because
					// that changes the map being iterated.
					for (OnFriendshipModifiedListener listener : this.modificationListeners.keySet()) {
						if (listener != null)
							listener.onFriendshipModified(operation, friendship);
					}
				}
			}
			
			return result;
		}
		
		public Friendship getFriendshipWith(long otherProfileId) {
			return this.friendshipMap.get(otherProfileId);
		}
		
		/**
		 * Updates the friendship in the map.
		 * The method {@link #synchronizeWithServer(Profile)}
		 * must be called to publish the changes.
		 * 
		 * @param friendship  the change.
		 * 
		 * @return <code>true</code> when the change was registered successfully.
		 */
		public synchronized boolean storeFriendship(Friendship friendship) {
			boolean success = false;
			
			if (ensureOwnProfileId()) {
				// The friendship must not be null. Nothing is recorded while the own profile ID is
				// unknown.
				long otherProfileId = friendship.getOtherProfileId(this.ownProfileId);
				
				// The new value is put into the map before the checks, so it stays there even when
				// the inconsistency below is only logged.
				Friendship existingFriendship = this.friendshipMap.put(otherProfileId, friendship);
				
				// Check if there any inconsistencies within the friendships
				if (existingFriendship == null) {
					// There was no formerly saved friendship with this profile before.
					// So it should be a friendship request.
					
					if (friendship.requestDate == null || friendship.confirmDate != null)
						Log.e(TAG, "No request stored for friendship: " + friendship);
					else
						// That should be the usual case.
						success = addModifiedFriendship(FriendshipManagementOperation.REQUEST, friendship);
				}
				else if (friendship.requestDate == null) {
					// Means, friendship request was canceled or denied.
					// Depends on the fact whether friendship was
					// already confirmed .
					
					if (friendship.confirmDate == null) {
						// Friendship was denied
						success = addModifiedFriendship(FriendshipManagementOperation.DENY, friendship);
						
						// The friendship has been aborted. Remove it from the map.
						// Only delete when success.
						if (success)
							this.friendshipMap.remove(otherProfileId);
					}
					else {
						// Friendship was canceled
						success = addModifiedFriendship(FriendshipManagementOperation.CANCEL, friendship);
						
						// The friendship has been canceled. Remove it from the map.
						// Only delete when success.
						if (success)
							this.friendshipMap.remove(otherProfileId);
					}
				}
				else if (friendship.confirmDate == null) {
					// A friendship request was initiated
					List<Friendship> requestFriendships = this.modifiedFriendships.get(FriendshipManagementOperation.REQUEST);
					boolean isRequested = false;
					
					if (requestFriendships != null) {
						for (Friendship requestFriendship : requestFriendships) {
							// equals() compares only the two IDs, so any queued request between
							// the same profiles counts, whatever its dates.
							if (requestFriendship.equals(friendship)) {
								isRequested = true;
								break;
							}
						}
					}
					
					if (!isRequested)
						success = addModifiedFriendship(FriendshipManagementOperation.REQUEST, friendship);
					else {
						// Already registered as friendship request -> do nothing
						success = true;
					}
				}
				else {
					// A friendship was confirmed
					success = addModifiedFriendship(FriendshipManagementOperation.CONFIRM, friendship);	
				}
			}
			
			return success;
		}
		
		/**
		 * Ensures that the friendship will be stored in the map.
		 * If the map already contained a friendship request from that profile,
		 * the old one will be replaced.
		 * If the given friendship reflects a friendship denial or cancellation,
		 * the existing no longer valid friendship entry will be removed.
		 * 
		 * @param friendship  the to-be-stored friendship.
		 */
		private void putFriendshipIntoMap(Friendship friendship) {
			// A null requestDate marks a denial or cancellation, so the partner's entry is removed
			// instead of stored.
			if (friendship != null && ensureOwnProfileId()) {				
				long otherProfileId = friendship.getOtherProfileId(this.ownProfileId);
				
				if (friendship.requestDate == null)
					this.friendshipMap.remove(otherProfileId);
				else
					this.friendshipMap.put(otherProfileId, friendship);
			}
		}
		
		/**
		 * Tries to store all locally recorded friendship modifications to the server.
		 * 
		 * @param profile  the currently signed in user. Friendships related to that profile are only changed.
		 * 
		 * @return <code>true</code> when all request could be saved successfully
		 * and all friendships could be downloaded successfully afterwards. Locally
		 * recorded changes will be deleted once all uploads succeeded.
		 */
		public boolean synchronizeWithServer(Profile profile) {
			boolean success = false;
			
			// Without a profile or an internet connection, returns false and keeps the queued
			// modifications.
			if (profile != null && InternetAccessChecker.isInternetConnected(this.context)) {
				// Upload all local changes
				success = true;
				
				// A copy under the lock of storeFriendship, so that a change stored meanwhile neither
				// breaks the iteration nor is cleared below without having been uploaded.
				Map<FriendshipManagementOperation, List<Friendship>> uploaded = new LinkedHashMap<FriendshipManagementOperation, List<Friendship>>();
				synchronized (this) {
					for (Map.Entry<FriendshipManagementOperation, List<Friendship>> entry : this.modifiedFriendships.entrySet())
						uploaded.put(entry.getKey(), new ArrayList<Friendship>(entry.getValue()));
				}
				
				for (Map.Entry<FriendshipManagementOperation, List<Friendship>> entry : uploaded.entrySet()) {
					FriendshipManagementOperation operation = entry.getKey();
					
					for (Friendship friendship : entry.getValue()) {
						// &= keeps uploading the remaining entries after a failure. A single
						// failure keeps the whole queue, including entries already uploaded, for
						// the next sync.
						success &= uploadFriendshipModification(this.context, profile, operation,
															friendship.getOtherProfileId(profile.profileId));
					}
				}
				
				if (success) {
					// The uploaded changes leave the queue only after every upload succeeded, and only
					// then is the full list downloaded.
					synchronized (this) {
						for (Map.Entry<FriendshipManagementOperation, List<Friendship>> entry : uploaded.entrySet())
							this.modifiedFriendships.get(entry.getKey()).removeAll(entry.getValue());
					}
					
					// Download all friendships
					success = downloadAllFriendships(this.context, profile);
					
					// Persists only after a successful download.
					if (success)
						saveToPreferences();
				}
			}
			
			return success;
		}

		private boolean uploadFriendshipModification(Context context, Profile profile,
												FriendshipManagementOperation operation, long otherProfileId) {
			NetworkAccess.Response response = null;
			
			try {
				URL url = new URL(WebServiceConstants.PROFILE_URL);
				
				// Loop because at first trying using cached token,
				// &  secondly trying using fresh token
				boolean useFreshToken = false;
				// At most two attempts: first with the cached token, then once more with a fresh
				// token when the status is neither 200 nor 406. The loop ends after the second
				// attempt whatever the status.
				do {
					if (response != null) {
						response.close();
						useFreshToken = true;
					}
					
					AccessToken token;
					if (useFreshToken)
						token = UserNetworkManager.obtainFreshAccessToken(context, profile);
					else
						token = UserNetworkManager.getValidAccessToken(context, profile);
					
					// Only the token is URL-encoded. The action is a fixed name, and Locale.US
					// keeps %d as ASCII digits.
					response = NetworkAccess.post(context, url,
							String.format(Locale.US, "access_token=%s&action=%s&user_id=%d",
									URLEncoder.encode(token.token, "UTF8"),
									operation.getServerAction(),
									otherProfileId));
				} while (!(response.statusCode == HttpURLConnection.HTTP_OK ||
								response.statusCode == 406 /* HTTP_ALREADY_EXISTS */) && !useFreshToken);
				
				// 406 means the change already exists on the server; no body is read. Any other
				// final status goes on to parse the body as a Friendship.
				if (response.statusCode == 406 /* HTTP_ALREADY_EXISTS */)
					// Already is friend
					return true;
				else {
					// Read Friendship object and store it into map.
					Friendship friendship = WebServiceDefaultGson.GSON.fromJson(
															new InputStreamReader(response.getInputStream()),
															Friendship.class);
					
					// When upload succeeded, the friendship information of
					// this request should be stored into the Manager.
					synchronized (this) {
						putFriendshipIntoMap(friendship);
					}
					
					return true;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed uploading friendships to the server", ex);
				
				return false;
			}
			finally {
				if (response != null)
					response.close();
			}
		}

		private boolean downloadAllFriendships(Context context, Profile profile) {
			NetworkAccess.Response response = null;
			
			try {
				URL url = new URL(WebServiceConstants.PROFILE_URL);
				
				// Loop because at first trying using cached token,
				// &  secondly trying using fresh token
				boolean useFreshToken = false;
				do {
					if (response != null) {
						response.close();
						useFreshToken = true;
					}
					
					AccessToken token;
					if (useFreshToken)
						token = UserNetworkManager.obtainFreshAccessToken(context, profile);
					else
						token = UserNetworkManager.getValidAccessToken(context, profile);
					
					// At most two attempts, as in uploadFriendshipModification; the second one
					// uses a fresh token.
					response = NetworkAccess.post(context, url,
							String.format(Locale.US, "access_token=%s&action=friendships",
									URLEncoder.encode(token.token, "UTF8")));
				} while (response.statusCode != HttpURLConnection.HTTP_OK && !useFreshToken);
				
				List<Friendship> friendships = WebServiceDefaultGson.GSON.fromJson(
															new InputStreamReader(response.getInputStream()),
															new TypeToken<List<Friendship>>() {}.getType());
				
				// Same instance lock as storeFriendship, so local edits do not interleave with the
				// merge. Entries with a null requestDate remove the partner from the map.
				synchronized (this) {
					for (Friendship friendship : friendships) {
						putFriendshipIntoMap(friendship);
					}
				}
				
				return true;
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed downloading friendships", ex);
				
				return false;
			}
			finally {
				if (response != null)
					response.close();
			}
		}
	}

/*
 * Keeps a user's shopping list, its items, its categories and the item-to-category assignments in
 * step with a remote web service, by sending form-encoded POST requests and reading JSON answers
 * through the shared Gson instance. Each public entry point gets an access token from
 * UserNetworkManager and calls a private worker that makes the request and turns any exception
 * into null or false. When that fails, the entry point fetches a fresh token and tries exactly
 * once more. Uploads read and update the local ShoppingListDatabase. The synchronized public
 * methods lock on the class, so none of them runs while another one does.
 */
package com.fenvator.app.sharyshop.data.shoppinglists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fenvator.app.sharyshop.data.categories.Category;
import com.fenvator.app.sharyshop.data.categories.CategoryShoppingListItem;
import com.fenvator.app.sharyshop.data.users.AccessToken;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.globals.WebServiceConstants;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.util.network.NetworkAccess;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members and keeps no state of its own; everything it persists goes through
 * ShoppingListDatabase.
 */
public class ShoppingListNetworkManager {
    static final String TAG = ShoppingListNetworkManager.class.getSimpleName();

    /**
     * Returns null without any request when no valid token exists, and returns null when both
     * attempts fail. The loop runs at most twice: once with the current token and once with a
     * freshly obtained one.
     */
    public static ShoppingList downloadShoppingList(@NonNull final Context context, @NonNull final Profile profile, final long shoppingListId) {
        AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
        if (accessToken != null) {
            ShoppingList sl = null;
            boolean accessTokenForced = false;
            while (sl == null) {
                // The first null result is taken as a token problem: the token is refreshed and
                // the next pass retries, while a second null ends the loop with null.
                sl = downloadShoppingList(context, profile, accessToken, shoppingListId);
                if (sl == null) {
                    if (!accessTokenForced) {
                        accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                        accessTokenForced = true;
                    } else {
                        break;
                    }
                }
            }
            return sl;
        } else {
            return null;
        }
    }

    /**
     * Any exception, whether from building the URL, the network call or parsing, is logged and
     * returns null, which the public overload treats as a reason to retry with a new token.
     */
    private static ShoppingList downloadShoppingList(@NonNull final Context context, @NonNull final Profile profile, @NonNull final AccessToken accessToken, final long shoppingListId) {
        NetworkAccess.Response response = null;
        try {
            final URL url = new URL(WebServiceConstants.SHOPPING_LIST_URL);
            // The token is URL-encoded, and the numbers are formatted with Locale.US so the
            // profile and list ids are written with ASCII digits whatever the device locale.
            response = NetworkAccess.post(
                    context, url,
                    String.format(
                            Locale.US,
                            "access_token=%s&action=download&profile_id=%d&shopping_list_id=%d",
                            URLEncoder.encode(accessToken.token, "UTF8"),
                            profile.profileId,
                            shoppingListId));
            ShoppingList shoppingList
                    = WebServiceDefaultGson.GSON
                    .fromJson(new InputStreamReader(response.getInputStream(), Constants.UTF8_CHARSET), ShoppingList.class);
            // This timestamp is the cutoff that uploadModifiedShoppingListItems later compares
            // with item modification dates to leave unchanged items out of an upload.
            shoppingList.lastDownloadDate = new Date();
            shoppingList.assignItemPositions();
            return shoppingList;
        } catch (Exception x) {
            Log.e(TAG, "Failed downloading shopping list " + shoppingListId, x);
            return null;
        } finally {
            // The response stays null if post itself throws, so it is closed only when a request
            // was actually made, including when parsing fails.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * A null profile returns null at once with no request. Otherwise the same pattern applies: the
     * cached token first, then one retry with a fresh token, and null if both fail.
     */
    public static ShoppingList createShoppingList(@NonNull final Context context, @Nullable final Profile profile) {
        ShoppingList shoppingList = null;
        if (profile != null) {
            AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
            if (accessToken != null) {
                boolean accessTokenForced = false;
                while (shoppingList == null) {
                    shoppingList = createShoppingList(context, profile, accessToken);
                    if (shoppingList == null) {
                        if (!accessTokenForced) {
                            accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                            accessTokenForced = true;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return shoppingList;
    }

    /**
     * Sends only the token. The list the server returns carries the new remote id and title, which
     * uploadShoppingListItems copies onto the local list.
     */
    private static ShoppingList createShoppingList(@NonNull final Context context, @NonNull final Profile profile, @NonNull final AccessToken accessToken) {
        NetworkAccess.Response response = null;
        try {
            final URL url = new URL(WebServiceConstants.SHOPPING_LIST_URL);
            response = NetworkAccess.post(
                    context, url,
                    String.format(
                            Locale.US,
                            "action=create&access_token=%s",
                            URLEncoder.encode(accessToken.token, "UTF8")));
            ShoppingList shoppingList = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()), ShoppingList.class);
            // Marks the new list as downloaded now, so item change filtering measures edits
            // against the moment of creation.
            shoppingList.lastDownloadDate = new Date();
            return shoppingList;
        } catch (Exception x) {
            Log.e(TAG, "Failed to create new shopping list", x);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Synchronized on the class, so it never overlaps with the other synchronized upload and
     * download methods. Returns false if the list or profile is missing, if the list has no remote
     * id yet (its title is sent when it is created), if no token is available, or if both rename
     * attempts fail.
     */
    public static synchronized boolean uploadShoppingListName(@NonNull final Context context, @Nullable final Profile profile) {
        boolean success = false;
        // Always loads the default local list from the database, not a list passed in by the
        // caller.
        ShoppingList shoppingList = ShoppingListDatabase.getInstance(context).loadShoppingList(ShoppingListDatabase.DEFAULT_LOCAL_SHOPPING_LIST_ID);
        if ((shoppingList != null) && (shoppingList.shoppingListId != null) && (profile != null)) {
            AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
            if (accessToken != null) {
                boolean accessTokenForced = false;
                while (!success) {
                    // Each pass sends the stored title under the list's remote id. A false result
                    // leads to one token refresh and one more try.
                    success = renameShoppingList(context, profile, shoppingList.shoppingListId, shoppingList.title, accessToken);
                    if (!success) {
                        if (!accessTokenForced) {
                            accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                            accessTokenForced = true;
                        } else {
                            return success;
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Succeeds only when the server echoes the same id as a JSON number: sending 42 and receiving
     * 42 gives true, while receiving any other number gives false. A null title makes
     * URLEncoder.encode throw, which is caught and gives false.
     */
    private static boolean renameShoppingList(@NonNull final Context context, @NonNull final Profile profile, final long shoppingListId, final String title, @NonNull final AccessToken accessToken) {
        NetworkAccess.Response response = null;
        try {
            final URL url = new URL(WebServiceConstants.SHOPPING_LIST_URL);
            response = NetworkAccess.post(
                    context, url,
                    String.format(
                            Locale.US,
                            "action=rename&access_token=%s&shopping_list_id=%d&title=%s",
                            URLEncoder.encode(accessToken.token, "UTF8"),
                            shoppingListId,
                            URLEncoder.encode(title, "UTF8")));
            // Parsed as a primitive long, so a body that is not a single number raises an
            // exception and lands in the catch below.
            long id = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()), long.class);
            return (shoppingListId == id);
        } catch (Exception x) {
            Log.e(TAG, "Failed to rename shopping list " + shoppingListId + " to " + title, x);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns false for a null list, a missing token or a failed remote creation. Positions are
     * assigned first so that the uploaded items carry their current order.
     */
    private static boolean uploadShoppingListItems(@NonNull final Context context, @Nullable final Profile profile, @Nullable final ShoppingList shoppingList) {
        if (shoppingList != null) {
            shoppingList.assignItemPositions();
            AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
            if (accessToken != null) {
                // A list without a remote id is created on the server first, through the public
                // createShoppingList with its own token retry, before any item can be sent.
                if (shoppingList.shoppingListId == null) {
                    final ShoppingList newRemoteShoppingList = createShoppingList(context, profile);
                    if ((newRemoteShoppingList != null) && (newRemoteShoppingList.shoppingListId != null)) {
                        shoppingList.shoppingListId = newRemoteShoppingList.shoppingListId;
                        // A null title becomes "" so the equals check below cannot throw and the
                        // rename sends an empty title rather than failing.
                        if (shoppingList.title == null) {
                            shoppingList.title = "";
                        }
                        if (!shoppingList.title.equals(newRemoteShoppingList.title)) {
                            // The rename runs once and its result is not checked; the item upload
                            // below goes ahead either way.
                            renameShoppingList(context, profile, shoppingList.shoppingListId, shoppingList.title, accessToken);
                        }
                    } else {
                        return false;
                    }
                }
                boolean success = false;
                boolean accessTokenForced = false;
                // Uploads the changed items and retries once with a fresh token when the upload
                // reports failure.
                while (!success) {
                    success = uploadModifiedShoppingListItems(context, profile, accessToken, shoppingList);
                    if (!success) {
                        if (!accessTokenForced) {
                            accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                            accessTokenForced = true;
                        } else {
                            return success;
                        }
                    }
                }
                return success;
            }
        }
        return false;
    }

    /**
     * Sends only the items that changed since the last download, split into add, update and delete
     * batches in one request. It returns true only when the server's id counts match every batch.
     */
    private static boolean uploadModifiedShoppingListItems(@NonNull final Context context, @NonNull final Profile profile, @NonNull final AccessToken accessToken, @Nullable final ShoppingList shoppingList) {
        if (shoppingList == null) {
            return false;
        } else {
            // Works on a copy so that removing unchanged items does not alter shoppingList.items.
            final List<ShoppingListItem> modifiedItems = new ArrayList<>(shoppingList.items);
            if (shoppingList.lastDownloadDate != null) {
                Iterator<ShoppingListItem> modifiedItem_it = modifiedItems.iterator();
                while (modifiedItem_it.hasNext()) {
                    ShoppingListItem modifiedItem = modifiedItem_it.next();
                    // An item is dropped from the batch when it has a modification date, is not
                    // deleted, and was not modified after the download. For example, with a
                    // download at 10:00, an item changed at 09:55 or at exactly 10:00 is dropped,
                    // one changed at 10:05 is sent, and deleted items are always kept.
                    if ((modifiedItem.lastModificationDate != null) && !modifiedItem.deleted && !shoppingList.lastDownloadDate.before(modifiedItem.lastModificationDate)) {
                        modifiedItem_it.remove();
                    }
                }
            }
            // Nothing to send counts as success; no request is made and isDirty is left as it is.
            if (modifiedItems.isEmpty()) {
                return true;
            } else {
                final List<ShoppingListItem> addItems = new ArrayList<>();
                final List<ShoppingListItem> updItems = new ArrayList<>();
                final List<ShoppingListItem> delItems = new ArrayList<>();
                // Items without a remote id go to the add batch unless they are deleted; deleted
                // items without a remote id go nowhere, since the server never had them. Items
                // with a remote id go to the delete batch or the update batch according to their
                // deleted flag.
                for (ShoppingListItem modifiedItem : modifiedItems) {
                    if (modifiedItem.shoppingListItemId == null) {
                        if (!modifiedItem.deleted) {
                            addItems.add(modifiedItem);
                        }
                    } else {
                        if (modifiedItem.deleted) {
                            delItems.add(modifiedItem);
                        } else {
                            updItems.add(modifiedItem);
                        }
                    }
                }
                NetworkAccess.Response response = null;
                try {
                    final URL url = new URL(WebServiceConstants.SHOPPING_LIST_URL);
                    // Each batch is serialized to a JSON array and URL-encoded on its own, so
                    // three separate parameters carry them.
                    response = NetworkAccess.post(
                            context, url,
                            String.format(
                                    Locale.US,
                                    "action=modify_items&access_token=%s&add_items=%s&upd_items=%s&del_items=%s",
                                    URLEncoder.encode(accessToken.token, "UTF8"),
                                    URLEncoder.encode(WebServiceDefaultGson.GSON.toJson(addItems), "UTF8"),
                                    URLEncoder.encode(WebServiceDefaultGson.GSON.toJson(updItems), "UTF8"),
                                    URLEncoder.encode(WebServiceDefaultGson.GSON.toJson(delItems), "UTF8")));
                    ModifyShoppingListItemsResult result = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()), ModifyShoppingListItemsResult.class);
                    // The server must return one new id per added item, in the same order, because
                    // the iterator pairs the nth id with the nth add item. A count mismatch
                    // throws, is caught below, and makes the method return false.
                    if (result.addItemIds.size() != addItems.size()) {
                        throw new RuntimeException("Received " + result.addItemIds.size() + " new IDs, but expected " + addItems.size() + " many");
                    } else {
                        Iterator<Long> addItemId_it = result.addItemIds.iterator();
                        for (ShoppingListItem addItem : addItems) {
                            // These ids are already written into the add items when the update and
                            // delete counts are checked. If those counts then mismatch, the method
                            // returns false but the items keep their new ids.
                            addItem.shoppingListItemId = addItemId_it.next();
                            EasyTracker.getTracker().trackEvent(
                                    "shopping_list",
                                    "entry",
                                    TrackingConstants.ShoppingListEventCategory.EventEntry.Label.assigned_id,
                                    1L, "item", addItem);
                        }
                    }
                    if (result.updItemIds.size() != updItems.size()) {
                        throw new RuntimeException("Received " + result.updItemIds.size() + " updated IDs, but expected " + updItems.size() + " many");
                    } else if (result.delItemIds.size() != delItems.size()) {
                        throw new RuntimeException("Received " + result.delItemIds.size() + " deleted IDs, but expected " + delItems.size() + " many");
                    } else {
                        // Deleted items are removed from the list and the dirty flag is cleared
                        // only once all three counts match.
                        shoppingList.purgeDeletedItems();
                        shoppingList.isDirty = false;
                        // everything went fine
                        return true;
                    }
                } catch (Exception x) {
                    // A failure is logged with the whole changed set and reported as false, so the
                    // caller makes one retry with a fresh token.
                    Log.e(TAG, "Failed to upload modified items " + modifiedItems, x);
                    return false;
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }
        }
    }

    /**
     * A list that already has a remote id and is not dirty counts as up to date, and no request is
     * made. Otherwise the local list is locked in the database, uploaded, and on success marked
     * clean and stored again.
     */
    public static synchronized boolean uploadShoppingListIfNecessary(@NonNull final Context context, @Nullable final Profile profile, @Nullable final ShoppingList shoppingList) {
        final ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(context);
        if (shoppingList == null) {
            return false;
        } else if ((shoppingList.shoppingListId != null) && !shoppingList.isDirty) {
            // the shopping list is up to date
            return true;
        } else {
            long localShoppingListId = shoppingList.localShoppingListId;
            // Polls once per second while the database reports the list as locked. The loop ends
            // as soon as lockShoppingList succeeds; isShoppingListLocked removes a lock that has
            // timed out, so the next try takes it at once. Interrupts are swallowed, so an
            // interrupted thread keeps polling.
            while (!slDb.lockShoppingList(localShoppingListId)) {
                if (slDb.isShoppingListLocked(localShoppingListId)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException x) {
                        // ignore
                    }
                }
            }
            // The finally block releases the database lock even when the upload returns false or
            // throws, so a failed sync does not leave the list locked.
            try {
                if (uploadShoppingListItems(context, profile, shoppingList)) {
                    shoppingList.isDirty = false;
                    // Storing the list persists the remote list id and the item ids assigned
                    // during the upload, together with the cleared dirty flag.
                    slDb.storeShoppingList(shoppingList);
                    return true;
                } else {
                    return false;
                }
            } finally {
                slDb.unlockShoppingList(localShoppingListId);
            }
        }
    }

    /**
     * Returns null when no token exists or both attempts fail. An empty list that parses correctly
     * is not null, so it counts as success and is returned without a retry.
     */
    public static List<Long> getShoppingListIds(@NonNull final Context context, @NonNull final Profile profile) {
        AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
        if (accessToken != null) {
            List<Long> shoppingListIds = null;
            boolean accessTokenForced = false;
            while (shoppingListIds == null) {
                shoppingListIds = getShoppingListIds(context, profile, accessToken);
                if (shoppingListIds == null) {
                    if (!accessTokenForced) {
                        accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                        accessTokenForced = true;
                    } else {
                        break;
                    }
                }
            }
            return shoppingListIds;
        } else {
            return null;
        }
    }

    /**
     * The TypeToken keeps the element type List<Long> for Gson, which a plain class literal cannot
     * express because of erasure.
     */
    private static List<Long> getShoppingListIds(@NonNull final Context context, @NonNull final Profile profile, @NonNull final AccessToken accessToken) {
        NetworkAccess.Response response = null;
        try {
            final URL url = new URL(WebServiceConstants.SHOPPING_LIST_URL);
            response = NetworkAccess.post(
                    context, url,
                    String.format(
                            Locale.US,
                            "access_token=%s&action=get_ids",
                            URLEncoder.encode(accessToken.token, "UTF8")));
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<Long> shoppingListIds
                    = WebServiceDefaultGson.GSON
                    .fromJson(new InputStreamReader(response.getInputStream(), Constants.UTF8_CHARSET),
                            new TypeToken<List<Long>>() {}.getType());
            return shoppingListIds;
        } catch (Exception x) {
            Log.e(TAG, "Failed get shopping list IDs for profile " + profile.profileId, x);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends every dirty category in its own request. A failure in one is logged and the loop moves
     * on to the next. The method returns true if at least one category was saved or deleted, so
     * with three dirty categories and one failure it still returns true and only an all-failed run
     * gives false.
     */
    private static boolean uploadModifiedCategories(@NonNull final Context context, @NonNull final AccessToken accessToken) {
        final ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(context);
        // categories need to be ordered, so assign positions based on current order
        slDb.assignCategoryPositions();
        final List<Category> dirtyCategories = slDb.getDirtyCategories();
        if (dirtyCategories.isEmpty()) {
            // no need to store nuthin'
            return true;
        } else {
            // Holds the local ids of the categories that were handled, at the same index as in
            // dirtyCategories. Slots for categories that failed keep their default 0.
            final long[] localCategoryIds = new long[dirtyCategories.size()];
            boolean hasSavedCategory = false;
            boolean hasDeletedCategory = false;
            int localCatIdsPos = 0;
            for (Category dirtyCategory : dirtyCategories) {
                NetworkAccess.Response response = null;
                try {
                    final URL url = new URL(WebServiceConstants.CATEGORY_URL);
                    if (dirtyCategory.deleted) {
                        boolean deleted = false;
                        // A remote id of 0 means the server never saw this category, so it counts
                        // as deleted without a request.
                        if (dirtyCategory.categoryId == 0L) {
                            // did not exist anyway
                            deleted = true;
                        } else {
                            response = NetworkAccess.post(
                                    context, url,
                                    "action", "delete",
                                    "access_token", accessToken.token,
                                    "id", Long.toString(dirtyCategory.categoryId));
                            Integer result = WebServiceDefaultGson.GSON
                                    .fromJson(new InputStreamReader(response.getInputStream()), int.class);
                            // Only a server answer of 1 confirms the delete. Any other value
                            // leaves this category's slot unset, so it is not purged.
                            if (result == 1) {
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            localCategoryIds[localCatIdsPos] = dirtyCategory.localCategoryId;
                            hasDeletedCategory = true;
                        }
                    } else {
                        StringBuilder dataSb = new StringBuilder();
                        dataSb.append("action=save&access_token=");
                        dataSb.append(URLEncoder.encode(accessToken.token, "UTF8"));
                        // The id is left out for categories that were never uploaded, and the
                        // category the server returns then carries the newly assigned remote id.
                        if (dirtyCategory.categoryId != 0L) {
                            dataSb.append("&id=");
                            dataSb.append(dirtyCategory.categoryId);
                        }
                        dataSb.append("&name=");
                        dataSb.append(URLEncoder.encode(dirtyCategory.categoryName, "UTF8"));
                        dataSb.append("&position=");
                        dataSb.append(dirtyCategory.position);
                        response = NetworkAccess.post(
                                context, url,
                                dataSb.toString());
                        Category returnedCategory = WebServiceDefaultGson.GSON
                                .fromJson(new InputStreamReader(response.getInputStream()), Category.class);
                        // A changed id means the server assigned a new one, which is tracked and
                        // saved locally at once so later passes send it as an update.
                        if (dirtyCategory.categoryId != returnedCategory.categoryId) {
                            dirtyCategory.categoryId = returnedCategory.categoryId;

                            EasyTracker.getTracker().trackEvent(
                                    "category",
                                    "entry",
                                    TrackingConstants.CategoryListEventCategory.EventEntry.Label.assigned_id,
                                    1L,
                                    "category", dirtyCategory);

                            slDb.saveCategory(dirtyCategory, false);
                        }
                        localCategoryIds[localCatIdsPos] = dirtyCategory.localCategoryId;
                        hasSavedCategory = true;
                    }
                } catch (Exception x) {
                    Log.e(TAG, "Failed to upload modified category " + dirtyCategory, x);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
                // The index advances outside the try block, so it stays aligned with
                // dirtyCategories even when a request throws.
                localCatIdsPos += 1;
            }
            // Both calls receive the same array, which mixes the ids of saved and deleted
            // categories and holds 0 for the ones that failed.
            if (hasDeletedCategory) {
                slDb.purgeDeletedCategories(localCategoryIds);
            }
            if (hasSavedCategory) {
                slDb.resetCategoriesDirtyFlag(localCategoryIds);
            }
            return (hasDeletedCategory || hasSavedCategory);
        }
    }

    /**
     * Sends each deleted assignment in its own request, then all non-deleted dirty assignments in
     * one batch. Assignments that fail to delete are left out of the purge, and update flags are
     * reset only when the batch is confirmed.
     */
    private static boolean uploadModifiedCategoryShoppingListItems(@NonNull final Context context, @NonNull final AccessToken accessToken) {
        // upload either new item category assignments or
        // remove deleted ones and mark them as removed
        final ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(context);
        final List<CategoryShoppingListItem> dirtyItems = slDb.getDirtyCategoryShoppingListItems();
        final ArrayList<CategoryShoppingListItem> deletedItems = new ArrayList<>();
        final ArrayList<CategoryShoppingListItem> updatedItems = new ArrayList<>(dirtyItems.size());
        for (CategoryShoppingListItem dirtyItem : dirtyItems) {
            if (dirtyItem.deleted) {
                deletedItems.add(dirtyItem);
            } else {
                updatedItems.add(dirtyItem);
            }
        }
        // The flag starts true when there is nothing to delete, so in that case the method always
        // returns true, and the purge below runs with an empty list.
        boolean hasDeletedItem = deletedItems.isEmpty();
        if (!deletedItems.isEmpty()) {
            final Iterator<CategoryShoppingListItem> deletedItem_it = deletedItems.iterator();
            while (deletedItem_it.hasNext()) {
                final CategoryShoppingListItem deletedItem = deletedItem_it.next();
                // A zero category id or item id means one side was never uploaded, so the
                // assignment is purged locally without asking the server.
                if ((deletedItem.categoryId == 0L)
                        || (deletedItem.shoppingListItemId == 0L)) {
                    // item exists only local, so nothin' for the server
                    hasDeletedItem = true;
                } else {
                    NetworkAccess.Response response = null;
                    try {
                        final URL url = new URL(WebServiceConstants.CATEGORY_URL);
                        response = NetworkAccess.post(
                                context, url,
                                "action", "remove_item",
                                "access_token", accessToken.token,
                                "category_id", Long.toString(deletedItem.categoryId),
                                "shopping_list_item_id", Long.toString(deletedItem.shoppingListItemId));
                        final int result = WebServiceDefaultGson.GSON
                                .fromJson(new InputStreamReader(response.getInputStream()), int.class);
                        if (result == 1) {
                            hasDeletedItem = true;
                        } else {
                            Log.e(TAG, "Got unknown response " + result + " from server trying to delete category item " + deletedItem);
                            // obviously something is wrong
                            deletedItem_it.remove();
                        }
                    } catch (Exception x) {
                        Log.e(TAG, "Failed to remove category item " + deletedItem, x);
                        // obviously something is wrong
                        deletedItem_it.remove();
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                }
            }
        }
        if (hasDeletedItem) {
            slDb.purgeDeletedCategoryShoppingListItems(deletedItems);
        }
        // As with deletions, the flag starts true when nothing needs saving, so the dirty-flag
        // reset below then runs with an empty list.
        boolean hasSavedItems = updatedItems.isEmpty();
        if (!updatedItems.isEmpty()) {
            NetworkAccess.Response response = null;
            try {
                final URL url = new URL(WebServiceConstants.CATEGORY_URL);
                // All updated assignments go out as one JSON array; an answer of 1 confirms the
                // whole batch.
                response = NetworkAccess.post(
                        context, url,
                        "action", "save_cat_items",
                        "access_token", accessToken.token,
                        "cat_items", WebServiceDefaultGson.GSON.toJson(updatedItems));
                int result = WebServiceDefaultGson.GSON
                        .fromJson(new InputStreamReader(response.getInputStream()), int.class);
                if (result == 1) {
                    hasSavedItems = true;
                } else {
                    Log.e(TAG, "Got unknown result code " + result + " trying to upload updated category shopping list items " + updatedItems);
                    hasSavedItems = false;
                }
            } catch (Exception x) {
                Log.e(TAG, "Failed to upload modified category shopping list items " + updatedItems, x);
                hasSavedItems = false;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        if (hasSavedItems) {
            // Dirty flags are cleared only after the server confirmed the batch, so rejected
            // assignments are sent again on the next upload.
            slDb.resetCategoryItemsDirtyFlag(updatedItems);
        }
        return (hasDeletedItem || hasSavedItems);
    }

    /**
     * Categories are uploaded before assignments, and the && skips the assignment upload when the
     * category pass returns false. When either pass fails, both run again once with a fresh token.
     */
    public static synchronized boolean uploadModifiedCategoryInformation(@NonNull final Context context, @NonNull final Profile profile) {
        AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
        if (accessToken != null) {
            boolean success = false;
            boolean accessTokenForced = false;
            while (!success) {
                // The assignment pass reads its dirty items from the database only after the
                // category pass has saved any newly assigned remote category ids there.
                success = (uploadModifiedCategories(context, accessToken)
                        && uploadModifiedCategoryShoppingListItems(context, accessToken));
                if (!success) {
                    if (!accessTokenForced) {
                        accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                        accessTokenForced = true;
                    } else {
                        return success;
                    }
                }
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * Replaces the local category set with the server's inside one SQLite transaction. The
     * transaction is committed only if every save succeeded; otherwise endTransaction rolls it
     * back and the local categories stay as they were.
     */
    private static boolean downloadCategories(@NonNull final Context context, @NonNull final AccessToken accessToken) {
        final ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(context);
        NetworkAccess.Response response = null;
        try {
            final URL url = new URL(WebServiceConstants.CATEGORY_URL);
            response = NetworkAccess.post(
                    context, url,
                    "action", "list",
                    "access_token", accessToken.token);
            List<Category> categories = WebServiceDefaultGson.GSON
                    .fromJson(new InputStreamReader(response.getInputStream()), new TypeToken<List<Category>>(){}.getType());
            boolean success = true;
            final SQLiteDatabase dbCon = slDb.getWritableDatabase();
            dbCon.beginTransaction();
            try {
                // Dirty local categories survive the delete, so edits not yet uploaded are not
                // lost by a download.
                slDb.deleteNonDirtyCategories(dbCon);
                for (Category category : categories) {
                    // Each downloaded category is given the local id already mapped to its remote
                    // id before it is saved.
                    category.localCategoryId = slDb.getLocalCategoryIdForRemoteCategoryId(dbCon, category.categoryId);
                    success &= slDb.saveCategory(dbCon, category, false);
                }
                if (success) {
                    dbCon.setTransactionSuccessful();
                }
            } finally {
                dbCon.endTransaction();
            }
            return success;
        } catch (Exception x) {
            Log.e(TAG, "Failed to download category information", x);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        // Reached only when an exception was caught, since the success path returns inside the try
        // block.
        return false;
    }

    /**
     * Maps each downloaded assignment's remote category id and item id to local ids, then stores
     * them all in one call. Unlike the category download, this runs without a transaction here.
     */
    private static boolean downloadCategoryShoppingListItems(@NonNull final Context context, @NonNull final AccessToken accessToken) {
        NetworkAccess.Response response = null;
        try {
            final URL url = new URL(WebServiceConstants.CATEGORY_URL);
            response = NetworkAccess.post(
                    context, url,
                    "action", "list_all_cat_items",
                    "access_token", accessToken.token);
            List<CategoryShoppingListItem> categoryShoppingListItems = WebServiceDefaultGson.GSON
                    .fromJson(new InputStreamReader(response.getInputStream()), new TypeToken<List<CategoryShoppingListItem>>(){}.getType());
            ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(context);
            SQLiteDatabase dbCon = slDb.getWritableDatabase();
            final boolean stored;
            try {
                for (CategoryShoppingListItem categoryShoppingListItem : categoryShoppingListItems) {
                    categoryShoppingListItem.localCategoryId
                            = slDb.getLocalCategoryIdForRemoteCategoryId(dbCon, categoryShoppingListItem.categoryId);
                    categoryShoppingListItem.localShoppingListItemId
                            = slDb.getLocalShoppingListItemIdForRemoteShoppingListItemId(dbCon, categoryShoppingListItem.shoppingListItemId);
                }
                stored = slDb.storeItemCategories(categoryShoppingListItems, false);
            } finally {
                // The database handle is passed to tryClose whether or not storing succeeds.
                slDb.tryClose(dbCon);
            }
            return stored;
        } catch (Exception x) {
            Log.e(TAG, "Failed to download category shopping list items", x);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return false;
    }

    /**
     * Downloads categories before assignments so that the local category ids exist when
     * assignments are mapped. The && skips the second step after a failure, and both steps run
     * again once with a fresh token.
     */
    public static synchronized boolean downloadCategoryInformation(@NonNull final Context context, @NonNull final Profile profile) {
        AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, profile);
        if (accessToken != null) {
            boolean success = false;
            boolean accessTokenForced = false;
            while (!success) {
                success = (downloadCategories(context, accessToken) && downloadCategoryShoppingListItems(context, accessToken));
                if (!success) {
                    if (!accessTokenForced) {
                        accessToken = UserNetworkManager.obtainFreshAccessToken(context, profile);
                        accessTokenForced = true;
                    } else {
                        return success;
                    }
                }
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * Gson fills these fields from the modify_items answer. Each list must hold exactly as many
     * ids as the matching batch that was sent, which uploadModifiedShoppingListItems checks before
     * it accepts the result.
     */
    static class ModifyShoppingListItemsResult {
        @Expose public final List<Long> addItemIds, updItemIds, delItemIds;

        public ModifyShoppingListItemsResult(List<Long> addItemIds, List<Long> updItemIds, List<Long> delItemIds) {
            this.addItemIds = addItemIds;
            this.updItemIds = updItemIds;
            this.delItemIds = delItemIds;
        }
    }

}

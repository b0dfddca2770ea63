package com.fenvator.app.sharyshop.data.bonuscards;

import android.content.Context;
import android.util.Log;

import com.fenvator.app.sharyshop.data.users.AccessToken;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.globals.WebServiceConstants;
import com.fenvator.app.sharyshop.utils.InternetAccessChecker;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.util.network.NetworkAccess;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Manager which handles all user actions on loyalty cards and manages the synchronization with the server.
 * Note that a user modification on a loyalty card is first written to the local database and marked as dirty. Dirty
 * modifications are uploaded to the server with the next synchronization request.
 */
public class BonusCardManager {

    static final String TAG = BonusCardManager.class.getSimpleName();

    private static BonusCardManager theInstance;

    /**
     * Serializes synchronizeWithServer() for this instance only. Store and delete calls take it
     * too, so a change made while a synchronization runs is stored after it, not overwritten by it.
     */
    private final transient Object synchronizationLock = new Object();

    /**
     * Each constant's action string is sent as the "action" form parameter.
     */
    public enum BonusCardManagementOperation {
        CREATE {
            @Override
            protected String getServerAction() {
                return "add";
            }
        },

        UPDATE {
            @Override
            protected String getServerAction() {
                return "update";
            }
        },

        DELETE {
            @Override
            protected String getServerAction() {
                return "delete";
            }
        };

        protected abstract String getServerAction();
    }

    private transient Context context;

    private final BonusCardDatabase bonusCardDb;

    /**
     * Creates a new bonus card manager. Note that this constructor is private as there should only be a single instance of a bonus card
     * manager. To obtain the bonus card manager instance please use its {@link #getInstance(Context)} method.
     */
    private BonusCardManager(final Context context) {
        this.context = context;
        this.bonusCardDb = BonusCardDatabase.getInstance(context);
    }

    /**
     * Creates (initially) or returns the instance of the bonus card manager.
     * @param context   The context from which to obtain the instance. Must not be null.
     * @return  The instance of the bonus card manager.
     */
    public static BonusCardManager getInstance(Context context) {
        // A class-level lock, so concurrent first calls create only one instance.
        synchronized(BonusCardManager.class) {
            if (theInstance == null) {
                theInstance = new BonusCardManager(context.getApplicationContext());
            }
            return theInstance;
        }
    }

    /**
     * Loads all available bonus cards stored in the database. The returned list is sorted by order index and name.
     * @return  The ordered (by the ordering index and name) list of all available bonus cards.
     */
    public List<BonusCard> getAllBonusCards() {
        // Soft-deleted cards are excluded, so they keep their old positions.
        List<BonusCard> resultCard = bonusCardDb.loadAllBonusCards(false);

        // Give them the correct ordering
        int i = 1;
        for(BonusCard bon : resultCard){
            // Renumbers positions to 1..n in list order. Every card whose position changes is
            // marked dirty and saved, so just reading the list can queue uploads. Example:
            // positions 2, 5, 5 become 1, 2, 3, and all three cards are saved.
            if(bon.position != i){
                bon.position = i;
                bon.dirty = true;
                storeBonusCard(bon);
            }
            i++;
        }

        return resultCard;
    }

    /**
     * Loads the bonus card with the given remote bonus card ID.
     * @param remoteBonusCardId  The remote bonus card ID of the bonus card to be loaded.
     * @return  The bonus card or null if no bonus card with the given remote bonus  card ID exists.
     */
    public BonusCard getBonusCard(long remoteBonusCardId) {
        return bonusCardDb.loadBonusCardByRemoteBonusCardId(remoteBonusCardId);
    }

    /**
     * Stores the given bonus card. If there already exists a bonus card with same local bonus card ID, it is overwritten.
     * The modification status of the bonus card will be set to dirty.
     * @param bonusCard         The bonus card to be stored.
     * @return  True if the loyalty card could be stored successfully.
     */
    public boolean storeBonusCard(BonusCard bonusCard) {
        if (bonusCard == null) {
            return false;
        }
        // Every store through this method stamps the current time and marks the card dirty.
        // Synchronization writes go to bonusCardDb directly, so they neither re-stamp the card nor
        // mark it dirty.
        bonusCard.lastModificationDate = new Date();
        bonusCard.dirty = true;
        // Only a null list gets the owner added. An existing list, even an empty one, is kept as
        // it is.
        if (bonusCard.sharedProfileIds == null) {
            bonusCard.sharedProfileIds = new ArrayList<>();
            bonusCard.sharedProfileIds.add(bonusCard.profileId);    // add the owner as shared profile ID in any case!
        }
        synchronized (synchronizationLock) {
            return bonusCardDb.storeBonusCard(bonusCard);
        }
    }

    /**
     * Marks a bonus card as deleted. It is removed locally after the next synchronization with the server.
     * @param bonusCard   The loyalty card to be deleted.
     * @return  True if the loyalty card could be marked as deleted successfully.
     */
    public boolean deleteBonusCard(BonusCard bonusCard) {
        if (bonusCard == null) {
            return false;
        }
        // Soft delete: the row stays and is removed locally only after synchronization succeeds.
        bonusCard.deleted = true;
        bonusCard.dirty = true;

        return storeBonusCard(bonusCard);
    }

    /**
     * Uploads all dirty bonus cards to the server and afterwards downloads the complete list of bonus cards.
     * @param activeProfile The profile to synchronize the bonus cards for.
     * @return True if everything worked.
     */
    public boolean synchronizeWithServer(final Profile activeProfile) {

        // Do nothing in offline mode or if active profile is unknown (in both cases we cannot synchronize with server!)
        if ((activeProfile == null) || !InternetAccessChecker.isInternetConnected(context)) {
            return false;
        }

        // Lock during synchronization so that synchronization will not get done several times
        synchronized (synchronizationLock) {

            boolean result = true;

            // The dirty cards are loaded once, before any upload starts.
            List<BonusCard> dirtyBonusCards = bonusCardDb.loadDirtyBonusCards();

            // Create, update and delete all dirty bonus cards
            for (BonusCard dirtyBonusCard : dirtyBonusCards) {
                if (dirtyBonusCard == null) {
                    Log.e(TAG, "NULL dirty bonus card found, skipping it.");
                    continue;
                }

                // deleted locally; once it is deleted on the server (or never existed there) it can be deleted locally
                if (dirtyBonusCard.deleted) {
                    boolean resultThisBonusCard = true;

                    // A card without a remote ID never reached the server, so only the local row
                    // has to be removed.
                    if (dirtyBonusCard.bonusCardId != null) {
                        resultThisBonusCard = uploadBonusCardModification(activeProfile, dirtyBonusCard, BonusCardManagementOperation.DELETE);
                    }
                    result &= resultThisBonusCard;

                    if (resultThisBonusCard) {
                        // Successful deletion on server side finally triggers deletion on local side
                        dirtyBonusCard.dirty = false;
                        result &= bonusCardDb.deleteBonusCard(dirtyBonusCard);
                    }
                }
                // created but not yet saved on the server
                else if (dirtyBonusCard.bonusCardId == null) {
                    boolean resultThisBonusCard;

                    // On success the upload writes the server-assigned ID into bonusCardId. The
                    // stored row then carries it, and later syncs take the UPDATE branch.
                    resultThisBonusCard = uploadBonusCardModification(activeProfile, dirtyBonusCard, BonusCardManagementOperation.CREATE);
                    result &= resultThisBonusCard;

                    if (resultThisBonusCard) {
                        dirtyBonusCard.dirty = false;
                        result &= bonusCardDb.storeBonusCard(dirtyBonusCard);
                    }
                }
                // edited bonus card which already exists on the server
                else {
                    boolean resultThisBonusCard;

                    resultThisBonusCard = uploadBonusCardModification(activeProfile, dirtyBonusCard, BonusCardManagementOperation.UPDATE);
                    result &= resultThisBonusCard;

                    if (resultThisBonusCard) {
                        dirtyBonusCard.dirty = false;
                        result &= bonusCardDb.storeBonusCard(dirtyBonusCard);
                    }
                }
            }

            // Finally load complete up-to-date list of bonus cards from server
            if (result) {
                result &= downloadAllBonusCards(activeProfile);
            }

            return result;
        }

    }

    /**
     * Uploads a modification of a bonus card to the server.
     * @param activeProfile  The profile for which the modification shall be done.
     * @param bonusCard  The bonus card to be modified on the server. Must not be null!
     * @param operation                 The operation to perform.
     * @return True if the card has been modified or deleted successfully. False if an error occurred i.e. no internet connection currently
     * available etc.
     */
    private boolean uploadBonusCardModification(final Profile activeProfile, final BonusCard bonusCard, final BonusCardManagementOperation operation) {
        NetworkAccess.Response response = null;
        try {
            URL url = new URL(WebServiceConstants.BONUS_CARD_URL);

            boolean authenticationAlreadyTriedAgain = false;

            // first try with a valid access token; if the request fails, retry once with a fresh one
            AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, activeProfile);
            // The loop runs at most twice: first with the cached token, then once with a fresh
            // token after any non-200 status. After a second non-200 status the body is parsed
            // anyway, and any exception there makes the method return false.
            do {
                if (response != null) {
                    response.close();
                    authenticationAlreadyTriedAgain = true;
                    accessToken = UserNetworkManager.obtainFreshAccessToken(context, activeProfile);
                }
                // Every value is URL-encoded into a form body. "UTF8" is an accepted alias for the
                // UTF-8 charset.
                response = NetworkAccess.post(context, url, String.format(Locale.US, "action=%s&access_token=%s&bonus_card=%s", URLEncoder.encode(operation.getServerAction(), "UTF8"), URLEncoder.encode(accessToken.token, "UTF8"), URLEncoder.encode(WebServiceDefaultGson.GSON.toJson(bonusCard), "UTF8")));
            } while ((response.statusCode != HttpURLConnection.HTTP_OK) && !authenticationAlreadyTriedAgain);

            // The server replies with a JSON number that is stored as the remote ID. This happens
            // for every operation, including UPDATE and DELETE.
            long result = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()), long.class);
            // Track getting a new ID at the server
            boolean trackNewlyAssignedIdStored = bonusCard.bonusCardId == null; // if there was no ID so far, this method stores an ID here!
            bonusCard.bonusCardId = result;
            if (trackNewlyAssignedIdStored) {
                // Adds tracking events for assigning an ID to a created loyalty card
                EasyTracker.getTracker().trackEvent("loyalty_card_list",
                        "entry",
                        TrackingConstants.BonusCardListEventCategory.EventEntry.Label.assigned_id,
                        1L, "card",
                        bonusCard);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload modification " + operation + " for bonus card " + bonusCard, e);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Downloads the complete list of bonus cards from the server. Note that in contrast to the uploadBonusCardModification() functionality,
     * no single modification but the complete bonus card collection is exchanged. If you need finer-grained exchange of modifications, use
     * the uploadBonusCardModification() function.
     * @param activeProfile  The profile for which the bonus cards shall be downloaded.
     * @return True if bonus cards have been downloaded successfully, false otherwise.
     */
    private boolean downloadAllBonusCards(final Profile activeProfile) {
        NetworkAccess.Response response = null;
        try {
            URL url = new URL(WebServiceConstants.BONUS_CARD_URL);

            boolean authenticationAlreadyTriedAgain = false;

            // first try with a valid access token; if the request fails, retry once with a fresh one
            AccessToken accessToken = UserNetworkManager.getValidAccessToken(context, activeProfile);
            do {
                if (response != null) {
                    response.close();
                    authenticationAlreadyTriedAgain = true;
                    accessToken = UserNetworkManager.obtainFreshAccessToken(context, activeProfile);
                }
                response = NetworkAccess.post(context, url, String.format(Locale.US, "action=download&access_token=%s", URLEncoder.encode(accessToken.token, "UTF8")));
            } while ((response.statusCode != HttpURLConnection.HTTP_OK) && !authenticationAlreadyTriedAgain);

            BonusCard[] result = WebServiceDefaultGson.GSON.fromJson(new InputStreamReader(response.getInputStream()), BonusCard[].class);
            // The server list becomes the entire local state. storeAllBonusCards replaces every
            // row in one transaction.
            bonusCardDb.storeAllBonusCards(Arrays.asList(result));

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download bonus cards", e);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}

/*
 * Drives the bonus-card list screen against the service state reached through AppHost.service(),
 * comparing what the service holds with what the list adapter shows. It signs up, opens the screen
 * from the navigation, adds cards through the edit dialog, reorders by drag, and edits and deletes
 * via the full-screen card. Other tests seed the service with a card a friend owns and shares,
 * open the screen after the saved profile is removed, and check the sharer indicator row of a card
 * shared with six profiles. Syncing is asynchronous, so checks poll with AppHost.waitFor.
 */
package com.fenvator.app.sharyshop.fragments;

import static com.fenvator.app.sharyshop.ScreenSteps.confirm;
import static com.fenvator.app.sharyshop.ScreenSteps.dialog;
import static com.fenvator.app.sharyshop.ScreenSteps.dragDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.FriendsHost;
import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.ScreenSteps;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCardManager;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import webservice.ServiceState;

@RunWith(RobolectricTestRunner.class)
public class BonusCardsListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Each test clears the singletons left by an earlier one before signing up anew.
        AppHost.dropSingletons();
    }

    /** The names of the cards the stand-in holds for the profile, in its order. */
    private static List<String> onService(long profileId) throws Exception {
        List<ServiceState.BonusCard> cards = AppHost.service().state().cardsOf(profileId);
        // Sorts by the card's position for this profile, since positions is keyed by profile id.
        // The comparator subtracts the two positions.
        cards.sort((a, b) -> a.positions.get(profileId) - b.positions.get(profileId));
        List<String> r = new ArrayList<>();
        for (ServiceState.BonusCard c : cards)
            r.add(c.name + " " + c.barcodeType + " " + c.barcode);
        return r;
    }

    /** The names shown, once every shown card has its id from the service. */
    private static List<String> shownWhenSynced(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BonusCard card = (BonusCard) list.getAdapter().getItem(i);
            // A row without a service id is not yet synced. Returning null keeps every waitFor
            // comparison false until all rows carry their ids.
            if (card.bonusCardId == null)
                return null;
            r.add(card.name);
        }
        return r;
    }

    private static void fill(View dialog, String name, String barcode) {
        ((EditText) dialog.findViewById(R.id.editText_bonus_card_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.editText_bonus_card_barcode)).setText(barcode);
    }

    /** Taps the row, then edit on the full-screen card: gives the edit screen's fields. */
    private static View edit(MainActivity main, ListView list, int row) throws Exception {
        // Clicks the row with its view, its position and the position again as the id.
        // AppHost.next is given the starting activity and yields the full-screen card activity it
        // started.
        list.performItemClick(list.getChildAt(row), row, row);
        Activity card = AppHost.next(main);
        card.findViewById(R.id.button_edit).performClick();
        // The edit screen's name field, save button and delete button are all found inside the
        // fullscreen_bonus_card container.
        return AppHost.next(card).findViewById(R.id.fullscreen_bonus_card);
    }

    @Test
    public void cardsAreAddedReorderedEditedAndDeletedOnTheService() throws Exception {
        // The signed-up profile's id is read from the service's account record, so service-side
        // card lists can be filtered by it.
        final MainActivity main = (MainActivity) AppHost.signUp("card.list@example.org", "secret1", "Card");
        final long me = AppHost.service().state().account("card.list@example.org").profileId;
        final BonusCardsListFragment screen = ScreenSteps.open(main, R.string.navigation_item_bonus_cards);
        final ListView list = screen.listView;

        // The add menu item opens the dialog tagged "edit"; saving it stores the card and sends it
        // to the service.
        shadowOf(main).clickMenuItem(R.id.action_add);
        View dialog = dialog(main.getSupportFragmentManager(), "edit");
        fill(dialog, "Bakery", "4006381333931");
        dialog.findViewById(R.id.button_save).performClick();
        // Waits for the first card to sync before adding the second, so the positions on the
        // service follow the order of adding.
        AppHost.waitFor(() -> List.of("Bakery").equals(shownWhenSynced(list)));
        shadowOf(main).clickMenuItem(R.id.action_add);
        dialog = dialog(main.getSupportFragmentManager(), "edit");
        fill(dialog, "Gym", "GYM-0042");
        dialog.findViewById(R.id.button_save).performClick();
        AppHost.waitFor(() -> List.of("Bakery", "Gym").equals(shownWhenSynced(list)));
        // The all-digit code was stored as EAN_13 and the code with letters as CODE_128, with
        // Bakery first.
        assertEquals(List.of("Bakery EAN_13 4006381333931", "Gym CODE_128 GYM-0042"), onService(me));

        // Lets pending UI work finish so the rows exist before the drag.
        ScreenSteps.settle();
        // Dragging row 0 down puts Bakery in row 1, which is the row opened for renaming.
        dragDown(list, 0);
        View fields = edit(main, list, 1);
        ((EditText) fields.findViewById(R.id.editText_bonus_card_name)).setText("Bakery Plus");
        fields.findViewById(R.id.button_save).performClick();
        ScreenSteps.settle();
        // Refreshing pulls the service state again, so the list below reflects only what reached
        // the service.
        screen.onRefresh();
        // Both the rename and the swapped order must reach the service: Gym at the first position,
        // Bakery Plus at the second.
        AppHost.waitFor(() -> List.of("Gym CODE_128 GYM-0042", "Bakery Plus EAN_13 4006381333931").equals(onService(me)));
        AppHost.waitFor(() -> List.of("Gym", "Bakery Plus").equals(shownWhenSynced(list)));

        ScreenSteps.settle();
        // Row 0 is now Gym; the delete button asks for confirmation, which confirm() accepts.
        edit(main, list, 0).findViewById(R.id.button_delete).performClick();
        confirm();
        ScreenSteps.settle();
        screen.onRefresh();
        AppHost.waitFor(() -> List.of("Bakery Plus EAN_13 4006381333931").equals(onService(me)));
        AppHost.waitFor(() -> List.of("Bakery Plus").equals(shownWhenSynced(list)));
        // Only one card is left in the local store too, not just in the list.
        assertEquals(1, BonusCardManager.getInstance(main).getAllBonusCards().size());
        assertEquals("Bakery Plus", ((TextView) list.getChildAt(0).findViewById(R.id.textView_item)).getText().toString());
    }

    @Test
    public void aCardAFriendSharesShowsUp() throws Exception {
        final MainActivity main = (MainActivity) AppHost.signUp("card.friend@example.org", "secret1", "Bea");
        final long me = AppHost.service().state().account("card.friend@example.org").profileId;
        FriendsHost ownerAccount = FriendsHost.create("card.owner@example.org", "Owner");
        final long owner = ownerAccount.id;
        String ownerToken = ownerAccount.token;
        // The owner asks for friendship and the signed-up user confirms it, making the two
        // friends.
        ownerAccount.profile("add_friendship", me);
        FriendsHost.of(AppHost.service().state().account(me)).profile("confirm_friendship", owner);
        // Posts the card straight to api/BonusCard with the owner's access token, as URL-encoded
        // JSON in a form field, shared with both the owner and this user.
        AppHost.post("api/BonusCard", "action=add&access_token=" + ownerToken + "&bonus_card=" + URLEncoder.encode(
                WebServiceDefaultGson.GSON.toJson(new BonusCard(0L, owner, null, owner, "Pharmacy", "", "EAN_13", "4006381333931", 1,
                        new Date(), new ArrayList<>(List.of(owner, me)), false, true)), "UTF-8"));

        final BonusCardsListFragment screen = ScreenSteps.open(main, R.string.navigation_item_bonus_cards);
        AppHost.waitFor(() -> List.of("Pharmacy").equals(shownWhenSynced(screen.listView)));
        BonusCard shared = BonusCardManager.getInstance(main).getAllBonusCards().get(0);
        // The shared card keeps the owner in bonusCardProfileId, while profileId is the local
        // user.
        assertEquals(owner, (long) shared.bonusCardProfileId);
        assertEquals(me, shared.profileId);
        assertEquals("Pharmacy", ((TextView) screen.listView.getChildAt(0).findViewById(R.id.textView_item)).getText().toString());
    }

    @Test
    public void cardsShowWhenTheStoredProfileFailsToLoad() throws Exception {
        final MainActivity main = (MainActivity) AppHost.signUp("card.noprofile@example.org", "secret1", "Dan");
        final long me = AppHost.service().state().account("card.noprofile@example.org").profileId;
        // Stores a card locally only; nothing is posted to the service.
        BonusCardManager.getInstance(main).storeBonusCard(new BonusCard(0L, me, null, me, "Bakery", "", "EAN_13", "4006381333931", 1,
                new Date(), new ArrayList<>(List.of(me)), false, true));
        // Removes the saved profile with a synchronous commit, so loading it fails when the screen
        // opens. The locally stored card must still be shown.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove(PreferenceConstants.PREF_PROFILE).commit();

        final BonusCardsListFragment screen = ScreenSteps.open(main, R.string.navigation_item_bonus_cards);
        ScreenSteps.settle();
        assertEquals("Bakery", ((TextView) screen.listView.getChildAt(0).findViewById(R.id.textView_item)).getText().toString());
    }

    @Test
    public void theOwnerOfACardSharedWithManyShowsHighlightedWithTheirPicture() throws Exception {
        final MainActivity main = (MainActivity) AppHost.signUp("card.many@example.org", "secret1", "Bea");
        final long me = AppHost.service().state().account("card.many@example.org").profileId;
        FriendsHost owner = FriendsHost.create("card.zed@example.org", "Zed");
        owner.profile("add_friendship", me);
        FriendsHost.of(AppHost.service().state().account(me)).profile("confirm_friendship", owner.id);
        // The card is shared with six profiles: the owner, this user and the four accounts created
        // below. Only the owner is a friend.
        ArrayList<Long> sharers = new ArrayList<>(List.of(owner.id, me));
        for (String name : new String[]{"Ann", "Ben", "Cid", "Dan"})
            sharers.add(FriendsHost.create("card." + name + "@example.org", name).id);
        // only the owner has a picture, 40 x 30
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Compresses a 40 by 30 PNG. Its width of 40 later identifies this picture on the
        // highlighted view.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        ServiceState.Account zed = AppHost.service().state().account(owner.id);
        zed.image = picture.toByteArray();
        zed.imageSeconds = System.currentTimeMillis() / 1000;
        zed.imageVersion = 1;
        AppHost.post("api/BonusCard", "action=add&access_token=" + owner.token + "&bonus_card=" + URLEncoder.encode(
                WebServiceDefaultGson.GSON.toJson(new BonusCard(0L, owner.id, null, owner.id, "Pharmacy", "", "EAN_13", "4006381333931", 1,
                        new Date(), sharers, false, true)), "UTF-8"));

        final BonusCardsListFragment screen = ScreenSteps.open(main, R.string.navigation_item_bonus_cards);
        AppHost.waitFor(() -> List.of("Pharmacy").equals(shownWhenSynced(screen.listView)));
        ScreenSteps.settle();
        ListView list = screen.listView;
        // Measures and lays out the list at a fixed 480 by 800, so the row and its indicator views
        // are sized before they are inspected.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Ann, Bea, Ben and, in the last of the four places, the owner Zed
        ViewGroup friends = (ViewGroup) list.getChildAt(0).findViewById(R.id.friendsIndicatorLayout);
        // Six profiles share the card, but the indicator row holds four views.
        assertEquals(4, friends.getChildCount());
        ImageView selected = null;
        // Finds the owner's view by its selected state rather than by its place. If several were
        // selected, the last one would be kept.
        for (int i = 0; i < friends.getChildCount(); i++)
            if (friends.getChildAt(i).isSelected())
                selected = (ImageView) friends.getChildAt(i);
        assertNotNull(selected);
        // A width of 40 shows that the owner's uploaded picture was loaded into the view.
        assertEquals(40, ((BitmapDrawable) selected.getDrawable()).getBitmap().getWidth());
    }
}

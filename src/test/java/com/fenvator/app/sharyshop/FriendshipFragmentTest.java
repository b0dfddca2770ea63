package com.fenvator.app.sharyshop;

import static com.fenvator.app.sharyshop.FriendsHost.row;
import static com.fenvator.app.sharyshop.FriendsHost.settle;
import static com.fenvator.app.sharyshop.FriendsHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.data.users.Friendship;
import com.fenvator.app.sharyshop.fragments.FriendshipFragment;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import webservice.ServiceState;

/** The friends screens: the friends list, ending a friendship, requests, search and sending a request. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipFragmentTest {
    private ServiceState state;
    private MainActivity main;
    /**
     * Acts over HTTP for the device's own account, so requests can be made or confirmed from its
     * side.
     */
    private FriendsHost me;

    @Before
    public void setUp() throws Exception {
        state = AppHost.service().state();
        // Without this step, singletons such as the friendship manager would still hold the
        // previous test's user.
        AppHost.dropSingletons();
    }

    private void signUp(String email, String name) throws Exception {
        main = (MainActivity) AppHost.signUp(email, "secret1", name);
        me = FriendsHost.of(state.account(email));
    }

    private ListView open(int page, int listId) throws Exception {
        Bundle args = new Bundle();
        // Page 0 shows the friends list; page 1 shows requests and search in android.R.id.list.
        args.putInt(FriendshipFragment.ARG_INITIAL_PAGE, page);
        main.openScreen(R.string.navigation_item_friends, args);
        settle();
        ScreenSteps.settle(); // both pages' first syncs have ended before the user acts
        return (ListView) main.findViewById(listId);
    }

    private ServiceState.Friendship only(long profileId) {
        List<ServiceState.Friendship> all = state.friendshipsOf(profileId);
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void confirmedFriendsShowWithTheirNames() throws Exception {
        signUp("list-a@friends.test", "Ada List");
        FriendsHost b = FriendsHost.create("list-b@friends.test", "Bruno List");
        FriendsHost c = FriendsHost.create("list-c@friends.test", "Cleo List");
        FriendsHost d = FriendsHost.create("list-d@friends.test", "Dora List");
        // The friendship with b is asked for by b and confirmed by the device.
        b.profile("add_friendship", me.id);
        me.profile("confirm_friendship", b.id);
        // The friendship with c goes the other way: the device asks and c confirms.
        me.profile("add_friendship", c.id);
        c.profile("confirm_friendship", me.id);
        // The request from d stays unconfirmed, so it must not count among the friends.
        d.profile("add_friendship", me.id);

        ListView list = open(0, R.id.listView_friends);
        // Two rows means only the two confirmed friendships are shown.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertNotNull(row(list, "Bruno List"));
        assertNotNull(row(list, "Cleo List"));
        assertNull(row(list, "Dora List"));
    }

    @Test
    public void endingAFriendshipRemovesItOnBothAccounts() throws Exception {
        signUp("end-a@friends.test", "Ada End");
        FriendsHost b = FriendsHost.create("end-b@friends.test", "Bert End");
        b.profile("add_friendship", me.id);
        me.profile("confirm_friendship", b.id);
        ListView list = open(0, R.id.listView_friends);
        AppHost.waitFor(() -> row(list, "Bert End") != null);

        // Tapping a friend opens that row's own menu, whose delete item then asks for
        // confirmation.
        View row = tap(list, "Bert End");
        settle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_context_menu).getVisibility());
        row.findViewById(R.id.textView_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHost.waitFor(() -> only(b.id).requestDate == null);
        AppHost.waitFor(() -> row(list, "Bert End") == null);
        Friendship[] theirs = WebServiceDefaultGson.GSON.fromJson(b.profile("friendships", 0), Friendship[].class);
        assertEquals(me.id, theirs[0].getOtherProfileId(b.id));
        assertNull(theirs[0].requestDate);
    }

    @Test
    public void incomingRequestsShowAndAreAcceptedOrRejected() throws Exception {
        signUp("req-a@friends.test", "Ada Req");
        FriendsHost b = FriendsHost.create("req-b@friends.test", "Bela Req");
        FriendsHost c = FriendsHost.create("req-c@friends.test", "Cyd Req");
        b.profile("add_friendship", me.id);
        c.profile("add_friendship", me.id);
        ListView list = open(1, android.R.id.list);
        AppHost.waitFor(() -> row(list, "Bela Req") != null && row(list, "Cyd Req") != null);
        // The first row of the requests page is the header for pending requests.
        assertEquals(main.getString(R.string.title_pending_friends),
                ((TextView) list.getChildAt(0).findViewById(R.id.textView_header)).getText().toString());

        // Rejecting c clears that request's date, as ending a friendship does.
        tap(list, "Cyd Req").findViewById(R.id.textView_reject).performClick();
        AppHost.waitFor(() -> only(c.id).requestDate == null);
        ScreenSteps.settle(); // the reject's sync has ended, as the user sees before the next tap
        // The accept is tapped only after the reject's sync is done, so the two syncs don't
        // overlap.
        tap(list, "Bela Req").findViewById(R.id.textView_accept).performClick();
        AppHost.waitFor(() -> only(b.id).confirmDate != null);

        AppHost.waitFor(() -> row(list, "Bela Req") == null && row(list, "Cyd Req") == null);
        ListView friends = (ListView) main.findViewById(R.id.listView_friends);
        AppHost.waitFor(() -> row(friends, "Bela Req") != null);
        // b sent the request, so the device is the right-hand profile of the friendship.
        assertEquals(me.id, only(b.id).rightProfileId);
    }

    /** Runs a search from the search row as the keyboard's search key does, and waits for its result. */
    private void search(ListView list, String text) throws Exception {
        // Used for its layout only, so that the search row exists as a child of the list; the
        // returned row is not needed.
        row(list, "");
        EditText field = (EditText) list.findViewById(R.id.editText_friends_search);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for at least three entries; with a single match the first test expects exactly
        // three.
        AppHost.waitFor(() -> list.getAdapter().getCount() >= 3);
    }

    @Test
    public void peopleAreFoundByPartOfTheirNameOrByEmail() throws Exception {
        signUp("find-a@friends.test", "Ada Find");
        FriendsHost.create("find-q@friends.test", "Quirinus Zephyr");
        FriendsHost.create("find-x@friends.test", "Xanthe Moorcroft");
        ListView list = open(1, android.R.id.list);

        // "Ze" is a piece from the middle of a name, and the lower-case "zep" below checks that
        // case does not matter.
        search(list, "Ze");
        assertEquals(3, list.getAdapter().getCount());
        search(list, "zep");
        AppHost.waitFor(() -> row(list, "Quirinus Zephyr") != null);
        // Searching by e-mail must find only that account, so Quirinus has to leave the results.
        search(list, "find-x@friends.test");
        AppHost.waitFor(() -> row(list, "Xanthe Moorcroft") != null && row(list, "Quirinus Zephyr") == null);
    }

    @Test
    public void aRequestToAFoundUserArrivesOnTheirAccount() throws Exception {
        signUp("send-a@friends.test", "Ada Send");
        FriendsHost b = FriendsHost.create("send-b@friends.test", "Boris Send");
        ListView list = open(1, android.R.id.list);
        search(list, "send-b@friends.test");
        AppHost.waitFor(() -> row(list, "Boris Send") != null);

        row(list, "Boris Send").findViewById(R.id.textView_request).performClick();
        AppHost.waitFor(() -> !state.friendshipsOf(b.id).isEmpty());
        AppHost.waitFor(() -> main.getString(R.string.friendship_requested_short).contentEquals(
                ((TextView) row(list, "Boris Send").findViewById(R.id.textView_request)).getText()));

        Friendship[] theirs = WebServiceDefaultGson.GSON.fromJson(b.profile("friendships", 0), Friendship[].class);
        assertEquals(1, theirs.length);
        // The device sent the request, so it is the left profile and b is the right one.
        assertEquals(me.id, theirs[0].leftProfileId);
        assertEquals(b.id, theirs[0].rightProfileId);
        assertNotNull(theirs[0].requestDate);
        // The request stays pending: it has a request date and no confirm date.
        assertNull(theirs[0].confirmDate);
    }
}

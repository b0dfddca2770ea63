package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.fragments.ShoppingListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import webservice.ServiceState;

@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {
    /** The photo: "select image" in the dialog, answered by the gallery with a 60x40 picture file. */
    private static void pickPicture(MainActivity main) throws Exception {
        // Item 1 of the dialog that opens must be the gallery choice, or the assert on ACTION_PICK
        // below fails.
        main.findViewById(R.id.imageView_user).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picture is 60 wide and 40 high, so a quarter turn shows up as a width of 40.
        File picture = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Delivers the gallery's answer straight to the activity, as if the user had chosen the
        // file.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Each pass runs posted work and animations, and the wait ends once the image view turns
        // selected.
        AppHost.waitFor(() -> {
            FriendsHost.settle();
            return main.findViewById(R.id.imageView_user).isSelected();
        });
    }

    @Test
    public void nameNewPasswordAndPhotoReachTheServiceAndTheNextSignIn() throws Exception {
        final String email = "edit-a@profile.test";
        // Clears caches left by an earlier test, so sign-up builds fresh database helpers for this
        // account.
        AppHost.dropSingletons();
        MainActivity main = (MainActivity) AppHost.signUp(email, "secret1", "Ada Edit");
        ServiceState.Account account = AppHost.service().state().account(email);
        // Kept so that the check after the save can tell whether the hash has changed.
        String oldHash = account.passwordHash;
        main.openScreen(R.string.navigation_item_profile, null);
        FriendsHost.settle();

        ((EditText) main.findViewById(R.id.editText_user_name)).setText("Ada Edited");
        ((EditText) main.findViewById(R.id.editText_pass)).setText("newsecret2");

        pickPicture(main);

        main.findViewById(R.id.button_save).performClick();
        // The test takes the switch to the shopping list as the sign that the save has finished.
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShoppingListFragment);

        assertEquals("Ada Edited", account.name);
        assertNotNull(account.image);
        assertNotEquals(oldHash, account.passwordHash);
        assertEquals("Ada Edited", Profile.loadFromPreferences(main).name);
        assertTrue(main.getFileStreamPath("profile_img.png").exists());
        // A fresh sign-in with the new password must give the same profile, which shows the
        // service stored the new hash.
        UserNetworkManager.ProfileLoadResult next = UserNetworkManager.login(main, email, "newsecret2");
        assertEquals(account.profileId, next.profile.profileId);
        assertNotNull(next.accessToken);
    }

    @Test
    public void aPhotoPickedAfterComingBackToTheScreenOutlastsARotation() throws Exception {
        final String email = "edit-b@profile.test";
        AppHost.dropSingletons();
        MainActivity main = (MainActivity) AppHost.signUp(email, "secret1", "Bo Edit");
        // Goes from profile to categories and back, so that the picture is picked on a profile
        // screen restored from the back stack.
        main.openScreen(R.string.navigation_item_profile, null);
        FriendsHost.settle();
        ScreenSteps.open(main, R.string.navigation_item_categories);
        main.onBackPressed();
        FriendsHost.settle();

        pickPicture(main);
        // Recreation happens after the pick and before the save, so the picture must be kept in
        // saved state.
        final MainActivity rotated = (MainActivity) AppHost.recreate(main);
        rotated.findViewById(R.id.button_save).performClick();
        AppHost.waitFor(() -> rotated.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShoppingListFragment);

        assertNotNull(AppHost.service().state().account(email).image);
    }

    @Test
    public void aRotatedPhotoIsSentRotatedAfterTheDeviceTurns() throws Exception {
        final String email = "edit-c@profile.test";
        AppHost.dropSingletons();
        MainActivity main = (MainActivity) AppHost.signUp(email, "secret1", "Cy Edit");
        main.openScreen(R.string.navigation_item_profile, null);
        FriendsHost.settle();

        pickPicture(main);
        // Rotating swaps the picture's sides, so it becomes 40 wide and 60 high.
        main.findViewById(R.id.imageView_rotate).performClick();
        ScreenSteps.settle();
        final MainActivity rotated = (MainActivity) AppHost.recreate(main);
        rotated.findViewById(R.id.button_save).performClick();
        AppHost.waitFor(() -> rotated.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShoppingListFragment);

        byte[] sent = AppHost.service().state().account(email).image;
        assertEquals(40, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }
}

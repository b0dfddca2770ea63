/*
 * Exercises the screen that follows a new sign-up, where the user enters a name and may pick a
 * profile picture. Each test signs up a fresh e-mail account through the login screen and
 * continues on the screen that opens next. Names are entered and sent by clicking the next button
 * and idling the main looper. A picture is picked by answering the gallery intent with a PNG
 * written to the cache directory, after which the test waits for mHasNewImage. The checks cover
 * refused names, what reaches the service and local storage, and that the picked bitmap survives
 * recreating the activity.
 */
package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import webservice.ServiceState;

@RunWith(RobolectricTestRunner.class)
public class SetUserNameImageActivityTest {
    /** Signs up a new e-mail account and gives the name screen that follows. */
    private static SetUserNameImageActivity nameScreen(String email) throws Exception {
        // A new e-mail is used each time, so the sign-up creates the account and moves on to the
        // name screen.
        LoginActivity login = LoginActivityTest.startLogin();
        LoginActivityTest.submit(login, email, "secret1");
        AppHost.waitFor(login::isFinishing);
        return (SetUserNameImageActivity) AppHost.next(login);
    }

    private static void next(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.editText_user_name)).setText(name);
        screen.findViewById(R.id.button_next).performClick();
        // Idling runs whatever the click posted, so a refusal or a started task is in effect
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyOrEmailNameIsRefused() throws Exception {
        SetUserNameImageActivity screen = nameScreen("noname@example.org");
        // A name of only spaces and a name equal to the account's e-mail must both be refused.
        next(screen, "  ");
        next(screen, "noname@example.org");
        assertFalse(screen.isFinishing());
        assertNull(MainActivityTest.asked(screen));
        // The service's name for the account stays empty, so neither refused name was sent.
        assertEquals("", AppHost.service().state().account("noname@example.org").name);
    }

    /** Picks a picture from the gallery on the name screen and waits until it is the new image. */
    private static void pick(final SetUserNameImageActivity screen) throws Exception {
        screen.findViewById(R.id.imageView_user).performClick();
        // Item 1 of the dialog is the gallery choice, which must start an ACTION_PICK request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 600×300 PNG is written, so the screen has an actual image file to decode from
            // the returned URI.
            Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The image is handled in the background; mHasNewImage being set marks it as taken.
        AppHost.waitFor(() -> screen.mHasNewImage);
    }

    @Test
    public void nameAndPickedImageReachTheService() throws Exception {
        final SetUserNameImageActivity screen = nameScreen("pia@example.org");
        pick(screen);

        next(screen, "Pia");
        AppHost.waitFor(screen::isFinishing);
        // Once the name is accepted, the screen finishes and asks for MainActivity.
        assertEquals(MainActivity.class.getName(), MainActivityTest.asked(screen));
        ServiceState.Account account = AppHost.service().state().account("pia@example.org");
        assertEquals("Pia", account.name);
        // The picked picture must reach the service's account record and also be saved locally as
        // profile_img.png.
        assertNotNull(account.image);
        assertTrue(screen.getFileStreamPath("profile_img.png").exists());
    }

    @Test
    public void aPickedImageStaysShownWhenTheDeviceTurns() throws Exception {
        SetUserNameImageActivity screen = nameScreen("turn.pia@example.org");
        pick(screen);

        SetUserNameImageActivity turned = (SetUserNameImageActivity) AppHost.recreate(screen);
        ImageView shown = (ImageView) turned.findViewById(R.id.imageView_user);
        // assertSame requires the view to show the very bitmap held in mProfileImage after
        // recreation, not a copy.
        assertSame(turned.mProfileImage, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }
}

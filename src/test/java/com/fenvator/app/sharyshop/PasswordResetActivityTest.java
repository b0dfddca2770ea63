/*
 * Opens password-reset links the way the system would and follows them to the end. A link is
 * resolved through the manifest's intent filters and then started as an explicit intent. The first
 * test requests a reset token through UserNetworkManager, opens the link the service produced,
 * sets a new password, and signs in with it on the login screen that follows. The second opens a
 * link that carries no token and expects the screen to finish with an error toast.
 */
package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvator.app.sharyshop.data.users.UserNetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetActivityTest {
    /** Opens the link as the system does, through the manifest's intent filters. */
    private static PasswordResetActivity open(String link) throws Exception {
        // Called first so the service exists before the link is resolved or the activity starts.
        AppHost.service();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Fails with a NullPointerException below if no activity's intent filter matches the link.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Setting the resolved class name makes the intent explicit, so AppHost.start launches
        // exactly the activity the filters chose.
        intent.setClassName(app, info.activityInfo.name);
        return (PasswordResetActivity) AppHost.start(intent);
    }

    @Test
    public void linkSetsTheNewPasswordForTheNextSignIn() throws Exception {
        AppHost.signUp("reset@example.org", "oldpass", "Reset");
        assertTrue(UserNetworkManager.requestPasswordResetToken(RuntimeEnvironment.getApplication(), "reset@example.org"));
        final PasswordResetActivity reset = open(AppHost.service().state().lastResetLink());
        ((EditText) reset.findViewById(R.id.editText_pass)).setText("newpass");
        ViewGroup form = (ViewGroup) reset.findViewById(R.id.editText_pass).getParent();
        // The submit control is found as the last child of the password field's parent, not by id;
        // a new last child in that layout would change what is clicked.
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The reset runs as a background task; mProgressDlg going back to null marks its end, and
        // the result dialog is shown after that.
        AppHost.waitFor(() -> reset.mProgressDlg == null);

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reset.getString(R.string.message_password_was_reset_please_login), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final LoginActivity login = (LoginActivity) AppHost.next(reset);
        // Signing in with the new password must start a login task and then succeed, which proves
        // the service stored it.
        assertTrue(LoginActivityTest.submit(login, "reset@example.org", "newpass"));
        AppHost.waitFor(login::isFinishing);
        assertEquals(SetUserNameImageActivity.class.getName(), MainActivityTest.asked(login));
    }

    @Test
    public void linkWithoutTokenShowsTheError() throws Exception {
        PasswordResetActivity reset = open("https://shop.example/SharedSwappingListBackend/PasswordReset/");
        // Without a token the screen finishes already while starting, and the error reaches the
        // user only as a toast.
        assertTrue(reset.isFinishing());
        assertEquals(reset.getString(R.string.err_failed_reading_password_reset_token), ShadowToast.getTextOfLatestToast());
    }
}

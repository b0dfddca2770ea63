/*
 * Covers the login screen's ways in: e-mail sign-up, e-mail sign-in with a wrong and then a right
 * password, Google and Facebook sign-in, and the password-reset request. Tests see the service
 * through the state of AppHost.service(), and a login task counts as running while mProgressDlg is
 * set. A finished login is judged by the activity it asks for next and by the access token and
 * profile it saves to preferences. The Facebook session and the facebook.account system property
 * are static, so both are cleared around every test.
 */
package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Session;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.users.AccessToken;
import com.fenvator.app.sharyshop.data.users.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import webservice.ServiceState;
import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private WebServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so that tests can compare what the app saved with the account records in
        // the service's state.
        service = AppHost.service();
        forgetFacebookSession();
    }

    @After
    public void tearDown() throws Exception {
        // facebookSignsInOnlyWithAnAccount sets this property; clearing it lets later Facebook
        // clicks find no account again.
        System.clearProperty("facebook.account");
        forgetFacebookSession();
    }

    /** The Facebook stand-in's session is static: login screens of earlier tests still listen to it. */
    private static void forgetFacebookSession() throws ReflectiveOperationException {
        // Sets the static activeSession field to null through reflection, so no session is left
        // active for the next test's login screen to pick up.
        Field active = Session.class.getDeclaredField("activeSession");
        active.setAccessible(true);
        active.set(null, null);
    }

    static LoginActivity startLogin() throws Exception {
        // Called first so the service is there before LoginActivity is created.
        AppHost.service();
        return (LoginActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Fills in the e-mail form and submits it; true when a login task started. */
    static boolean submit(LoginActivity login, String email, String password) {
        // Clicking this button comes before filling in the fields; the e-mail and password fields
        // are then found on the screen.
        login.findViewById(R.id.button_signin_own).performClick();
        ((EditText) login.findViewById(R.id.editText_email)).setText(email);
        ((EditText) login.findViewById(R.id.editText_pass)).setText(password);
        // performLogin is called directly with a null view. It either starts the login task, which
        // sets mProgressDlg, or refuses the input and leaves it null.
        login.performLogin(null);
        return login.mProgressDlg != null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static Profile loggedIn(final LoginActivity login) throws Exception {
        // The login screen finishes once sign-in succeeds; before that, neither the next activity
        // nor the stored token can be checked.
        AppHost.waitFor(login::isFinishing);
        // Every successful sign-in in these tests, including one with a known name, asks for the
        // name and image screen next.
        assertEquals(SetUserNameImageActivity.class.getName(), MainActivityTest.asked(login));
        assertNotNull(AccessToken.loadFromPreferences(login));
        return Profile.loadFromPreferences(login);
    }

    @Test
    public void newEmailCreatesTheAccountAndAsksForTheName() throws Exception {
        // With no stored profile, starting MainActivity must hand over to LoginActivity, which is
        // the first activity it asks for.
        final Activity login = AppHost.next(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertEquals(LoginActivity.class, login.getClass());
        submit((LoginActivity) login, "new@example.org", "secret1");
        AppHost.waitFor(() -> login.isFinishing());

        Activity next = AppHost.next(login);
        assertEquals(SetUserNameImageActivity.class, next.getClass());
        ServiceState.Account account = service.state().account("new@example.org");
        assertNotNull(account);
        assertEquals("new@example.org", Profile.loadFromPreferences(next).email);
        // the first sync: the new account's shopping list, stored locally
        long listId = service.state().shoppingListsOf(account.profileId).get(0).shoppingListId;
        assertEquals(Long.valueOf(listId), ShoppingListDatabase.getInstance(next).loadShoppingList(1).shoppingListId);
    }

    @Test
    public void knownEmailNeedsItsPasswordAndAnEmptyOneSendsNothing() throws Exception {
        AppHost.signUp("again@example.org", "secret1", "Again");
        final LoginActivity login = startLogin();
        // An empty e-mail must not start a login task, so mProgressDlg stays null.
        assertFalse(submit(login, "", "secret1"));

        assertTrue(submit(login, "again@example.org", "wrong1"));
        // The task's end is marked by mProgressDlg going back to null; only then is the error
        // dialog shown.
        AppHost.waitFor(() -> login.mProgressDlg == null);
        assertEquals(login.getString(R.string.err_profile_wrong_password), message(ShadowAlertDialog.getLatestAlertDialog()));
        // A wrong password keeps the login screen open, so the same instance can be submitted
        // again below.
        assertFalse(login.isFinishing());

        submit(login, "again@example.org", "secret1");
        assertEquals("Again", loggedIn(login).name);
    }

    @Test
    public void googleAccountFromThePickerSignsIn() throws Exception {
        LoginActivity login = startLogin();
        login.findViewById(R.id.button_signin_google).performClick();
        // The Google button must start the system account picker for a result; the test then
        // answers it as the picker would, with the chosen account's name.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", pick.intent.getAction());
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gina@example.org"));

        Profile profile = loggedIn(login);
        assertEquals("gina@example.org", profile.email);
        assertEquals("google", profile.externalTokenType);
        // The token saved in the profile must be the one the service recorded for the account
        // under "google".
        assertEquals(service.state().account("gina@example.org").externalTokens.get("google"), profile.externalToken);
    }

    @Test
    public void facebookSignsInOnlyWithAnAccount() throws Exception {
        LoginActivity login = startLogin();
        login.findViewById(R.id.button_signin_facebook).performClick();
        // Runs anything the click posted; with no facebook.account set, no login task may start
        // and the screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(login.mProgressDlg);
        assertFalse(login.isFinishing());

        // With the account set, the same button now signs in and creates the account under that
        // e-mail.
        System.setProperty("facebook.account", "fay@example.org");
        login.findViewById(R.id.button_signin_facebook).performClick();
        Profile profile = loggedIn(login);
        assertEquals("fay@example.org", profile.email);
        assertEquals(service.state().account("fay@example.org").externalTokens.get("facebook"), profile.externalToken);
    }

    @Test
    public void forgotPasswordAsksThenTheServiceSendsTheLink() throws Exception {
        AppHost.signUp("forgot@example.org", "secret1", "Forgot");
        final LoginActivity login = startLogin();
        login.findViewById(R.id.textView_forgot_password).performClick();
        // With the e-mail field empty, the forgot-password link only asks for the e-mail and sends
        // nothing.
        assertEquals(login.getString(R.string.err_login_password_reset_please_enter_email), message(ShadowAlertDialog.getLatestAlertDialog()));

        // Noted first, so the check at the end shows that this request made the service issue a
        // new link.
        String before = service.state().lastResetLink();
        ((EditText) login.findViewById(R.id.editText_email)).setText("forgot@example.org");
        login.findViewById(R.id.textView_forgot_password).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.fmt_s_body_really_reset_password_for_email_s, "forgot@example.org"), message(confirm));
        // The reset is only requested once the confirmation's positive button is pressed and the
        // posted work has run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.waitFor(() -> login.mProgressDlg == null);
        assertEquals(login.getString(R.string.fmt_s_login_request_password_reset_link_sent_to_email_s, "forgot@example.org"),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNotEquals(before, service.state().lastResetLink());
    }
}

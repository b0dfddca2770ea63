/*
 * Handles a password reset link. onCreate and onNewIntent both pull a reset token out of the
 * incoming intent URI, and the screen closes with a toast when no token can be read. The user then
 * types a new password, and performPasswordReset sends it with the token on a background task
 * while a non-cancelable progress dialog blocks the screen. On success a dialog sends the user to
 * the login screen; on failure a toast lets them try again with the same token.
 */
package com.fenvator.app.sharyshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;

public class PasswordResetActivity extends TrackedActionBarActivity {
    static final String TAG = PasswordResetActivity.class.getSimpleName();

    /**
     * Used to parse password reset links. Two forms are matched: the backend's password reset
     * path and a short "reset" alias. In both, the last path segment is the reset token.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(0);
    static {
        // The codes 1 and 2 given here are the cases parseResetToken switches on; any other URI
        // matches as NO_MATCH and closes the screen.
        URI_MATCHER.addURI("shop.example", "/SharedSwappingListBackend/PasswordReset/*", 1);
        URI_MATCHER.addURI("reset", "/*", 2);
    }

    /** Token parsed out of link */
    String mResetToken;
    /**
     * The progress dialog now showing, or null when none is; only showProgressDlg and
     * hideProgressDlg change it.
     */
    ProgressDialog mProgressDlg;

    EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        parseResetToken();
        mPassword = (EditText) findViewById(R.id.editText_pass);
    }

    private void parseResetToken() {
        // Cleared first, so a later link that fails to parse never leaves the previous link's
        // token in place.
        mResetToken = "";
        final Intent intent = getIntent();
        final Uri intentUri = intent.getData();

        final int matchUriId = URI_MATCHER.match(intentUri);
        if (matchUriId == UriMatcher.NO_MATCH) {
            Log.e(TAG, "Failed matching URI " + intentUri);
            Toast.makeText(this, R.string.err_failed_reading_password_reset_token, Toast.LENGTH_LONG).show();
            finish();
        } else {
            switch (matchUriId) {
                case 1:
                    // Backend password reset link
                    mResetToken = intentUri.getLastPathSegment();
                    break;

                case 2:
                    // Short "reset" alias link
                    mResetToken = intentUri.getLastPathSegment();
                    break;
            }

            // An empty last segment ends the screen the same way an unmatched URI does, so no
            // reset request is built from it here.
            if (mResetToken.length() == 0) {
                Log.e(TAG, "Failed getting reset token from URI " + intentUri);
                Toast.makeText(this, R.string.err_failed_reading_password_reset_token, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because parseResetToken reads getIntent() and would otherwise
        // parse the link that started the screen.
        setIntent(intent);
        parseResetToken();
    }

    public void performPasswordReset(View v) {
        // Surrounding whitespace is trimmed, so a password of only spaces counts as empty and just
        // shakes the field without any network call.
        final String password = mPassword.getText().toString().trim();
        if (password.length() == 0) {
            // password field is not filled, notify user
            Utils.shakeView(mPassword);
        } else {
            // Perform the actual reset (this might involve some network access)
            new ParallelAsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    showProgressDlg();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    return UserNetworkManager.resetForgottenPassword(PasswordResetActivity.this, mResetToken, password);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    hideProgressDlg();
                    // A null result from the network call is treated as a failed reset.
                    if (result == null)
                        result = false;

                    if (!result) {
                        // The reset failed
                        Toast.makeText(PasswordResetActivity.this, R.string.err_failed_resetting_password, Toast.LENGTH_SHORT).show();
                    } else {
                        // Success! Show a message to the user
                        new AlertDialog.Builder(PasswordResetActivity.this)
                                .setTitle(R.string.title_reset_password)
                                .setMessage(R.string.message_password_was_reset_please_login)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Go to the login activity
                                        Intent intent = new Intent(PasswordResetActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }.execute();
        }
    }

    void showProgressDlg() {
        // Any dialog still showing is dismissed first, so repeated calls leave only one dialog,
        // the one tracked in mProgressDlg.
        hideProgressDlg();
        mProgressDlg = ProgressDialog.show(this, getString(R.string.title_please_wait), getString(R.string.body_please_wait_for_network));
        // Neither back nor an outside tap can close it; it goes away only through hideProgressDlg,
        // which onPostExecute calls.
        mProgressDlg.setCancelable(false);
        mProgressDlg.setCanceledOnTouchOutside(false);
    }

    void hideProgressDlg() {
        // Exceptions from dismiss are swallowed and the field is cleared either way, so calling
        // this with no dialog or twice in a row does nothing more.
        try {
            if (mProgressDlg != null)
                mProgressDlg.dismiss();
        } catch (Exception e) {
        }
        mProgressDlg = null;
    }
}

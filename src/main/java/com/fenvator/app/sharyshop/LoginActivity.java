/*
 * Lets a user sign in with email and password, a Google account or Facebook, and each of the three
 * routes ends in a LoginTask. onCreate first reads or creates a stored non-negative random number,
 * which picks the A/B description text and image, then wires the listeners and the Facebook
 * lifecycle helper; each lifecycle method forwards to that helper. Google sign-in runs from the
 * account picker through onActivityResult to a token fetch inside a LoginTask. Facebook sign-in
 * arrives through session state callbacks, and an AtomicBoolean lets only one task start per
 * opened session. LoginTask shows a non-cancelable progress dialog, then in the background logs in
 * and sets up the shopping list, bonus cards and friendships; on success it saves the profile and
 * token and opens SetUserNameImageActivity.
 */
package com.fenvator.app.sharyshop;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.data.bonuscards.BonusCardManager;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingList;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListDatabase;
import com.fenvator.app.sharyshop.data.shoppinglists.ShoppingListNetworkManager;
import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager.ProfileLoadResult;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants.LoginCategory;
import com.fenvator.app.sharyshop.ui.BackButtonEditText;
import com.fenvator.app.sharyshop.ui.ExpandCollapseAnimation;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts all three sign-in routes and the password-reset request; it is its own click listener and
 * back-button listener for the two credential fields.
 */
public class LoginActivity extends TrackedActionBarActivity implements View.OnClickListener,
        BackButtonEditText.OnBackButtonListener {
  static final String TAG = LoginActivity.class.getSimpleName();
  /**
   * Passed to the Play Services update dialog; an OK result for it leads to a second availability
   * check.
   */
  static final int REQUEST_CODE_RESOLVE_GPLAY_ERR = 9000;
  /**
   * Tags the account picker result, which onActivityResult turns into a token fetch.
   */
  static final int REQUEST_CODE_PICK_GOOGLE_ACCOUNT = 9001;
  /**
   * Used for both Play Services recovery paths; onActivityResult has no branch for it, so its
   * result goes to super and the Facebook helper.
   */
  static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 9002;
  /**
   * Becomes true only when the fade-in animation ends, and is kept in the saved state, so a
   * recreated activity shows the text without fading it again.
   */
  boolean mRandomTextHasFadedIn;
  View mOwnSigninLayout;
  BackButtonEditText mEmail;
  BackButtonEditText mPassword;
  Button mSigninOwnButton;
  Button mSigninGoogleButton;
  /**
   * Shared by LoginTask and the password-reset task; it is null whenever no dialog is held.
   */
  ProgressDialog mProgressDlg;
  /**
   * Facebook UI Lifecycle helper
   */
  private UiLifecycleHelper facebookUiHelper;
  /**
   * Facebook login state callback.
   */
  private final Session.StatusCallback facebookCallback = new Session.StatusCallback() {

    @Override
    public void call(Session session, SessionState state, Exception exception) {
      onFacebookSessionStateChange(session, state, exception);
    }
  };
  /**
   * Global random number for A/B testing.
   */
  int randomNumber;
  /**
   * Whether we are using Google Play Services or not.
   */
  boolean gPlayAvailable;
  /**
   * Whether one Facebook login is underway or not.
   */
  final AtomicBoolean facebookLoginUnderway = new AtomicBoolean(false);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_login);
    // Must run before setupRandomContent, which indexes both arrays with randomNumber.
    setupRandomNumber();
    // The returned map is attached to the login_start event below, so the chosen variant is
    // recorded with it.
    Map<String, String> randomContent = setupRandomContent();

    findViewById(R.id.textView_forgot_password).setOnClickListener(this);
    mSigninGoogleButton = (Button) findViewById(R.id.button_signin_google);
    mSigninGoogleButton.setOnClickListener(this);
    mEmail = (BackButtonEditText) findViewById(R.id.editText_email);
    mPassword = (BackButtonEditText) findViewById(R.id.editText_pass);
    mEmail.setBackButtonListener(this);
    mPassword.setBackButtonListener(this);
    mSigninOwnButton = (Button) findViewById(R.id.button_signin_own);
    mOwnSigninLayout = findViewById(R.id.layout_signin_own);
    mSigninOwnButton.setOnClickListener(this);
    // Any editor action on the password field, not only "done", starts the login and consumes the
    // event. A hardware Enter comes as a press and a release, and only the press logs in.
    mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event means a soft-keyboard action; a key event logs in only on ACTION_DOWN, so
        // the matching ACTION_UP does not start a second task.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
          performLogin(null);
        return true;
      }
    });

    // Setup Facebook login...
    facebookUiHelper = new UiLifecycleHelper(this, facebookCallback);
    // The helper keeps the Facebook session across recreation, so it gets the saved state here and
    // every later lifecycle call.
    facebookUiHelper.onCreate(savedInstanceState);

    LoginButton facebookButton = (LoginButton) findViewById(R.id.button_signin_facebook);
    // Asks for the email address besides the public profile when the Facebook button opens a
    // session.
    facebookButton.setReadPermissions("public_profile", "email");
    facebookButton.setOnClickListener(this);

    // Tracking...
    EasyTracker.getTracker().trackEvent("Login",
        "login_start",
        TrackingConstants.LoginCategory.EventLoginStart.Label.started, 1,
        "random_number", randomNumber,
        "random_content", randomContent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Shows the update dialog when needed on every resume, and hides or shows the Google button to
    // match the current state.
    checkGooglePlayAvailability(true);
    Session ac = Session.getActiveSession();
    // Replays the state of an active session that is already open or closed, so a change that
    // happened while the activity was away is still handled; facebookLoginUnderway keeps this
    // replay from starting a second login while one is running.
    if (ac != null && (ac.isOpened() || ac.isClosed())) {
      onFacebookSessionStateChange(ac, ac.getState(), null);
    }
    facebookUiHelper.onResume();

    // Fade in the login description string.
    if (!mRandomTextHasFadedIn) {
      View tv = findViewById(R.id.textView_login_desc);
      if (tv != null) {
        // Alpha starts at 0 so the delayed animation fades the text in from fully transparent.
        ViewHelper.setAlpha(tv, 0);
        ViewPropertyAnimator
            .animate(tv)
            .alpha(1.0f)
            .setStartDelay(Constants.LOGIN_DESCRIPTION_FADE_IN_DELAY_MILLIS)
            .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
            .setListener(new Animator.AnimatorListener() {

              @Override
              public void onAnimationStart(Animator animation) {
              }

              @Override
              public void onAnimationRepeat(Animator animation) {
              }

              @Override
              public void onAnimationEnd(Animator animation) {
                // Only a finished animation sets the flag; until then, every resume runs the fade
                // again.
                mRandomTextHasFadedIn = true;
              }

              @Override
              public void onAnimationCancel(Animator animation) {
              }
            }).start();
      }
    }
  }

  @Override
  protected void onPause() {
    facebookUiHelper.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    facebookUiHelper.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    facebookUiHelper.onSaveInstanceState(outState);

    // The key is prefixed with the class name so it cannot clash with keys the superclass or the
    // Facebook helper put in the same bundle.
    String prefix = getClass().getName();
    outState.putBoolean(prefix + ".randomTextHasFadedIn", mRandomTextHasFadedIn);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    String prefix = getClass().getName();
    // getBoolean returns false when the key is missing, and false means fade again.
    mRandomTextHasFadedIn = savedInstanceState.getBoolean(prefix + ".randomTextHasFadedIn");
  }

  /**
   * Checks that Google Play is installed. If not, attempts to recover.
   */
  private void checkGooglePlayAvailability(boolean showUpdateDialog) {
    // Returns SUCCESS or an error code; only SUCCESS counts as available below.
    int gPlayAvailableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Only the "update required" code opens a dialog, and only when asked, so the re-check after
    // the dialog cannot reopen it.
    if (gPlayAvailableResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        && showUpdateDialog) {
      try {
        GooglePlayServicesUtil.showErrorDialogFragment(gPlayAvailableResult, this,
            REQUEST_CODE_RESOLVE_GPLAY_ERR);
      } catch (Exception e) {
        // A dialog that fails to show is logged and ignored; the availability flag is still set
        // below.
        Log.e(TAG, "Failed to update Google Play Services", e);
      }
    }

    gPlayAvailable = (gPlayAvailableResult == ConnectionResult.SUCCESS);
    // INVISIBLE rather than GONE, so the layout keeps the button's space and does not shift.
    mSigninGoogleButton.setVisibility(gPlayAvailable ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_RESOLVE_GPLAY_ERR) {
      if (resultCode == RESULT_OK) {
        // Checks again without a dialog; the button appears if the update made the service
        // available.
        checkGooglePlayAvailability(false);
      }
    } else if (requestCode == REQUEST_CODE_PICK_GOOGLE_ACCOUNT) {
      if (resultCode == RESULT_OK) {
        // The picker returns the chosen account name in the standard AccountManager extra.
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        EasyTracker.getTracker().trackEvent("Login",
            "google_login",
            TrackingConstants.LoginCategory.EventGoogleLogin.Label.account_chosen, 1,
            "accountName", accountName);
        getTokenForGoogleAccount(accountName);
      } else if (resultCode == RESULT_CANCELED) {
        // A cancelled picker shows a hint; any other non-OK result is ignored.
        Toast.makeText(this, R.string.err_login_need_google_account, Toast.LENGTH_SHORT).show();
      }
    } else {
      // Every other request code goes to super and then to the Facebook helper, which needs the
      // result to finish a Facebook login.
      super.onActivityResult(requestCode, resultCode, data);
      facebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

  }

  /**
   * Retrieves currently set random seed for A/B testing.
   */
  @SuppressLint("CommitPrefEdits")
  private void setupRandomNumber() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The number is made once and then reused, so the same user sees the same variant on every
    // launch.
    if (prefs.contains(PreferenceConstants.PREF_RANDOM_NUMBER)) {
      randomNumber = prefs.getInt(PreferenceConstants.PREF_RANDOM_NUMBER, 0);
    } else {
      SharedPreferences.Editor editor = prefs.edit();
      // Masking with Integer.MAX_VALUE keeps the low 31 bits, giving 0 to 2147483647; for example,
      // a long of -1 masks to 2147483647.
      randomNumber = (int) (new Random().nextLong() & Integer.MAX_VALUE); // Random non-negative
                                                                          // value.
      editor.putInt(PreferenceConstants.PREF_RANDOM_NUMBER, randomNumber);
      Utils.applyEditor(editor);
    }
  }

  /**
   * Sets up random content:
   * <ul>
   * <li>selects a random content</li>
   * <li>collects its name and related information</li>
   * <li>assigns the information to the appropriate views</li>
   * </ul>
   * 
   * @return content description for {@link EasyTracker}
   */
  private Map<String, String> setupRandomContent() {
    Map<String, String> randomContent = new HashMap<String, String>();
    Resources res = getResources();

    randomContent.put("random_selection_alg", "flattened");
    randomContent.put("random_selection_order", "description,image");

    // Description text set.
    String[] descs = res.getStringArray(R.array.login_descriptions);
    // With 17 as the number and 5 descriptions, 17 % 5 = 2 picks the third text.
    String desc = descs[randomNumber % descs.length];
    Utils.setTextView(this, R.id.textView_login_desc, desc);
    randomContent.put("login_description", desc);

    // Image set.
    TypedArray ta = res.obtainTypedArray(R.array.login_description_images);
    // Dividing by the description count before the modulo makes each number below descriptions ×
    // images map to its own pair. With 17, 5 descriptions and 4 images: 17 / 5 = 3 and 3 % 4 = 3,
    // giving the pair (2, 3).
    int taIdx = (randomNumber / descs.length) % ta.length(); // Ensure the two tables are
                                                             // desynched.
    TypedValue tv = ta.peekValue(taIdx);
    // Used as the tracked name when the entry has no string and no drawable field below matches.
    String drawableString = tv.toString(); // Fall back to the string representation.
    // An entry that holds no string is a resource reference, so its id is looked up by reflection
    // among the static fields of R.drawable to get a readable name for tracking.
    if (Utils.isNullOrEmpty(tv.string)) {
      int resId = tv.resourceId;
      // If resource and not string, try to translate resource to R.drawable.NAME.
      for (Field f : R.drawable.class.getFields()) {
        try {
          // The fields are static, so null is passed as the instance; a match ends the scan with
          // that field's name.
          if (f.getInt(null) == resId) {
            drawableString = f.getName();
            break;
          }
        } catch (IllegalAccessException | IllegalArgumentException e) {
          // A field that cannot be read is tracked and skipped, and the scan goes on.
          EasyTracker.getTracker().trackExceptionEvent(
              "Login",
              "login_start",
              LoginCategory.EventLoginStart.Label.error, 1, e);
        }
      }
    } else
      drawableString = tv.string.toString();

    randomContent.put("login_description_image", drawableString);
    // The drawable is loaded whatever the name lookup found; the name only feeds tracking.
    Drawable d = ta.getDrawable(taIdx);
    ImageView iv = (ImageView) findViewById(R.id.imageView_login_desc);
    iv.setImageDrawable(d);
    // The TypedArray is recycled after its last use, the getDrawable call above.
    ta.recycle();
    return randomContent;
  }

  /**
   * Performs login.
   */
  public void performLogin(View view) {
    // Retrieve credentials.
    final String email = mEmail.getText().toString().trim();
    // Both fields are trimmed, so spaces at either end of the password are dropped before sending.
    final String password = mPassword.getText().toString().trim();
    // The empty email field is shaken first; the task starts only when both fields hold text after
    // trimming.
    if (email.length() == 0)
      Utils.shakeView(mEmail);
    else if (password.length() == 0)
      Utils.shakeView(mPassword);
    else
      new LoginTask() {
        // Runs in doInBackground and uses the captured final copies of the trimmed credentials.
        protected ProfileLoadResult performLogin() {
          return UserNetworkManager.login(activity, email, password);
        }
      }.execute();
  }

  /**
   * Displays the progress dialog.
   */
  void showProgressDlg() {
    // Any earlier dialog is dismissed first, so only one dialog is held at a time.
    hideProgressDlg();
    mProgressDlg = ProgressDialog.show(this, getString(R.string.title_please_wait),
        getString(R.string.body_please_wait_for_network));
    // The user cannot dismiss it; it goes away only when hideProgressDlg runs in a task's
    // onPostExecute.
    mProgressDlg.setCancelable(false);
    mProgressDlg.setCanceledOnTouchOutside(false);
  }

  /**
   * Hides the progress dialog.
   */
  void hideProgressDlg() {
    // dismiss can throw when the window is already gone; the error is dropped and the field is
    // cleared anyway.
    try {
      if (mProgressDlg != null) {
        mProgressDlg.dismiss();
      }
    } catch (Exception ignored) {
    }
    mProgressDlg = null;
  }

  /**
   * Collapses the own sign-in layout if it is visible, otherwise goes back.
   */
  @Override
  public void onBackPressed() {
    // While the credential fields are expanded, back collapses them instead of leaving the
    // activity.
    if (mOwnSigninLayout.getVisibility() == View.VISIBLE) {
      hideOwnSignInLayout();
    } else
      super.onBackPressed();
  }

  /**
   * Runs the collapse over the platform medium animation time, then closes the soft keyboard for
   * the focused view.
   */
  private void hideOwnSignInLayout() {
    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(mOwnSigninLayout, getResources()
        .getInteger(android.R.integer.config_mediumAnimTime), ExpandCollapseAnimation.Type.COLLAPSE);
    mOwnSigninLayout.startAnimation(anim);

    View v = getCurrentFocus();
    if (v != null) {
      // A null focused view means there is no window token to pass, so the keyboard step is
      // skipped.
      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Collapses the own sign-in layout when back is pressed in one of its fields.
   */
  @Override
  public boolean onBackClickedInEditText(EditText editText) {
    if (mOwnSigninLayout.getVisibility() == View.VISIBLE) {
      hideOwnSignInLayout();
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Only tracks the click; the login itself starts from the Facebook session state callback.
      case R.id.button_signin_facebook:
        EasyTracker.getTracker().trackEvent("Login",
            "facebook_login",
            LoginCategory.EventFacebookLogin.Label.started, 1);
        break;
      case R.id.button_signin_google:
        signinGoogle();
        break;
      case R.id.button_signin_own:
        // Animate the layout...
        View layout = findViewById(R.id.layout_signin_own);
        ExpandCollapseAnimation anim = new ExpandCollapseAnimation(layout, getResources()
            .getInteger(android.R.integer.config_mediumAnimTime), ExpandCollapseAnimation.Type.EXPAND);
        anim.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // And focus on the first element and bring up a keyboard.
            mEmail.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mEmail, InputMethodManager.SHOW_IMPLICIT);
          }
        });
        layout.startAnimation(anim);
        break;
      case R.id.textView_forgot_password:
        forgotPassword();
        break;
    }
  }

  /**
   * Handles "I forgot my password" button.
   */
  private void forgotPassword() {
    final String email = mEmail.getText().toString().trim();
    // Without an email only an instruction dialog appears, and focus moves to the email field; no
    // request is sent.
    if (email.length() == 0) {
      new AlertDialog.Builder(this).setTitle(R.string.title_reset_password)
          .setMessage(R.string.err_login_password_reset_please_enter_email)
          .setNeutralButton(R.string.ok, null).show();
      mEmail.requestFocus();
    } else {
      // The trimmed email is shown in the confirmation, and only "yes" sends the request.
      new AlertDialog.Builder(this).setTitle(R.string.title_reset_password)
          .setMessage(getString(R.string.fmt_s_body_really_reset_password_for_email_s, email))
          .setNegativeButton(R.string.no, null)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // The network call runs in the background, with the shared progress dialog shown in
              // onPreExecute.
              new ParallelAsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                  showProgressDlg();
                };

                @Override
                protected Boolean doInBackground(Void... params) {
                  return UserNetworkManager.requestPasswordResetToken(
                      LoginActivity.this, email);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                  hideProgressDlg();
                  // A null result counts as failure, so the failure dialog is shown.
                  if (result == null ? false : result)
                    new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.title_reset_password)
                        .setMessage(
                            getString(
                                R.string.fmt_s_login_request_password_reset_link_sent_to_email_s,
                                email))
                        .setNeutralButton(R.string.ok, null).show();
                  else
                    new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.title_reset_password)
                        .setMessage(
                            R.string.err_login_request_password_reset_failed)
                        .setNeutralButton(R.string.ok, null).show();
                };

              }.execute();
            }
          }).show();
    }
  }

  /**
   * Starts signing in with a Google account.
   */
  private void signinGoogle() {
    // The button is invisible in this case, so this path is tracked as an error and does nothing
    // else.
    if (!gPlayAvailable) {
      EasyTracker.getTracker().trackErrorEvent("Login",
          "google_login",
          LoginCategory.EventGoogleLogin.Label.error, 1, "GPlay is not available");
      return;
    }

    EasyTracker.getTracker().trackEvent("Login",
        "google_login",
        LoginCategory.EventGoogleLogin.Label.started, 1);
    // Limits the picker to Google accounts; the null arguments leave it with no preselected
    // account and no further account filter.
    String[] accountTypes = new String[] { "com.google" };
    Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null,
        null, null, null);
    startActivityForResult(intent, REQUEST_CODE_PICK_GOOGLE_ACCOUNT);
  }

  /**
   * Retrieves the Google account token in an async task and logs in with it.
   */
  private void getTokenForGoogleAccount(String accountName) {
    // Both the token fetch and the server login run inside the task's doInBackground, so the
    // blocking getToken call stays off the UI thread.
    new LoginTask() {
      // Stays 0 for a recoverable error, so onPostExecute shows no dialog and
      // handleGoogleLoginException's recovery UI is left on its own.
      int errorCode;

      private String getToken() {
        try {
          String scope = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
          // The audience scope asks for an ID token meant for the app's server, which
          // loginWithGoogleToken sends on.
          return GoogleAuthUtil.getToken(LoginActivity.this, accountName, scope);
        } catch (UserRecoverableAuthException e) {
          // The user can recover from this, so show some UI in the activity.
          Log.w(TAG, "Recoverably failed to authenticate Google account", e);
          EasyTracker.getTracker().trackExceptionEvent("Login",
              "google_login",
              LoginCategory.EventGoogleLogin.Label.recoverable_auth_error, 1, e);
          // Called from the background thread; the method switches to the UI thread itself.
          handleGoogleLoginException(e);
        } catch (GoogleAuthException e) {
          errorCode = R.string.err_failed_to_login_google_account_auth_failure;
          Log.e(TAG, "Failed to authenticate Google account", e);
          EasyTracker.getTracker().trackExceptionEvent("Login",
              "google_login",
              LoginCategory.EventGoogleLogin.Label.auth_error, 1, e);
        } catch (IOException e) {
          errorCode = R.string.err_failed_to_login_google_account_please_check_network;
          Log.e(TAG, "Failed get Google token", e);
          EasyTracker.getTracker().trackExceptionEvent("Login",
              "google_login",
              LoginCategory.EventGoogleLogin.Label.error, 1, e);
        }
        // Every caught exception ends here, so a null token means failure and errorCode tells
        // which kind.
        return null;
      }

      @Override
      protected ProfileLoadResult performLogin() {
        String googleToken = getToken();
        final ProfileLoadResult result;
        if (googleToken != null) {
          EasyTracker.getTracker().trackEvent("Login",
              "google_login",
              LoginCategory.EventGoogleLogin.Label.token_received, 1,
              "accountName", accountName);
          // The account name goes along with the token to the server login.
          result = UserNetworkManager.loginWithGoogleToken(activity, accountName, googleToken);
        } else {
          EasyTracker.getTracker().trackEvent("Login",
              "google_login",
              LoginCategory.EventGoogleLogin.Label.auth_error, 1,
              "accountName", accountName,
              "error", "token is null",
              "errorString",
              errorCode != 0 ? activity.getString(errorCode) : "");
          // Null profile and token make the three setup steps skip this result, and onPostExecute
          // shows errorCode unless it is 0.
          result = new ProfileLoadResult(null, null, errorCode);
        }
        return result;
      }
    }.execute();
  }

  public void handleGoogleLoginException(final Exception e) {
    // This may be called from a background thread, so the dialog
    // creation code runs on the UI thread.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Dialog dialog;
        // GooglePlayServicesAvailabilityException is a subclass of UserRecoverableAuthException,
        // so it must be tested first or the intent branch would take it.
        if (e instanceof GooglePlayServicesAvailabilityException) {
          // The Google Play services APK is old, disabled, or not present.
          // Show a dialog created by Google Play services that allows
          // the user to update the APK
          int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
          dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, LoginActivity.this,
              REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
          dialog.show();
        } else if (e instanceof UserRecoverableAuthException) {
          // Unable to authenticate, but the user can fix this.
          // Forward the user to an activity in Google Play services.
          Intent intent = ((UserRecoverableAuthException) e).getIntent();
          // The result comes back under the recovery code, which onActivityResult passes on to
          // super and the Facebook helper.
          startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        }
        EasyTracker.getTracker().trackExceptionEvent("Login",
            "google_login",
            LoginCategory.EventGoogleLogin.Label.recoverable_auth_error, 1, e);
      }
    });

  }

  /**
   * Handle Facebook's session state changes.
   * 
   * @param session Facebook session
   * @param state Facebook session state
   * @param exception exception, null if not exceptional
   */
  private void onFacebookSessionStateChange(final Session session, SessionState state,
      Exception exception) {
    // Only the opened and closed states are handled; other states pass without action.
    if (state.isOpened()) {
      // Only the caller that flips the flag from false to true goes on, so a replay from onResume
      // during a running login does nothing.
      if (facebookLoginUnderway.compareAndSet(false, true)) {
        String fbAccessToken = session.getAccessToken();
        Log.i(TAG, "Logged in.");
        // An opened session without a token shows a toast, and no server login is tried.
        if (fbAccessToken == null) {
          Toast.makeText(this, R.string.err_failed_to_login_facebook_account, Toast.LENGTH_SHORT)
              .show();
          EasyTracker.getTracker().trackEvent("Login",
              "facebook_login",
              LoginCategory.EventFacebookLogin.Label.auth_error, 1);
        } else {
          EasyTracker.getTracker().trackEvent("Login",
              "facebook_login",
              LoginCategory.EventFacebookLogin.Label.token_received, 1);

          // Finally, try to log in.
          final String fbAT = fbAccessToken;
          new LoginTask() {
            @Override
            protected ProfileLoadResult performLogin() {
              return UserNetworkManager.loginWithFacebookToken(LoginActivity.this, fbAT);
            }

            @Override
            protected void onPostExecute(ProfileLoadResult result) {
              // A missing result, profile or token counts as failure; errorStringId is looked up
              // only when set, otherwise the text "<unknown>" is tracked.
              if (result == null || result.profile == null || result.accessToken == null) {
                String errorString = "<unknown>";
                if (result != null && result.errorStringId != 0)
                  errorString = getString(result.errorStringId);
                EasyTracker.getTracker().trackErrorEvent("Login",
                    "facebook_login",
                    LoginCategory.EventFacebookLogin.Label.error, 1,
                    "server_login_error: " + errorString);
                // Always sign out of the Facebook account when no Shary account is
                // created/exists.
                session.closeAndClearTokenInformation();
              }
              // The shared handling comes next: it saves and moves on, or shows the error dialog.
              super.onPostExecute(result);
              // Cleared only after the result is handled, so the next opened session can start a
              // new login.
              facebookLoginUnderway.set(false);
            }
          }.execute();
        }
      }
    } else if (state.isClosed()) {
      // A closed session is only logged and tracked; the activity stays on screen.
      Log.i(TAG, "Logged out...");
      EasyTracker.getTracker().trackEvent("Login",
          "facebook_login",
          LoginCategory.EventFacebookLogin.Label.logged_out, 1);
    }
  }

  /**
   * Each subclass supplies just performLogin; the dialog, the setup chain and the result handling
   * are shared. As an inner class it reaches the activity's dialog methods.
   */
  abstract class LoginTask extends ParallelAsyncTask<Void, Void, ProfileLoadResult> {
    protected final Activity activity;

    public LoginTask() {
      // Holds the outer activity for network managers, singletons and preferences in every
      // subclass.
      activity = LoginActivity.this;
    }

    @Override
    protected void onPreExecute() {
      showProgressDlg();
    };

    /**
     * Final so that no subclass can skip the setup chain. Each step passes a failed result through
     * unchanged; the first step that fails returns a new error result with a null profile and
     * token, so every later step skips. For example, a failed shopping list download yields
     * err_network, and the bonus card and friendship syncs then do nothing.
     */
    @Override
    protected final ProfileLoadResult doInBackground(Void... params) {
      ProfileLoadResult result = performLogin();
      result = setupLocalShoppingList(result);
      result = setupLocalBonusCardManager(result);
      result = setupLocalFriendshipManager(result);
      return result;
    }

    /**
     * Login mechanism.
     * 
     * @return profile and access information, and in case of error the error string id. An error
     *         string id of 0 means success. Null means a more generic error, e.g. "please try
     *         again later".
     */
    protected abstract ProfileLoadResult performLogin();

    /**
     * Downloads the default shopping list for the account.
     */
    private ProfileLoadResult setupLocalShoppingList(ProfileLoadResult result) {
      if (result != null && result.profile != null && result.accessToken != null) {
        ShoppingListDatabase slDb = ShoppingListDatabase.getInstance(activity);
        ShoppingList sl;
        long slId; // ID of the downloaded shopping list.
        // Local ID 1 is the slot for the downloaded or newly created list.
        final long TARGET_ID = 1; // Local ID of the default shopping list.
        // Step 1: check if we have any dirty shopping list locally stored that is not yet synched
        // with the server.
        sl = slDb.loadShoppingList(TARGET_ID);
        // A stored list 1 that is dirty is left alone and nothing is downloaded, so local changes
        // not yet on the server are kept.
        if (sl == null || !(sl.isDirty)) {
          // Step 2: get the list of shopping lists for the given user.
          List<Long> serverShoppingListIds = ShoppingListNetworkManager.getShoppingListIds(activity,
              result.profile);
          // A null id list means the request failed; an empty list means the user has none,
          // handled in the else branch.
          if (serverShoppingListIds == null) {
            return new ProfileLoadResult(null, null, R.string.err_network);
          }
          // Step 3: Download (first) list from server if the user has one.
          if (serverShoppingListIds.size() > 0) { // Download first one, if available otherwise,
                                                  // create a new one.
            slId = serverShoppingListIds.get(0);
            sl = ShoppingListNetworkManager.downloadShoppingList(activity, result.profile, slId);
            if (sl == null) {
              return new ProfileLoadResult(null, null, R.string.err_network);
            }
            // The server list is stored under local ID 1, whatever its server ID.
            sl.localShoppingListId = TARGET_ID;
            if (!slDb.storeShoppingList(sl)) {
              return new ProfileLoadResult(null, null, R.string.err_internal_error_please_try_again);
            }
          } else {
            // A user with no lists on the server gets a new one, stored under the same local ID.
            sl = ShoppingListNetworkManager.createShoppingList(activity, result.profile);
            if (sl == null) {
              return new ProfileLoadResult(null, null, R.string.err_network);
            }
            sl.localShoppingListId = TARGET_ID;
            slDb = ShoppingListDatabase.getInstance(activity);
            if (!slDb.storeShoppingList(sl)) {
              return new ProfileLoadResult(null, null, R.string.err_internal_error_please_try_again);
            }
          }
        }
      }
      return result;
    }

    /**
     * Synchronizes the friendship manager with the server.
     */
    private ProfileLoadResult setupLocalFriendshipManager(ProfileLoadResult result) {
      if (result != null && result.profile != null && result.accessToken != null) {
        final FriendshipManager friendshipManager = FriendshipManager.getInstance(activity);
        // A false return from the sync becomes a network error and ends the login as a failure.
        if (!friendshipManager.synchronizeWithServer(result.profile)) {
          return new ProfileLoadResult(null, null, R.string.err_network);
        }
      }
      return result;
    }

    /**
     * Synchronizes the bonus card manager with the server.
     */
    private ProfileLoadResult setupLocalBonusCardManager(ProfileLoadResult result) {
      if (result != null && result.profile != null && result.accessToken != null) {
        final BonusCardManager bonusCardManager = BonusCardManager.getInstance(activity);
        // Runs before the friendship sync; a false return becomes a network error, so the
        // friendship sync is skipped.
        if (!bonusCardManager.synchronizeWithServer(result.profile)) {
          return new ProfileLoadResult(null, null, R.string.err_network);
        }
      }
      return result;
    }

    /**
     * Stores the logged in profile and continues, or shows the error.
     * 
     * @param result login result
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onPostExecute(ProfileLoadResult result) {
      // A null from the chain becomes an unknown-profile error, so the user always sees an error
      // dialog.
      if (result == null)
        result = new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);

      hideProgressDlg();
      if (result.profile != null && result.accessToken != null) {
        // Clean up prefs for re-setup.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The invalid-profile flag is cleared before the new profile and token are saved.
        editor.putBoolean(PreferenceConstants.PREF_INVALID_PROFILE, false);
        Utils.applyEditor(editor);
        result.profile.saveToPreferences(activity);
        result.accessToken.saveToPreferences(activity);
        EasyTracker
            .getTracker()
            .trackEvent(
                "profile",
                "create",
                TrackingConstants.ProfileEventCategory.EventCreate.Label.success,
                1,
                "email", result.profile.email);

        Intent intent = new Intent(activity, SetUserNameImageActivity.class);
        startActivity(intent);
        // The login activity finishes, so back from the next screen does not return to it.
        finish();
      } else if (result.errorStringId != 0) {
        // getString and the dialog can throw once the activity has finished; such an error is
        // logged instead of crashing.
        try {
          EasyTracker
              .getTracker()
              .trackErrorEvent("profile",
                  "create",
                  TrackingConstants.ProfileEventCategory.EventCreate.Label.error, 1,
                  getString(result.errorStringId));
          new AlertDialog.Builder(activity).setTitle(R.string.title_error)
              .setMessage(result.errorStringId).setCancelable(false)
              .setNeutralButton(R.string.ok, null).show();
        } catch (Exception e) {
          Log.e(TAG, "Failed to show error, possibly activity is gone", e);
        }
      }
    }

  }
}

/*
 * Lets the user change the profile's name, password and picture, then uploads the change. The
 * profile comes from preferences, or after recreation from the bundle built in
 * onSaveFragmentInstanceState and handed back by SharyShopFragment. The picture shown comes from
 * an image held in memory, from the file profile_img_new.png, or from a download of the profile's
 * image URL; every picked or rotated image passes through onNewImage, which sets hasNewImage and
 * profileImage. Saving checks the name, hashes any new password and uploads in the background,
 * then stores the returned profile and goes back.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.globals.ImageConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.ImageUiHelper;
import com.fenvator.app.sharyshop.ui.ProgressDialogHelper;
import com.fenvator.app.sharyshop.ui.RoundHighlightedImageView;
import com.fenvator.app.sharyshop.utils.ImageUtils;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.PasswordHashHelper;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class EditProfileFragment extends SharyShopFragment implements ImageUiHelper.OnImageChangedListener, View.OnClickListener {
    static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * Edited in place: uploadModifiedProfile writes the new name, and any new salt and hash, into
     * this object before the upload starts.
     */
    Profile profile;
    /**
     * Set only by onNewImage or from saved state; it decides whether the upload sends profileImage
     * and whether a successful result replaces profile_img.png.
     */
    boolean hasNewImage;
    /**
     * The picked image, rotated if the user rotated it; it is set only in onNewImage or from saved
     * state, so a downloaded picture never lands here and cannot be rotated.
     */
    Bitmap profileImage;
    /**
     * True while an upload runs; it is saved with the state so a rebuilt view keeps the save
     * button disabled.
     */
    boolean saveButtonDisabled;

    /**
     * Faded in when the download of the stored picture yields no bitmap before any bitmap was
     * shown.
     */
    Drawable defaultUserImage;
    ImageUiHelper imgUiHelper;

    EditText edUserName;
    EditText edPassword;
    EditText edEmail;
    RoundHighlightedImageView ivUser;
    View vRotateImage;
    Button btnSave;

    /**
     * Every key starts with the class name, and onCreate reads them back under the same keys.
     * SharyShopFragment calls this both when state is saved while the view lives and when the view
     * is destroyed.
     */
    @Override
    public void onSaveFragmentInstanceState(Bundle outState) {
        final String key = this.getClass().getName();

        outState.putParcelable(key + ".profile", profile);
        outState.putBoolean(key + ".hasNewImage", hasNewImage);
        outState.putParcelable(key + ".profileImage", profileImage);
        outState.putBoolean(key + ".saveButtonDisabled", saveButtonDisabled);

        // Save the image UI's state:
        imgUiHelper.saveState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since SharyShopFragment reads the saved bundle there and
        // getSavedFragmentInstanceState would otherwise return null after a recreation.
        super.onCreate(savedInstanceState);

        final Bundle savedState = getSavedFragmentInstanceState();
        final Activity activity = getActivity();
        defaultUserImage = activity.getResources().getDrawable(R.drawable.default_user);

        imgUiHelper = new ImageUiHelper();
        // With saved state the edited values win over preferences, so unsent edits survive
        // recreation; only a fresh start loads the stored profile.
        if (savedState != null) {
            final String key = this.getClass().getName();
            profile = savedState.getParcelable(key + ".profile");
            hasNewImage = savedState.getBoolean(key + ".hasNewImage");
            profileImage = savedState.getParcelable(key + ".profileImage");
            saveButtonDisabled = savedState.getBoolean(key + ".saveButtonDisabled");

            // Restore the image UI's state:
            imgUiHelper.restoreState(savedState);
        } else {
            // Load profile data from storage
            profile = Profile.loadFromPreferences(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getSavedFragmentInstanceState();
        final Activity activity = getActivity();

        final View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        edUserName = (EditText) rootView.findViewById(R.id.editText_user_name);
        edPassword = (EditText) rootView.findViewById(R.id.editText_pass);
        edEmail = (EditText) rootView.findViewById(R.id.editText_email);
        ivUser = (RoundHighlightedImageView) rootView.findViewById(R.id.imageView_user);
        vRotateImage = rootView.findViewById(R.id.imageView_rotate);
        btnSave = (Button) rootView.findViewById(R.id.button_save);

        // The password field is not filled, so an untouched field later means no new password.
        edUserName.setText(profile.name);
        edEmail.setText(profile.email);
        edEmail.setOnKeyListener(null);
        ivUser.setOnClickListener(this);
        vRotateImage.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // The button follows saveButtonDisabled, which stays true if the view is rebuilt while an
        // upload runs.
        btnSave.setEnabled(!saveButtonDisabled);

        // An unsent picked image is shown again from profileImage, which holds any rotation the
        // user made. Only without it is the image read back from profile_img_new.png, as picked.
        // If decodeStream returns null, onNewImage ignores it.
        if (hasNewImage && profileImage != null) {
            onNewImage(profileImage);
        } else if (hasNewImage) {
            InputStream is = null;
            try {
                is = activity.openFileInput("profile_img_new.png");
                onNewImage(BitmapFactory.decodeStream(is));
                is.close();
            } catch (IOException e) {
                // If opening or closing the file throws, the stream is closed when it was opened
                // and a toast reports that the image could not be read.
                Log.e(TAG, "Failed loading new image", e);
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                Toast.makeText(activity, R.string.err_could_not_read_image, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without a picked image the stored picture is downloaded and cached as
            // profile_img.png; with no image URL the view keeps what the layout gives it.
            if (profile.imageUrl != null) {
                // Download the picture for display:
                imgUiHelper.downloadImage(activity, profile, profile.imageUrl,
                        "profile_img.png", new ImageUiHelper.OnImageChangedListener() {

                            // False until a bitmap has been shown, so only the first bitmap fades
                            // in, later ones are set directly, and a null result after a shown
                            // bitmap leaves it in place.
                            boolean hasLoadedImage;

                            @Override
                            public void onNewImage(Bitmap bitmap) {
                                // Once a picture is picked, hasNewImage is true and every download
                                // result is dropped, so a late download cannot cover the new
                                // image.
                                if (!hasNewImage) {
                                    // If we have no new image then actually set the new one
                                    if (bitmap != null) {
                                        if (!hasLoadedImage) {
                                            ImageUtils.fadeInImageFromTransparent(
                                                    ivUser, bitmap, ImageConstants.DEFAULT_PROFILE_IMAGE_FADE_IN_MILLIS);
                                            hasLoadedImage = true;
                                        } else {
                                            ivUser.setImageBitmap(bitmap);
                                        }
                                    } else {
                                        if (!hasLoadedImage) {
                                            ImageUtils.fadeInImageFromTransparent(
                                                    ivUser, defaultUserImage, ImageConstants.DEFAULT_PROFILE_IMAGE_FADE_IN_MILLIS);
                                        }
                                    }
                                }
                            }
                        });
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        // FriendshipFragment, through setupActionBarTabs, switches the action bar to tab mode, so
        // this screen sets standard mode back.
        final ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public void onResume() {
        // Tracked on each resume, so coming back to this screen counts as another show.
        super.onResume();
        // Tracking
        EasyTracker.getTracker().trackEvent(
                "screen",
                "show",
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.profile,
                1L,
                "");
    }

    /**
     * Uploads modified profile to the server.
     */
    private void uploadModifiedProfile() {
        // Nothing happens once the fragment has left its activity. Each check below returns before
        // any upload starts; only a password hash can already have been written into profile when
        // a later step fails.
        final Activity activity = getActivity();
        if (activity != null) {
            // Check if profile loaded
            if (profile == null) {
                Toast.makeText(activity, R.string.err_failed_loading_profile, Toast.LENGTH_SHORT).show();
                return;
            }

            // Check user name
            final String newName = edUserName.getText().toString().trim();
            // An empty name, or one that matches the e-mail address pattern, shakes the field and
            // stops; for example a name of only spaces trims to "" and is refused.
            if (newName.length() == 0 || Patterns.EMAIL_ADDRESS.matcher(newName).matches()) {
                Utils.shakeView(edUserName);
                return;
            }

            // Determine if new password was set
            final String newPassword = edPassword.getText().toString().trim();
            // A blank or spaces-only entry keeps the old password; hasNewPassword is then false
            // and uploadProfile is told so.
            final boolean hasNewPassword = newPassword.length() > 0;

            if (hasNewPassword) {
                // Hash the password
                try {
                    final Pair<String, String> passwordSaltAndHash = PasswordHashHelper.generatePasswordHash(newPassword);
                    // The pair's first value is stored as the salt and the second as the hash;
                    // when one of the caught exceptions is thrown nothing is assigned and the
                    // upload is skipped.
                    profile.passwordSalt = passwordSaltAndHash.first;
                    profile.passwordHash = passwordSaltAndHash.second;
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException ex) {
                    Toast.makeText(activity, R.string.err_profile_internal_password_error, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Change profile
            profile.name = newName;

            // Upload profile
            new ParallelAsyncTask<Void, Void, Profile>() {

                // Built with the task, before execute calls onPreExecute on the calling thread.
                ProgressDialogHelper progressHelper = new ProgressDialogHelper(EditProfileFragment.this);

                @Override
                protected void onPreExecute() {
                    // Disable save button
                    saveButtonDisabled = true;
                    // Disabled before the background work starts, so the button cannot be tapped
                    // again until onPostExecute enables it.
                    btnSave.setEnabled(false);

                    // Show load dialog
                    progressHelper.showProgressDialog();
                }

                @Override
                protected Profile doInBackground(Void... params) {
                    // Upload profile with new profile picture if there is
                    return UserNetworkManager.uploadProfile(activity, profile,
                            hasNewImage ? profileImage : null, hasNewPassword);
                }

                @Override
                protected void onPostExecute(Profile result) {
                    // A result that arrives after the fragment has left its activity is dropped,
                    // including the button reset, the preferences save and the step back.
                    if (getActivity() != null) {
                        // Re-enable save button
                        saveButtonDisabled = false;
                        btnSave.setEnabled(true);

                        // Hide progress dialog
                        progressHelper.hideProgressDialog();

                        // Null is the only failure result: a toast is shown and the user stays on
                        // the screen to try again. Otherwise the profile returned by
                        // uploadProfile, not the edited one, becomes the stored copy.
                        if (result == null) {
                            // Tracking event
                            // result of 'null' means only a network error
                            EasyTracker.getTracker().trackErrorEvent(
                                    "profile",
                                    "change",
                                    TrackingConstants.ProfileEventCategory.EventChangeProfile.Label.error,
                                    1L,
                                    "network");

                            Toast.makeText(activity, R.string.err_network, Toast.LENGTH_SHORT).show();
                        } else {
                            // Save returned profile
                            result.saveToPreferences(activity);

                            // Keep the uploaded profile pic (if applicable)
                            final File newProfilePic = activity.getFileStreamPath("profile_img_new.png");
                            // The uploaded image, rotated or not, replaces profile_img.png, and the
                            // picked file goes. This user's cache entry is then expired so the
                            // picture is fetched again.
                            if (hasNewImage && profileImage != null) {
                                imgUiHelper.saveImage(activity, "profile_img.png", profileImage);
                                newProfilePic.delete();

                                // Expire old image from cache:
                                final UserImageCache userImageCache = UserImageCache.getInstance(activity);
                                userImageCache.expireCacheEntry(result);
                            }

                            // Tracking event
                            EasyTracker.getTracker().trackEvent(
                                    "profile",
                                    "change",
                                    TrackingConstants.ProfileEventCategory.EventChangeProfile.Label.edited,
                                    1L,
                                    "email", result.email,
                                    "name", result.name,
                                    "image", result.imageUrl,
                                    "has_new_password", hasNewPassword);

                            // Go back to previous fragment
                            if (getActivity() != null) {
                                // Going back closes this screen only after a successful upload.
                                getActivity().onBackPressed();
                            }
                        }
                    }
                }
            }.execute();
        }
    }


    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity != null) {
            switch (v.getId()) {
                case R.id.button_save:
                    // Remove soft keyboard
                    final InputMethodManager inputMgr =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the upload checks run, whether they pass or
                    // not.
                    inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    uploadModifiedProfile();
                    break;

                case R.id.imageView_user:
                    // The picker is run through imgUiHelper with this fragment wrapped;
                    // onActivityResult passes the outcome back to the same helper.
                    imgUiHelper.changeImage(ImageUiHelper.ActivityWrapper.wrapFragment(this));
                    break;

                case R.id.imageView_rotate:
                    // Rotation works only on an image that went through onNewImage, since no other
                    // path sets profileImage.
                    if (profileImage != null) {
                        new ParallelAsyncTask<Void, Void, Bitmap>() {

                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                // Read on the background thread, so the rotation starts from the
                                // image held when the task runs.
                                Bitmap bmp = profileImage;
                                // Up to five attempts. Each OutOfMemoryError scales both sides by
                                // 0.75, for example 1000x800, then 750x600, then 562x450. After
                                // five failures, or a failed downsizing, null is returned and the
                                // image is left as it was.
                                for (int i = 0; i < 5; i++) {
                                    try {
                                        return ImageUtils.rotateImageRight(bmp);
                                    } catch (OutOfMemoryError e) {
                                        Log.e(TAG, "Failed to rotate, downsizing image", e);
                                        try {
                                            bmp = Bitmap.createScaledBitmap(bmp,
                                                    (int) (bmp.getWidth() * 0.75f),
                                                    (int) (bmp.getHeight() * 0.75f),
                                                    true);
                                        } catch (OutOfMemoryError scaleErr) {
                                            Log.e(TAG, "Failed to downsize image", scaleErr);
                                            return null;
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Bitmap result) {
                                if (result != null) {
                                    // The rotated bitmap goes through onNewImage, which fades it
                                    // in and makes it the image to upload; a null result leaves
                                    // the image as it was.
                                    onNewImage(result);
                                }
                            }
                        }.execute();
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The helper gets the file name profile_img_new.png and the maximum picture edge; when
            // it returns false the result is passed to the base class.
            if (imgUiHelper.onActivityResult(ImageUiHelper.ActivityWrapper.wrapFragment(this),
                    this,
                    "profile_img_new.png",
                    ImageConstants.MAX_PROFILE_PIC_EDGE,
                    requestCode, resultCode, data)) {

                if (resultCode != Activity.RESULT_CANCELED) {
                    // Unless the pick was cancelled, the old picture is cleared from the view.
                    ivUser.setImageDrawable(null);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onNewImage(Bitmap bitmap) {
        // A null bitmap, such as a failed decode, changes nothing, so hasNewImage and profileImage
        // keep their values.
        if (bitmap != null) {
            ImageUtils.fadeInImageFromTransparent(ivUser, bitmap, ImageConstants.DEFAULT_PROFILE_IMAGE_FADE_IN_MILLIS);
            // ivUser is marked selected 600 ms after the fade is started, through the view's
            // message queue.
            ivUser.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ivUser.setSelected(true);
                }
            }, 600L);

            // From here on the download listener ignores its results, and the upload sends this
            // bitmap.
            hasNewImage = true;
            profileImage = bitmap;
        }
    }
}

/*
 * Lets the user set a profile name and picture, upload them and then go on to MainActivity.
 * onCreate loads the stored Profile and starts downloading its existing image. That image is shown
 * only if the user has not already picked or rotated one. Picking goes through ImageUiHelper and
 * onActivityResult. Picking and rotating both end in onNewImage, which sets mHasNewImage and
 * mProfileImage; these decide what is uploaded and are kept across recreation through the
 * saved-state bundle. Next checks the name and uploads on a background task, and only a successful
 * upload saves the profile and image and leaves the screen.
 */
package com.fenvator.app.sharyshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.globals.ImageConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.ImageUiHelper;
import com.fenvator.app.sharyshop.ui.RoundHighlightedImageView;
import com.fenvator.app.sharyshop.utils.ImageUtils;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;

import java.io.File;

public class SetUserNameImageActivity extends TrackedActionBarActivity implements View.OnClickListener, ImageUiHelper.OnImageChangedListener {

    /**
     * Used as the log tag when rotating or shrinking the image fails.
     */
    static final String TAG = SetUserNameImageActivity.class.getSimpleName();

    EditText mUserNameEditText;
    RoundHighlightedImageView mUserImageView;
    Button mNextButton;
    View mRotateImage;
    
    /**
     * The bitmap currently on screen: the source for rotation, and the upload image only while
     * mHasNewImage is true.
     */
    Bitmap mProfileImage;
    Profile mProfile;
    final ImageUiHelper mImgHelper = new ImageUiHelper();
    
    /**
     * Set to true only in onNewImage; once true, the stored-image download is ignored and the
     * upload sends mProfileImage.
     */
    boolean mHasNewImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_name_photo);
        mProfile = Profile.loadFromPreferences(this);
        // The download runs only when the stored profile already has an image URL, and its file
        // name matches the one the upload later overwrites.
        if (mProfile.imageUrl != null) {            
            mImgHelper.downloadImage(this, mProfile, mProfile.imageUrl, "profile_img.png", new ImageUiHelper.OnImageChangedListener() {
                @Override
                public void onNewImage(Bitmap bitmap) {
                    // Guards against a slow download replacing an image the user picked or rotated
                    // in the meantime.
                    if (!mHasNewImage && bitmap != null) {
                        mProfileImage = bitmap;
                        ImageUtils.fadeInImageFromTransparent(mUserImageView, bitmap, ImageConstants.DEFAULT_PROFILE_IMAGE_FADE_IN_MILLIS);
                    }
                }
            });
        }
        
        mUserNameEditText = (EditText) this.findViewById(R.id.editText_user_name);
        mUserImageView = (RoundHighlightedImageView) this.findViewById(R.id.imageView_user);
        mRotateImage = this.findViewById(R.id.imageView_rotate);
        mNextButton = (Button) this.findViewById(R.id.button_next);
        
        mUserImageView.setOnClickListener(this);
        mRotateImage.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        // The field starts with the stored name, so pressing Next without editing re-uploads it.
        mUserNameEditText.setText(mProfile.name);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String className = SetUserNameImageActivity.class.getName();
        mImgHelper.saveState(outState);
        // Keys are prefixed with the full class name so they stay distinct from the helper's own
        // entries in the same bundle.
        outState.putBoolean(className + ".hasNewImage", mHasNewImage);
        // The bitmap itself goes into the bundle, so a picked or rotated image survives recreation
        // without being reloaded.
        outState.putParcelable(className + ".profileImage", mProfileImage);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        String className = SetUserNameImageActivity.class.getName();
        mHasNewImage = savedInstanceState.getBoolean(className + ".hasNewImage");
        mProfileImage = savedInstanceState.getParcelable(className + ".profileImage");
        // The kept image is shown at once: the download ignores its result once the image is new.
        if (mProfileImage != null) {
            mUserImageView.setImageBitmap(mProfileImage);
        }
        mImgHelper.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    private void uploadModifiedProfile() {
        // Trimming turns a name of only spaces into an empty string, which the check below
        // rejects.
        String newName = mUserNameEditText.getText().toString().trim();
        if (newName.length() == 0 || Patterns.EMAIL_ADDRESS.matcher(newName).matches()) {
            //error
            Utils.shakeView(mUserNameEditText);
            return;
        }
        // Hides the keyboard before the network call so it does not stay open over the next
        // screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUserNameEditText.getWindowToken(), 0);
        // The name is changed on the in-memory profile before the upload; a failed upload leaves
        // preferences untouched.
        mProfile.name = newName;
        new ParallelAsyncTask<Void, Void, Profile>() {

            @Override
            protected Profile doInBackground(Void... params) {              
                // A null image means the existing picture is not replaced: it is sent only after
                // the user picked or rotated one.
                return UserNetworkManager.uploadProfile(SetUserNameImageActivity.this, mProfile, mHasNewImage ? mProfileImage : null, false);
            }
            @Override
            protected void onPostExecute(Profile result) {
                // A null result means the upload failed: it is tracked as a network error and the
                // user stays here to retry.
                if (result == null) {
                    EasyTracker.getTracker().trackErrorEvent(
                                 "profile",
                                 "change",
                                 TrackingConstants.ProfileEventCategory.EventChangeProfile.Label.error,
                                 1L, "network");

                    Toast.makeText(SetUserNameImageActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
                } else {
                    // Saves the profile the server returned, not mProfile, so values it sets, such
                    // as imageUrl, are the ones kept.
                    result.saveToPreferences(SetUserNameImageActivity.this);
                    // onActivityResult stores the picked image as profile_img_new.png. The uploaded
                    // image, rotated or not, replaces profile_img.png, the name the download uses,
                    // only after a successful upload, and the picked file goes.
                    File f = getFileStreamPath("profile_img_new.png");
                    if (mHasNewImage && mProfileImage != null) {
                        mImgHelper.saveImage(SetUserNameImageActivity.this, "profile_img.png", mProfileImage);
                        f.delete();
                    }
                    //track
                    EasyTracker.getTracker().trackEvent(
                                 "profile",
                                 "change",
                                 TrackingConstants.ProfileEventCategory.EventChangeProfile.Label.edit_name_image,
                                 1L, "name", result.name, "image", result.imageUrl);

                    //goto main
                    Intent intent = new Intent(SetUserNameImageActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_user:
                // The helper starts picking an image; the result comes back through
                // onActivityResult.
                mImgHelper.changeImage(ImageUiHelper.ActivityWrapper.wrapActivity(this));
                break;
            case R.id.imageView_rotate:
                // Rotation needs a loaded bitmap; without one the tap does nothing.
                if (mProfileImage != null) {
                    new ParallelAsyncTask<Void, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            // Works on the current bitmap; mProfileImage is only replaced later,
                            // on the UI thread, through onNewImage.
                            Bitmap bmp = mProfileImage;
                            // Each OutOfMemoryError shrinks the image to 75% per side and retries,
                            // up to 5 tries, e.g. 1000x800 then 750x600 then 562x450. If every try
                            // or a shrinking fails it returns null and the image stays unrotated.
                            for (int i = 0; i < 5; i++) {
                                try {
                                    return ImageUtils.rotateImageRight(bmp);
                                } catch (OutOfMemoryError err) {
                                    Log.e(TAG, "Failed to rotate, downsizing image", err);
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
                                // Going through onNewImage marks a rotated stored image as new, so
                                // the rotated version is uploaded.
                                onNewImage(result);
                            }
                        }                   
                    }.execute();
                }
                break;
            case R.id.button_next:
                uploadModifiedProfile();
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true for results it handles, passing this activity as its image
        // listener and profile_img_new.png as the file name; any other result goes to the
        // superclass.
        if (mImgHelper.onActivityResult(ImageUiHelper.ActivityWrapper.wrapActivity(this), this, "profile_img_new.png", ImageConstants.MAX_PROFILE_PIC_EDGE, requestCode, resultCode, data)) {
            // Unless picking was cancelled, the old picture is cleared so the new one fades in
            // from an empty view.
            if (resultCode != RESULT_CANCELED) {
                mUserImageView.setImageDrawable(null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onNewImage(Bitmap bitmap) {
        // A null bitmap is ignored, so a failed load keeps both the old picture and the old value
        // of mHasNewImage.
        if (bitmap != null) {
            ImageUtils.fadeInImageFromTransparent(mUserImageView, bitmap, ImageConstants.DEFAULT_PROFILE_IMAGE_FADE_IN_MILLIS);
            // The selected highlight is turned on 600 ms after the fade starts.
            mUserImageView.postDelayed(new Runnable() {
                @Override
                public void run() {                 
                    mUserImageView.setSelected(true);
                }
            }, 600);
            mHasNewImage = true;
            mProfileImage = bitmap;
        }
    }

}

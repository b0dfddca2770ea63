package com.fenvator.app.sharyshop.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.AccessToken;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.fenvator.app.sharyshop.data.users.UserNetworkManager;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.utils.ImageUtils;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.util.network.NetworkAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Helper class for different image operations.
 * <p/>
 * Currently this includes handling the user input for images (take picture/choose from gallery),
 * applying image rotation and copying images to the given output stream.
 */
public class ImageUiHelper {
	/* *****	request identifiers for starting/receiving results from activities	***** */
	/**
	 * The request code that is used to identify the "take picture" intent when starting
	 * and receiving its result.
	 */
	public static final int REQ_TAKE_PICTURE = 1002;
	/**
	 * The request code that is used to identify the "select photograph" intent when starting
	 * and receiving its result.
	 */
	public static final int REQ_SELECT_PHOTO = 1001;
	
	
	static final String TAG = ImageUiHelper.class.getSimpleName();
	
	
	/* *****	data used to restore the image to save to after the camera activity returned	***** */
	/**
	 * The last image Uri that was set to '''EXTRA_OUTPUT''' when taking a new photo.
	 */
	Uri lastImageUri;
	/**
	 * The file name of the last image Uri that was set to '''EXTRA_OUTPUT''' when taking a new photo.
	 */
	String lastImageFilename;
	
	
	/**
	 * Saves the last image data/Uri after taking a new photo with '''EXTRA_OUTPUT''', to
	 * be restored using {@link #restoreState(Bundle)}.
	 * 
	 * @param outState
	 *		Bundle in which to place the instance state to.
	 */
	public void saveState(Bundle outState) {
		// The keys are prefixed with the class name so they do not collide with other entries in
		// the same Bundle. They must match those used in restoreState.
		String bundlePrefix = ImageUiHelper.class.getName();
		outState.putParcelable(bundlePrefix + ".lastImageUri", lastImageUri);
		outState.putString(bundlePrefix + ".lastImageFilename", lastImageFilename);
	}
	
	/**
	 * Restores the previously saved state data.
	 * 
	 * @param savedInstanceState
	 *		Bundle from which to restore the instance state.
	 */
	public void restoreState(Bundle savedInstanceState) {
		String bundlePrefix = ImageUiHelper.class.getName();
		// Missing keys leave both fields null. A camera result then goes down the error path at
		// 333.
		lastImageUri = savedInstanceState.getParcelable(bundlePrefix + ".lastImageUri");
		lastImageFilename = savedInstanceState.getString(bundlePrefix + ".lastImageFilename");
	}
	
	
	/**
	 * Saves the given image to the given filename and returns the Uri of the file.
	 * 
	 * @param ctx
	 *		Context to use for method calls.
	 * @param filename
	 *		The filename to save the image to.
	 * @param imageBitmap
	 *		The image to save.
	 * 
	 * @return
	 *		The Uri of the saved file or null if the image couldn't be saved.
	 */
	public Uri saveImage(Context ctx, String filename, Bitmap imageBitmap)
	{
		// check if anything to do
		if (ctx == null || filename == null || imageBitmap == null) {
			return null;
		}
		
		Uri fileUri = null;
		try {
			FileOutputStream os = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so compress ignores the quality value of 90.
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();
			
			// getFileStreamPath points to the same private file that openFileOutput wrote.
			File targetFile = ctx.getFileStreamPath(filename);
			fileUri = Uri.fromFile(targetFile);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to save bitmap to " + filename, ex);
			EasyTracker.getTracker().trackExceptionEvent("profile", "take_picture",
					TrackingConstants.ProfileEventCategory.EventTakePicture.Label.error, 1L, ex);
			fileUri = null;
		}
		return fileUri;
	}
	
	/**
	 * Rotates the image that is currently shown in the given ImageView by 90° to the right.
	 * 
	 * @param v
	 *		The ImageView containing the image to rotate.
	 * @param listener
	 *		Listener to call when the rotated image is ready. The rotated bitmap is passed to the Listener.
	 */
	@SuppressWarnings("deprecation")
	public void rotateImage(final ImageView v, final OnImageChangedListener listener)
	{
		// The context is taken on the calling thread so onPostExecute can show the Toast.
		final Context ctx = v.getContext();
		
		// run task in background thread
		new ParallelAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				// get image from content view
				Bitmap rotatedBitmap = null;
				try {
					Bitmap imageBitmap = Bitmap.createBitmap(
							v.getWidth(), v.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(imageBitmap);
					v.draw(c);
					
					rotatedBitmap = ImageUtils.rotateImageRight(imageBitmap);
					return rotatedBitmap;
				} catch (Exception ex) {
					Log.e(TAG, "Failed to rotate image", ex);
					EasyTracker.getTracker().trackExceptionEvent("profile", "take_picture",
							TrackingConstants.ProfileEventCategory.EventTakePicture.Label.error, 1L, ex);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap result)
			{
				//update layout and save the state
				if (result == null) {
					Toast.makeText(ctx, R.string.err_failed_rotating_picture, Toast.LENGTH_SHORT).show();
				} else {
					v.setImageBitmap(result);
				}
				
				if (listener != null) {
					listener.onNewImage(result);
				}
			}
		}.execute();
	}
	
	/**
	 * Shows a dialog to the user and asks for what action to take to chage the user's profile
	 * image: take a new picture or select an existing image.
	 * <br/><br/>
	 * You need to call {@link #onActivityResult(ActivityWrapper, OnImageChangedListener, String, int, int, int, Intent)}
	 * in the activity/fragment's corresponding method for a possible chosen action to continue.
	 * 
	 * @param activityWrapper
	 *		ActivityWrapper enclosing the Activity or Fragment for which to show the dialog.
	 */
	public void changeImage(final ActivityWrapper activityWrapper)
	{
		// check if anything to do
		if (activityWrapper == null) {
			return;
		}
		final Activity activity = activityWrapper.getActivity();
		
		// show the dialog
		new AlertDialog.Builder(activity)
			.setTitle(R.string.title_change_image)
			.setAdapter(
					new ArrayAdapter<String>(
							activity, android.R.layout.simple_list_item_1,
							new String[] { activity.getString(R.string.take_image), activity.getString(R.string.select_image)}
						),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The index follows the array order built above, with 0 for taking a
							// picture and 1 for selecting one. Reordering one requires reordering
							// the other.
							switch (which) {
								case 0:
									takePicture(activityWrapper);
									break;
								case 1:
									selectImage(activityWrapper);
									break;
								default:
									Toast.makeText(activity, R.string.err_unknown, Toast.LENGTH_SHORT).show();
									break;
							}
						}
					}
			).show();
	}
	
	private void selectImage(ActivityWrapper activityWrapper)
	{
		Intent selPhoto = new Intent(Intent.ACTION_PICK);
		selPhoto.setType("image/*");
		
		activityWrapper.startActivityForResult(selPhoto, REQ_SELECT_PHOTO);
	}
	
	@SuppressLint("WorldWriteableFiles")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void takePicture(ActivityWrapper activityWrapper)
	{
		// check if anything to do
		if (activityWrapper == null || activityWrapper.getActivity() == null) {
			return;
		}
		
		EasyTracker.getTracker().trackEvent("profile", "take_picture",
				TrackingConstants.ProfileEventCategory.EventTakePicture.Label.started.name(), 1L);
		
		//intent to launch camera application
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileNamePrefix = "IMG_" + timeStamp + "_";
		String imageFilename = imageFileNamePrefix + new Random().nextInt() + ".jpg";
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, imageFilename);
		// The absolute path is kept as a fallback source for reading the rotation in onActivityResult.
		lastImageFilename = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES),
				imageFilename).getAbsolutePath();
		values.put(MediaStore.Images.Media.DATA, lastImageFilename);
		
		// The MediaStore entry is created before the camera starts, so the camera app writes to
		// this Uri. If insert returns null, onActivityResult takes its error branch.
		lastImageUri = activityWrapper.getActivity().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the full image goes to lastImageUri. The result is read from there
		// rather than from the returned Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, lastImageUri);
		activityWrapper.startActivityForResult(intent, REQ_TAKE_PICTURE);
	}
	
	/**
	 * Helper method to be called from a {@link Activity#onActivityResult(int, int, Intent)} method
	 * (or the equivalent Fragment method) to handle the image related requests and result. Currently
	 * this includes {@link #REQ_SELECT_PHOTO} and {@link #REQ_TAKE_PICTURE}.
	 * The task to load the image and write it to an output stream is done in a separate thread, after
	 * which the given listener is notified (on the UI thread).
	 * 
	 * @param activityWrapper
	 *		The Activity/Fragment to which the OnActivityResult callback was called.
	 * @param listener
	 *		OnImageChangedListener to call for post processing if the corresponding request was handled.
	 * @param targetFilename
	 *		The name of the file to copy the image to. This is passed to Context.openFileOutput()
	 *		in {@link ActivityWrapper#getActivity()}.
	 * @param maxImageEdge
	 *		Maximum size to use for the longer edge of the image.
	 * @param requestCode
	 *		The request code passed to Activity#onActivityResult(...).
	 * @param resultCode
	 *		The result code passed to Activity#onActivityResult(...).
	 * @param data
	 *		The Intent data passed to Activity#onActivityResult(...).
	 * 
	 * @return
	 *		true if the activity was handled, false if it was ignored, e.g. because the request code was unknown.
	 * 
	 * @see Activity#onActivityResult(int, int, Intent)
	 * @see Fragment#onActivityResult(int, int, Intent)
	 */
	@SuppressLint("WorldWriteableFiles")
	public boolean onActivityResult(final ActivityWrapper activityWrapper,
			final OnImageChangedListener listener, final String targetFilename,
			final int maxImageEdge, int requestCode, int resultCode, final Intent data)
	{
		// check if anything to do
		if (activityWrapper == null || activityWrapper.getActivity() == null) {
			return false;
		}
		
		// Both known request codes count as handled even when the result is not OK and nothing
		// else happens.
		boolean done = true;
		if (requestCode == REQ_TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// Both fields are null when the MediaStore insert failed or the saved state was
				// not restored after recreation.
				if (lastImageUri == null || lastImageFilename == null) {
					EasyTracker.getTracker().trackEvent("profile", "take_picture",
							TrackingConstants.ProfileEventCategory.EventTakePicture.Label.error + ": image file name is null", 1L);
					
					Toast.makeText(activityWrapper.getActivity(), R.string.err_could_not_read_image, Toast.LENGTH_SHORT).show();
					if (listener != null) {
						listener.onNewImage(null);
					}
				} else {
					EasyTracker.getTracker().trackEvent("profile", "take_picture",
							TrackingConstants.ProfileEventCategory.EventTakePicture.Label.picture_taken.name(), 1L);
					
					//resize image, rotate if necessary and clean up
					new ParallelAsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params)
						{
							// first try to get the rotation from the content Uri
							int imageRotation = ImageUtils.getImageRotationDegrees(activityWrapper.getActivity(), lastImageUri);
							if (imageRotation < 0) {
								// if failed, also try the filename
								imageRotation = ImageUtils.getImageRotationDegrees(lastImageFilename);
							}
							
							// copy image and resize
							Bitmap targetBitmap = null;
							if (targetFilename != null) {
								OutputStream os = null;
								try {
									// MODE_PRIVATE replaces any existing file with this name.
									os = activityWrapper.getActivity().openFileOutput(targetFilename, Context.MODE_PRIVATE);
									targetBitmap = copyImage(activityWrapper.getActivity(), lastImageUri, imageRotation, os, maxImageEdge);
									os.close();
									// Setting os to null stops the finally block from closing the
									// stream a second time.
									os = null;
									
									// reset the orientation in EXIF
									if (imageRotation > 0) {
										try {
											ExifInterface exif = new ExifInterface(activityWrapper.getActivity().getFileStreamPath(targetFilename).getAbsolutePath());
											exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_UNDEFINED));
											exif.saveAttributes();
										} catch (Exception ex) {
											Log.e(TAG, "Failed to store rotated EXIF data for " + targetFilename, ex);
										}
									}
								} catch (Exception ex) {
									Log.e(TAG, "Failed to copy image to " + targetFilename, ex);
									return null;
								} finally {
									if (os != null) {
										try {
											os.close();
										} catch (IOException ex) {
											Log.e(TAG, "Failed to close output stream", ex);
										}
									}
								}
							} else {
								try {
									targetBitmap = copyImage(activityWrapper.getActivity(), lastImageUri, imageRotation, null, maxImageEdge);
								} catch (Exception ex) {
									Log.e(TAG, "Failed to load image", ex);
								}
							}
							
							// clean up this activity
							lastImageUri = null;
							lastImageFilename = null;
							
							return targetBitmap;
						}
						
						@Override
						protected void onPostExecute(Bitmap result)
						{
							if (listener != null) {
								listener.onNewImage(result);
							}
						}
					}.execute();
				}
			} else {
				// An aborted capture does not call the listener.
				EasyTracker.getTracker().trackEvent("profile", "take_picture",
						TrackingConstants.ProfileEventCategory.EventTakePicture.Label.aborted.name(), 1L);
			}
		} else if (requestCode == REQ_SELECT_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// This relies on the picker returning the chosen image's Uri in the result Intent.
				final Uri imageDataUri = data.getData();
				
				//copy the image in another thread and resize it
				new ParallelAsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params)
					{
						// get rotation
						int imageRotation = ImageUtils.getImageRotationDegrees(activityWrapper.getActivity(), imageDataUri);
						
						// read and write image
						Bitmap outputBitmap = null;
						OutputStream os = null;
						try {
							// Without a target file the stream stays null, and copyImage only
							// decodes and returns the image.
							if (targetFilename != null) {
								os = activityWrapper.getActivity().openFileOutput(targetFilename, Context.MODE_PRIVATE);
							}
							outputBitmap = copyImage(activityWrapper.getActivity(), imageDataUri, imageRotation, os, maxImageEdge);
							if (os != null) {
								os.close();
								os = null;
							}
							
							// reset the orientation in EXIF
							if (targetFilename != null && outputBitmap != null && imageRotation > 0) {
								try {
									ExifInterface exif = new ExifInterface(activityWrapper.getActivity().getFileStreamPath(targetFilename).getAbsolutePath());
									exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_UNDEFINED));
									exif.saveAttributes();
								} catch (Exception ex) {
									Log.e(TAG, "Failed to store rotated EXIF data for " + targetFilename, ex);
								}
							}
						} catch (Exception ex) {
							Log.e(TAG, "Failed to load image from " + String.valueOf(imageDataUri) + ", copying to " + targetFilename, ex);
							outputBitmap = null;
						} finally {
							if (os != null) {
								try {
									os.close();
								} catch (IOException ex) {
									Log.e(TAG, "Failed to close output stream!", ex);
								}
							}
						}
						return outputBitmap;
					}
					
					@Override
					protected void onPostExecute(Bitmap result)
					{
						if (listener != null) {
							listener.onNewImage(result);
						}
					}
				}.execute();
			}
		} else {
			// any other request code is not handled, return false to indicate that
			done = false;
		}
		
		return done;
	}
	
	/**
	 * Returns null when the Uri or context is null, or when decoding or compressing fails.
	 */
	private Bitmap copyImage(Context context, Uri lastImageUri, int imageRotation, OutputStream os, int maxImageEdge)
	{
		if (lastImageUri == null || context == null) {
			// nothing to read the image from
			return null;
		}
		
		Bitmap outputBitmap = null;
		InputStream is = null;
		try {
			//choose a smaller size and load the image from the last set Uri
			is = context.getContentResolver().openInputStream(lastImageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This first pass reads only the bounds, and it consumes the stream. The stream is
			// reopened below for the real decode.
			BitmapFactory.decodeStream(is, null, options);

			// calculate ratios between current size and max size
			options.inSampleSize = ImageUtils.calculateInSampleSize(options, maxImageEdge, maxImageEdge, false);
			options.inJustDecodeBounds = false;
			try {
				is.close();
			} catch (IOException ex) {
				Log.w(TAG, "Failed to close input stream", ex);
			}
			
			//open the stream again to decode the image itself
			is = context.getContentResolver().openInputStream(lastImageUri);
			//read bitmap
			Bitmap imageBitmap = BitmapFactory.decodeStream(is, null, options);
			// A null decode is turned into FileNotFoundException, so it ends in the same catch,
			// which returns null.
			if (imageBitmap == null) {
				throw new FileNotFoundException("Decoded Bitmap is null");
			}
			
			// rotate image to correct orientation
			int imageWidth = imageBitmap.getWidth();
			int imageHeight = imageBitmap.getHeight();
			int outputWidth, outputHeight;
			
			// to correctly rotate the bitmap, we need to know the desired dimensions first
			double rawRatio = (double) imageWidth / imageHeight;
			if (imageWidth >= imageHeight) {
				// still landscape, keep longer edge
				outputWidth = Math.min(maxImageEdge, imageWidth);
				outputHeight = (int) (outputWidth / rawRatio + 0.5);
			} else {
				// now portrait, set longer height to maxImageEdge, calculate width
				outputHeight = Math.min(maxImageEdge, imageHeight);
				outputWidth = (int) (outputHeight * rawRatio + 0.5);
			}
			
			float scaleWidth = (float) (outputWidth) / imageWidth;
			float scaleHeight = (float) (outputHeight) / imageHeight;
			
			// set scale params in Matrix
			Matrix matrix = new Matrix();
			matrix.setScale(scaleWidth, scaleHeight);
			if (imageRotation > 0) {
				// The pivot does not change where the image ends up. createBitmap sizes its result
				// to the transformed bounds, so a 90 or 270 degree rotation swaps the output width
				// and height.
				matrix.postRotate(imageRotation, outputWidth / 2.0f, outputHeight / 2.0f);
			}
			
			// set image and make sure everything is initialized
			outputBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageWidth, imageHeight, matrix, true);
			// The output is written only when a stream is given. A false result from compress is
			// mapped to FileNotFoundException, which makes the method return null.
			if (os != null && !outputBitmap.compress(Bitmap.CompressFormat.PNG, 90, os)) {
				throw new FileNotFoundException("Could not compress to given output stream");
			}
			
			// clean up
			is.close();
		} catch (FileNotFoundException ex) {
			Log.w(TAG, "Could not copy resized image!", ex);
			outputBitmap = null;
			// A failed decode or compress leaves the reopened stream open.
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				Log.w(TAG, "Failed to close input stream", e);
			}
		} catch (IOException ex) {
			// Only the close() above throws a plain IOException here, so the bitmap already built
			// is still returned.
			Log.d(TAG, "Could not close input, ignoring...", ex);
		}
		
		return outputBitmap;
	}	
	
	/**
	 * Downloads the image at the given URL that needs authentication with the given user's access token
	 * and writes it to the given target file name. The image is only re-downloaded if the server says
	 * that the image was modified (an If-Modified-Since header is sent to the server) or if there
	 * is no image yet.
	 * <br/><br/>
	 * After the image is downloaded and saved, it is passed on to the given listener.
	 * 
	 * @param context
	 *		Context to use for method calls.
	 * @param profile
	 *		The user's profile for which to download the image.
	 * @param imageUrl
	 *		The URL of the image to download.
	 * @param targetFilename
	 *		The filename to write the downloaded image to.
	 * @param listener
	 *		OnImageChangedListener to pass the downloaded image to. Can be null.
	 */
	public void downloadImage(final Context context, final Profile profile,
			final String imageUrl, final String targetFilename,
			final OnImageChangedListener listener)
	{
		// Invalid arguments notify the listener with null synchronously, before any background
		// work starts.
		if (context == null || profile == null || imageUrl == null || targetFilename == null) {
			if (listener != null) {
				listener.onNewImage(null);
			}
			return;
		}
		
		// now start the download task
		new ParallelAsyncTask<Void, Bitmap, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				// first get image from storage
				long lastModified = 0;
				// A cached file is shown at once through publishProgress, and its timestamp drives
				// If-Modified-Since. The listener can therefore be called twice: first with the
				// cached image, then with the final one or null.
				File f = context.getFileStreamPath(targetFilename);
				if (f != null && f.exists()) {
					lastModified = f.lastModified();
					
					// publish progress with the file contents
					publishProgress( BitmapFactory.decodeFile(f.getAbsolutePath()) );
				}
				
				// now download
				NetworkAccess.Response r = null;
				try {
					URL url = new URL(imageUrl);
					boolean hasUsedFallbackAccessToken = false;
					AccessToken at = UserNetworkManager.getValidAccessToken(context, profile);
					
					// repeat once with a fresh access token if the first request failed
					do {
						// if we are not on the first run, close the last response
						// and obtain a new access token
						if (r != null) {
							r.close();
							hasUsedFallbackAccessToken = true;
							at = UserNetworkManager.obtainFreshAccessToken(context, profile);
						}
						
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("AccessToken", at.token);
						if (lastModified > 0) {
							headers.put("If-Modified-Since", NetworkAccess.generateIfModifiedSinceValue(new Date(lastModified)));
						}
						r = NetworkAccess.get(context, url, headers);
					} while (r.statusCode != HttpURLConnection.HTTP_OK && r.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED && !hasUsedFallbackAccessToken);
					
					// write the response to the target file unless the image was not modified
					if (r.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
						InputStream is = r.getInputStream();
						// The file is only opened after the status is known, because opening it
						// truncates it. A 304 leaves the cached image intact.
						FileOutputStream fos = context.openFileOutput(targetFilename, Context.MODE_PRIVATE);
						try {
							//read the bytes
							byte[] buf = new byte[4096];
							while (true) {
								int len = is.read(buf);
								if (len < 0) {
									break;
								}
								fos.write(buf, 0, len);
							}
						} finally {
							fos.close();
							is.close();
						}
					}
					
					// The result is decoded from the target file both after a fresh download and
					// after a 304. The final callback therefore shows whatever the file now holds.
					return BitmapFactory.decodeFile(f.getAbsolutePath());
				} catch (Exception ex) {
					Log.e(TAG, "Failed to download " + imageUrl + " to " + targetFilename, ex);
					return null;
				} finally {
					// Earlier responses were closed in the loop, so this closes the last one.
					if (r != null) {
						r.close();
					}
				}
			}
			
			@Override
			protected void onProgressUpdate(Bitmap... values)
			{
				// This runs on the UI thread with the cached image, which may be null if the file
				// could not be decoded.
				if (listener != null && values.length > 0) {
					listener.onNewImage(values[0]);
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (listener != null) {
					listener.onNewImage(result);
				}
			}
		}.execute();
	}
	
	
	/**
	 * Small helper class that is used to pass an Activity or a Fragment and the enclosing Activity
	 * to the API without needing two parameters all the time and without having the {@link ImageUiHelper}
	 * class depending on the Android support library's {@link Fragment} implementations.
	 */
	public static abstract class ActivityWrapper {
		/**
		 * The wrapped Activity or the Activity that the wrapped Fragment is added to.
		 */
		private final Activity mActivity;
		
		
		protected ActivityWrapper(Activity activity)
		{
			mActivity = activity;
		}
		
		/**
		 * Returns the wrapped Activity or the Activity that the wrapped Fragment is added to.
		 */
		public Activity getActivity() { return mActivity; }
		
		
		/**
		 * Wraps the given Activity in an implementation of this abstract class.
		 * 
		 * @param activity
		 *		Activity to wrap, must not be null.
		 * 
		 * @throws NullPointerException
		 *		if the given activity is null.
		 */
		public static ActivityWrapper wrapActivity(final Activity activity) throws NullPointerException
		{
			if (activity == null) {
				throw new NullPointerException();
			}
			
			return new ActivityWrapper(activity) {
				@Override
				public void startActivityForResult(Intent intent, int requestCode) {
					getActivity().startActivityForResult(intent, requestCode);
				}
				@Override
				public void startActivity(Intent intent) {
					getActivity().startActivity(intent);
				}
			};
		}
		
		/**
		 * Wraps the given Fragment in an implementation of this abstract class.
		 * 
		 * @param fragment
		 *		Fragment to wrap. Both the Fragment and it's enclosing activity must not be null.
		 * 
		 * @throws NullPointerException
		 *		if the given fragment or the enclosing activity is null.
		 */
		public static ActivityWrapper wrapFragment(final Fragment fragment) throws NullPointerException
		{
			if (fragment == null) {
				throw new NullPointerException();
			}
			
			// The fragment must already be attached, because its Activity is captured once at this
			// point.
			final Activity a = fragment.getActivity();
			if (a == null) {
				throw new NullPointerException();
			}
			return new ActivityWrapper(a) {
				@Override
				public void startActivityForResult(Intent intent, int requestCode) {
					// Starting from the fragment makes the result arrive in the Fragment's
					// onActivityResult.
					fragment.startActivityForResult(intent, requestCode);
				}
				@Override
				public void startActivity(Intent intent) {
					fragment.startActivity(intent);
				}
			};
		}

		/**
		 * Equivalent to {@link Activity#startActivityForResult(Intent, int)}.
		 */
		public abstract void startActivityForResult(Intent intent, int requestCode);
		/**
		 * Equivalent to {@link Activity#startActivity(Intent)}.
		 */
		public abstract void startActivity(Intent intent);
	}

	/**
	 * Listener to be called when the user takes a new image or picks an existing one.
	 */
	public static interface OnImageChangedListener {
		/**
		 * imageBitmap is null whenever loading, copying, rotating or downloading failed.
		 */
		public void onNewImage(Bitmap imageBitmap);
	}
}

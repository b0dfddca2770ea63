package com.fenvator.app.sharyshop.data.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.WebServiceConstants;
import com.fenvator.app.sharyshop.utils.InternetAccessChecker;
import com.fenvator.app.sharyshop.utils.PasswordHashHelper;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.WebServiceDefaultGson;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.util.network.MultipartHttpPostUtil;
import com.fenvator.app.util.network.NetworkAccess;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserNetworkManager {
	
	static final String TAG = UserNetworkManager.class.getSimpleName();
	
	private UserNetworkManager() { }

	
	/**
	 * Contains the result of a sign-up or log-in operation.
	 * Result is either an error, or a profile and access token.
	 */
	public static class ProfileLoadResult {
		public final Profile profile;
		public final AccessToken accessToken;
		public final int errorStringId;
		
		public ProfileLoadResult(Profile profile, AccessToken accessToken, int errorStringId) {
			this.profile = profile;
			this.accessToken = accessToken;
			this.errorStringId = errorStringId;
		}
		
		@Override
		public String toString() {
			return "ProfileLoadResult [profile=" + profile
					+ ", accessToken=" + accessToken
					+ ", errorStringId=" + errorStringId + "]";
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
			result = prime * result + errorStringId;
			result = prime * result + ((profile == null) ? 0 : profile.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProfileLoadResult other = (ProfileLoadResult) obj;
			if (accessToken == null) {
				if (other.accessToken != null)
					return false;
			} else if (!accessToken.equals(other.accessToken))
				return false;
			if (errorStringId != other.errorStringId)
				return false;
			if (profile == null) {
				if (other.profile != null)
					return false;
			} else if (!profile.equals(other.profile))
				return false;
			return true;
		}
	}
	
	static class SignupResult {
		
		/**
		 * Possible result-codes for sign-up request
		 */
		public enum SignupResultCode {
			success, email_invalid, email_taken, password_invalid
		}
		
		@Expose
		public Long profileId;
		@Expose
		public SignupResultCode resultCode;
		@Expose
		public String passwordSalt;
		@Expose
		public String profileEmail;
		@Expose
		public String tokenType;
		@Expose
		public String tokenPassword;
	}
	
	
	public static ProfileLoadResult login(Context context, String email, String password) {
		email = email.trim();
		if (email.length() == 0)
			return new ProfileLoadResult(null, null, R.string.err_profile_incorrect_email);
		if (password.length() == 0)
			return new ProfileLoadResult(null, null, R.string.err_profile_wrong_password);
		
		// Create a new salt and hash for the user's password
		String passwordSalt;
		String passwordHash;
		try {
			Pair<String, String> saltAndHash = PasswordHashHelper.generatePasswordHash(password);
			passwordSalt = saltAndHash.first;
			passwordHash = saltAndHash.second;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Failed creating password hash", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_internal_password_error);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Failed creating password hash", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_internal_password_error);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed creating password hash", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_internal_password_error);
		}
		
		NetworkAccess.Response response = null;
		try {
			// Perform a sign-up request.
			// This is how we test whether credentials are OK (email not taken, password matches).
			URL url = new URL(WebServiceConstants.SIGN_UP_URL);
			response = NetworkAccess.post(context, url, String.format(
				"action=signup&email=%s&salt=%s&password=%s",
				URLEncoder.encode(email, "UTF8"), URLEncoder.encode(passwordSalt, "UTF8"), URLEncoder.encode(passwordHash, "UTF8")
			));
			Gson gson = WebServiceDefaultGson.GSON;
			SignupResult signupResult = gson.fromJson(new InputStreamReader(response.getInputStream(), Constants.UTF8_CHARSET), SignupResult.class);
			
			// Process response and handle errors
			switch (signupResult.resultCode) {
				case success:
					break;
				case email_taken:
					// E-mail already registered: recompute the hash
					// with the salt the server has for that profile.
					passwordSalt = signupResult.passwordSalt;

					try {
						passwordHash = PasswordHashHelper.generatePasswordHash(password, Base64.decode(passwordSalt, Base64.NO_WRAP));
					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, "Failed creating password hash", e);
						return new ProfileLoadResult(null, null, R.string.err_profile_internal_password_error);
					} catch (InvalidKeySpecException e) {
						Log.e(TAG, "Failed creating password hash", e);
						return new ProfileLoadResult(null, null, R.string.err_profile_internal_password_error);
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "Failed creating password hash", e);
						return new ProfileLoadResult(null, null, R.string.err_profile_internal_password_error);
					}
					
					break;
				case email_invalid:
					// Invalid e-mail
					return new ProfileLoadResult(null, null, R.string.err_profile_incorrect_email);
				case password_invalid:
					// Wrong password
					return new ProfileLoadResult(null, null, R.string.err_profile_wrong_password);
				default:
					return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
			}
			
			// If we got here, we have passed login
			Profile profile = new Profile(signupResult.profileId, email, "", passwordSalt, passwordHash, null);
			
			AccessToken accessToken = obtainFreshAccessToken(context, profile);
			if (accessToken == null)
				return new ProfileLoadResult(null, null, R.string.err_profile_wrong_password);
			
			// If we got here, we are logged in!
			// Now download the server-side profile state
			Profile serverProfile = downloadProfile(context, profile);
			if (serverProfile != null) {
				profile = serverProfile;
			}
			else {
				Log.e(TAG, "Failed downloading profile for ID " + signupResult.profileId);
				EasyTracker tracker = EasyTracker.getTracker();
				tracker.trackExceptionEvent("Crash", "profile_download_error", "Failed downloading server profile for logged-in profile " + profile, 1L, new Exception());
				tracker.submit(profile);
				return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
			}
			
			return new ProfileLoadResult(profile, accessToken, 0);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to sign-up", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
		}
		finally {
			if (response != null)
				response.close();
		}
	}
	
	/**
	 * Performs log-in with a token given by the Google authentication service.
	 * @param context
	 * @param googleAccountName Google account's e-mail address.
	 * @param googleToken The token to pass on to SharyShop server.
	 * @return The result of the log-in, calculated by contacting SharyShop backend.
	 */
	public static ProfileLoadResult loginWithGoogleToken(Context context, String googleAccountName, String googleToken) {
		try {
			String postData = String.format(
					"action=google_login&email=%s&token=%s",
					URLEncoder.encode(googleAccountName, "UTF8"), URLEncoder.encode(googleToken, "UTF8"));
			return loginWithExternalTokenData(context, postData);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to generate sign-up data", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
		}
	}
	
	public static ProfileLoadResult loginWithFacebookToken(Context context, String facebookToken) {
		try {
			String postData = String.format(
					"action=facebook_login&token=%s",
					URLEncoder.encode(facebookToken, "UTF8"));
			return loginWithExternalTokenData(context, postData);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to generate sign-up data", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
		}
	}
	
	private static ProfileLoadResult loginWithExternalTokenData(Context context, String postData) {
		NetworkAccess.Response response = null;
		try {
			// Perform a sign-up request.
			// This will perform both initial sign-up and repeated login.
			URL url = new URL(WebServiceConstants.SIGN_UP_URL);
			response = NetworkAccess.post(context, url, postData);
			Gson gson = WebServiceDefaultGson.GSON;
			SignupResult signupResult = gson.fromJson(new InputStreamReader(response.getInputStream(), Constants.UTF8_CHARSET), SignupResult.class);
			
			// Process response and handle errors
			switch (signupResult.resultCode) {
			case success:
				break;
			case email_taken:
				// E-mail already used by another account: reported as an incorrect e-mail
			case email_invalid:
				// Invalid e-mail
				return new ProfileLoadResult(null, null, R.string.err_profile_incorrect_email);
			case password_invalid:
				// Token rejected
				return new ProfileLoadResult(null, null, R.string.err_profile_wrong_password);
			default:
				return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
			}
			
			// If we got here, we have passed login
			Profile profile = new Profile(
					signupResult.profileId,
					signupResult.profileEmail,
					"", signupResult.passwordSalt, "", null,
					signupResult.tokenType, signupResult.tokenPassword);
			
			AccessToken accessToken = obtainFreshAccessToken(context, profile);
			if (accessToken == null)
				return new ProfileLoadResult(null, null, R.string.err_profile_wrong_password);
			
			// If we got here, we are logged in!
			// Now download the server-side profile state
			Profile serverProfile = downloadProfile(context, profile);
			if (serverProfile != null) {
				profile = serverProfile;
			}
			else {
				Log.e(TAG, "Failed downloading profile for ID " + signupResult.profileId);
				EasyTracker tracker = EasyTracker.getTracker();
				tracker.trackExceptionEvent("Crash", "profile_download_error", "Failed downloading server profile for logged-in profile " + profile, 1L, new Exception());
				tracker.submit(profile);
				return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
			}
			
			return new ProfileLoadResult(profile, accessToken, 0);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to sign-up", e);
			return new ProfileLoadResult(null, null, R.string.err_profile_unknown_error);
		}
		finally {
			if (response != null)
				response.close();
		}
	}
	
	
	/**
	 * Simple wrapper for transferred {@link AccessToken} from server-side.
	 */
	public static class TransferAccessToken {
		@Expose
		public final String token;
		@Expose
		public final long expirySeconds;

		TransferAccessToken(String token, long expirySeconds) {
			this.token = token;
			this.expirySeconds = expirySeconds;
		}

		public AccessToken toAccessToken() {
			return new AccessToken(token, new Date(System.currentTimeMillis() + (expirySeconds * 1000)));
		}
		
		@Override
		public String toString() {
			return "TransferAccessToken [token=" + token
					+ ", expirySeconds=" + expirySeconds + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (expirySeconds ^ (expirySeconds >>> 32));
			result = prime * result + ((token == null) ? 0 : token.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TransferAccessToken other = (TransferAccessToken) obj;
			if (expirySeconds != other.expirySeconds)
				return false;
			if (token == null) {
				if (other.token != null)
					return false;
			} else if (!token.equals(other.token))
				return false;
			return true;
		}
	}
	
	/**
	 * Checks whether the given login is still accepted by the server.
	 * This is done by attempting to obtain a new access token for the
	 * given profile.
	 * @param context The Context from which the log-in operation is executed,
	 * i.e. the current Application, Activity or Service Context.
	 * @param profile The profile object to login with (includes password).
	 * @return false only if the server refused the credentials (HTTP 403);
	 * true otherwise, including when the context or profile is missing or
	 * there is no Internet connection.
	 */
	public static boolean verifyLogin(Context context, Profile profile) {
		if (context == null || profile == null || !InternetAccessChecker.isInternetConnected(context))
			return true;
		boolean[] errorHolder = new boolean[1];
		obtainFreshAccessToken(context, profile, errorHolder);
		return !errorHolder[0];
	}
	
	/**
	 * Makes a POST HTTP request to SharyShop backend server and acquires
	 * a fresh {@link AccessToken}. The access token is also saved
	 * (overwritten) in preferences.
	 * @param context The Context from which the acquisition request is
	 * sent, for example the current Application, Activity or Service
	 * Context.
	 * @param profile The profile object for which the access should be
	 * acquired. Either its external token or its hashed password is
	 * used to authenticate with the server.
	 * @return The new access token, or {@code null} on failure.
	 */
	public static AccessToken obtainFreshAccessToken(Context context, Profile profile) {
		return obtainFreshAccessToken(context, profile, null);
	}
	
	private static AccessToken obtainFreshAccessToken(Context context, Profile profile, boolean[] errorHolder) {
		if (profile == null)
			return null;
		NetworkAccess.Response response = null;
		try {
			String postData;
			if (profile.hasExternalToken()) {
				// Request using external token
				postData = String.format(
					Locale.US, "action=get_by_token&profile_id=%d&token_type=%s&token=%s",
					profile.profileId, URLEncoder.encode(profile.externalTokenType, "UTF8"), URLEncoder.encode(profile.externalToken, "UTF8"));
			}
			else {
				// Request using profile ID and password hash
				postData = String.format(Locale.US, "action=get&profile_id=%d&password=%s",
					profile.profileId, URLEncoder.encode(profile.passwordHash, "UTF8"));
			}
			URL url = new URL(WebServiceConstants.ACCESS_TOKEN_URL);
			response = NetworkAccess.post(context, url, postData);
			if (errorHolder != null && errorHolder.length > 0)
				errorHolder[0] = (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN);
			final Gson gson = WebServiceDefaultGson.GSON;
			TransferAccessToken tAccessToken = gson.fromJson(new InputStreamReader(response.getInputStream(), Constants.UTF8_CHARSET), TransferAccessToken.class);
			AccessToken accessToken = tAccessToken.toAccessToken();
			if (accessToken != null)
				if (context != null)
					accessToken.saveToPreferences(context);
			return accessToken;
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to fetch access token", e);
			return null;
		}
		finally {
			if (response != null)
				response.close();
		}
	}
	
	/**
	 * Retrieves a valid {@link AccessToken} for the given Profile
	 * and Context. The token is either loaded from preferences (unless
	 * expired) or this method synchronously acquires a new fresh
	 * one via {@link #obtainFreshAccessToken(Context, Profile)}.
	 * @param context The Context from which to load the access token
	 * (with {@code AccessToken.loadFromPreferences(context)}) and save
	 * a newly acquired access token to preferences
	 * @param profile The profile for which the access token will be
	 * acquired if no access-token is immediately available from
	 * preferences.
	 * @return A healthy access-token, or {@code null} if the
	 * token-saved-on-device is expired and fetching a new one has failed
	 * (or skipped due to Internet not being detected as connected). If
	 * the access token is healthy, {@link AccessToken#saveToPreferences(Context)}
	 * is NOT invoked, since the token is loaded from there, already fresh.
	 */
	public static AccessToken getValidAccessToken(Context context, Profile profile) {
		AccessToken accessToken = AccessToken.loadFromPreferences(context);
		if (accessToken == null || !accessToken.expiryDate.after(new Date())) {
			if (!InternetAccessChecker.isInternetConnected(context))
				return null;
			accessToken = obtainFreshAccessToken(context, profile);
		}
		return accessToken;
	}
	
	/* Upload profile overview:
	 *  1. Upload using the saved access token (or a freshly obtained one
	 *     if none is saved or it has expired).
	 *  2. If the server does not answer 200, retry once with a newly
	 *     obtained access token.
	 *  3. Merge the profile returned by the server into the local one.
	 */
	public static Profile uploadProfile(Context context, Profile profile, Bitmap profileImage, boolean includePassword) {
		if (profile == null || !InternetAccessChecker.isInternetConnected(context))
			return null;
		
		if (Utils.isNullOrEmpty(profile.name))
			return null;
		
		NetworkAccess.Response response = null;
		try {
			MultipartHttpPostUtil post = new MultipartHttpPostUtil(WebServiceConstants.PROFILE_URL);
			Map<String, Object> postMap = new HashMap<String, Object>();
			postMap.put("action", "update");
			String serializedProfile;
			if (includePassword)
				serializedProfile = WebServiceDefaultGson.GSON_NO_EXCLUDE.toJson(profile);
			else
				serializedProfile = WebServiceDefaultGson.GSON.toJson(profile);
			postMap.put("profile", serializedProfile);
			if (profileImage != null) {
				ByteArrayOutputStream imageDataBos = new ByteArrayOutputStream(100 * 1024);
				profileImage.compress(Bitmap.CompressFormat.JPEG, 95, imageDataBos);
				MultipartHttpPostUtil.FileData imageFileData = new MultipartHttpPostUtil.FileData("image/jpeg", "profile.jpg", imageDataBos.toByteArray());
				postMap.put("image", imageFileData);
			}
			boolean isNewToken = false;
			String headerName = "AccessToken";
			AccessToken accessToken = getValidAccessToken(context, profile);
			while (true) {
				// Close the previous response and retry with a fresh token
				if (response != null) {
					response.close();
					isNewToken = true;
					accessToken = obtainFreshAccessToken(context, profile);
				}
				response = post.postData(postMap, Collections.singletonMap(headerName, accessToken.token));
				if (response == null)
					throw new IllegalArgumentException("Illegal parameters for multipart POST: " + postMap);
				if (response.statusCode == HttpURLConnection.HTTP_OK || isNewToken)
					break;
			}
			InputStream responseStream = response.getInputStream();
			InputStreamReader responseReader = new InputStreamReader(responseStream);
			Profile serverProfile = WebServiceDefaultGson.GSON.fromJson(responseReader, Profile.class);
			if (serverProfile == null)
				throw new RuntimeException("Received NULL profile from server!");
			profile.mergeServerProfile(serverProfile);
			return profile;
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to upload profile", e);
			return null;
		}
		finally {
			if (response != null)
				response.close();
		}
	}

	public static Profile downloadProfile(Context context, Profile profile) {
		if (profile == null)
			return null;
		NetworkAccess.Response response = null;
		try {
			URL url = new URL(WebServiceConstants.PROFILE_URL);
			
			boolean isNewToken = false;
			AccessToken accessToken = getValidAccessToken(context, profile);
			while (true) {
				// Close the previous response and retry with a fresh token
				if (response != null) {
					response.close();
					isNewToken = true;
					accessToken = obtainFreshAccessToken(context, profile);
				}
				response = NetworkAccess.post(context, url, String.format(Locale.US,
						"action=download&access_token=%s", URLEncoder.encode(accessToken.token, "UTF8")));
				if (response.statusCode == HttpURLConnection.HTTP_OK || isNewToken)
					break;
			}
			InputStream responseStream = response.getInputStream();
			InputStreamReader responseReader = new InputStreamReader(responseStream);
			Profile serverProfile = WebServiceDefaultGson.GSON.fromJson(responseReader, Profile.class);
			if (serverProfile == null)
				throw new RuntimeException("Got a NULL profile from the server for profile " + profile);
			profile.mergeServerProfile(serverProfile);
			return profile;
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to download profile for ID " + profile.profileId, e);
			return null;
		}
		finally {
			if (response != null)
				response.close();
		}
	}
	
	
	/**
	 * Asks the server to send a password reset token to the given
	 * profile E-mail, allowing that profile's user to recover
	 * their account (i.e. set their password to a new one).
	 */
	public static boolean requestPasswordResetToken(Context context, String email) {
		if (!InternetAccessChecker.isInternetConnected(context))
			return false;
		if (Utils.isNullOrEmpty(email))
			return false;
		String locale = Locale.getDefault().toString();
		NetworkAccess.Response response = null;
		try {
			URL url = new URL(WebServiceConstants.PASSWORD_RESET_URL);
			response = NetworkAccess.post(context, url,
					String.format(Locale.US, "action=request&locale=%s&email=%s",
							URLEncoder.encode(locale, "UTF8"),
							URLEncoder.encode(email, "UTF8")));
			InputStream responseStream = response.getInputStream();
			Gson gson = new Gson();
			InputStreamReader responseReader = new InputStreamReader(responseStream);
			int data = gson.fromJson(responseReader, int.class);
			responseStream.close();
			return (data == 1);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to request password reset token", e);
			return false;
		}
		finally {
			if (response != null)
				response.close();
		}
	}
	
	/**
	 * Uses a password recovery token and a new password to set it as
	 * the new password for the profile it was originally requested from.
	 * @param context The Context to perform the reset request from.
	 * @param resetToken The reset token to use for the new password.
	 * @param password The new password to set as the profile's user's password.
	 * The method will first generate a new salt and hash (using the usual
	 * {@link PasswordHashHelper#generatePasswordHash(String)} method) and fail
	 * should this operation fail.
	 * @return Whether the operation was a success; if not, the password was not
	 * set.
	 */
	public static boolean resetForgottenPassword(Context context, String resetToken, String password) {
		if (!InternetAccessChecker.isInternetConnected(context))
			return false;
		if (Utils.isNullOrEmpty(resetToken) || Utils.isNullOrEmpty(password))
			return false;
		
		// Generate new salt and hash
		String salt;
		String hash;
		try {
			Pair<String, String> saltAndHash = PasswordHashHelper.generatePasswordHash(password);
			salt = saltAndHash.first;
			hash = saltAndHash.second;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Failed creating password hash", e);
			return false;
		}
		catch (InvalidKeySpecException e) {
			Log.e(TAG, "Failed creating password hash", e);
			return false;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed creating password hash", e);
			return false;
		}
		
		// Submit new password to server & check if operation was successful
		NetworkAccess.Response response = null;
		try {
			URL url = new URL(WebServiceConstants.PASSWORD_RESET_URL);
			response = NetworkAccess.post(context, url, String.format(Locale.US,
					"action=reset&reset_token=%s&salt=%s&password=%s",
					URLEncoder.encode(resetToken, "UTF8"),
					URLEncoder.encode(salt, "UTF8"),
					URLEncoder.encode(hash, "UTF8")));
			InputStream responseStream = response.getInputStream();
			Gson gson = new Gson();
			InputStreamReader responseReader = new InputStreamReader(responseStream);
			int data = gson.fromJson(responseReader, int.class);
			responseStream.close();
			return (data == 1);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to reset password", e);
			return false;
		}
		finally {
			if (response != null)
				response.close();
		}
	}
	
}

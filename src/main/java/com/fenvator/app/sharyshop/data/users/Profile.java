package com.fenvator.app.sharyshop.data.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * The signed-in user's own profile, with the credentials used to obtain access tokens.
 * The credentials are not exposed: WebServiceDefaultGson.GSON leaves them out and
 * GSON_NO_EXCLUDE sends them. The stored form in the preferences keeps them.
 */
public class Profile extends User {
	//-------------------------------//
	// Functions for SharedPreferences
	//-------------------------------//

	public static Profile loadFromPreferences(Context context) {
		return loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * Returns null when nothing is stored or when the stored JSON cannot be parsed; the error
	 * is only logged.
	 */
	public static Profile loadFromPreferences(SharedPreferences preferences) {
		String json = preferences.getString(PreferenceConstants.PREF_PROFILE, null);
		if (json != null) {
			try {
				return new Gson().fromJson(json, Profile.class);
			}
			catch (Exception ex) {
				Log.e(Profile.class.getSimpleName(), "Failed parsing profile", ex);
			}
		}
		return null;
	}

	/**
	 * Writes the profile, credentials included, to the default SharedPreferences.
	 * @return false when the write fails
	 */
	public boolean saveToPreferences(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(PreferenceConstants.PREF_PROFILE, new Gson().toJson(this));
		return editor.commit();
	}


	//----------------------//
	// Actual class members
	//----------------------//

	@Expose
	public String email;

	public String passwordSalt;
	public String passwordHash;
	/**
	 * Set for profiles signed up through Google or Facebook, which log in with this token
	 * instead of the password hash.
	 */
	public String externalTokenType;
	public String externalToken;

	public Profile(long profileId, String email, String name, String passwordSalt, String passwordHash, String imageUrl) {
		this(profileId, email, name, passwordSalt, passwordHash, imageUrl, null, null);
	}

	public Profile(long profileId, String email, String name, String passwordSalt, String passwordHash, String imageUrl,
			String externalTokenType, String externalToken) {
		super(profileId, name, imageUrl);
		this.email = email;
		this.passwordSalt = passwordSalt;
		this.passwordHash = passwordHash;
		this.externalTokenType = externalTokenType;
		this.externalToken = externalToken;
	}

	public boolean hasExternalToken() {
		return !Utils.isNullOrEmpty(this.externalTokenType) && !Utils.isNullOrEmpty(this.externalToken);
	}

	/**
	 * Takes name, image URL and e-mail from a profile the server sent. The server's copy has
	 * no credentials, so the local ones and the profile ID stay.
	 */
	public void mergeServerProfile(Profile serverProfile) {
		this.name = serverProfile.name;
		this.imageUrl = serverProfile.imageUrl;
		this.email = serverProfile.email;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// User's fields come first; the order below must match Profile(Parcel).
		super.writeToParcel(dest, flags);
		dest.writeString(this.email);
		dest.writeString(this.passwordSalt);
		dest.writeString(this.passwordHash);
		dest.writeString(this.externalTokenType);
		dest.writeString(this.externalToken);
	}

	protected Profile(Parcel in) {
		super(in);
		this.email = in.readString();
		this.passwordSalt = in.readString();
		this.passwordHash = in.readString();
		this.externalTokenType = in.readString();
		this.externalToken = in.readString();
	}

	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
		public Profile createFromParcel(Parcel source) {
			return new Profile(source);
		}

		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};

	/**
	 * The credentials are left out, as this ends up in logs and tracking events.
	 */
	@Override
	public String toString() {
		return "Profile [profileId=" + profileId + ", email=" + email + ", name=" + name
				+ ", imageUrl=" + imageUrl + ", externalTokenType=" + externalTokenType + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((passwordSalt == null) ? 0 : passwordSalt.hashCode());
		result = prime * result + ((passwordHash == null) ? 0 : passwordHash.hashCode());
		result = prime * result + ((externalTokenType == null) ? 0 : externalTokenType.hashCode());
		result = prime * result + ((externalToken == null) ? 0 : externalToken.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		Profile other = (Profile) obj;
		return Utils.nullSafeEquals(email, other.email)
				&& Utils.nullSafeEquals(passwordSalt, other.passwordSalt)
				&& Utils.nullSafeEquals(passwordHash, other.passwordHash)
				&& Utils.nullSafeEquals(externalTokenType, other.externalTokenType)
				&& Utils.nullSafeEquals(externalToken, other.externalToken);
	}
}

package com.fenvator.app.sharyshop.data.users;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.app.sharyshop.utils.HasId;
import com.google.gson.annotations.Expose;

import java.util.Comparator;

/**
 * A user as the server knows it: profile ID, display name and picture URL.
 * Parcel layout is the profile ID followed by name and image URL; Profile appends its own fields
 * after these.
 */
public class User implements Parcelable, HasId {

	/**
	 * Ascending profile ID.
	 */
	public static final Comparator<User> CMP_BY_ID = new Comparator<User>() {
		@Override
		public int compare(User lhs, User rhs) {
			return lhs.profileId < rhs.profileId ? -1 : (lhs.profileId == rhs.profileId ? 0 : 1);
		}
	};

	/**
	 * Name, ignoring case. Users without a name come first.
	 */
	public static final Comparator<User> CMP_BY_NAME_CI = new Comparator<User>() {
		@Override
		public int compare(User lhs, User rhs) {
			if (lhs.name == null)
				return rhs.name == null ? 0 : -1;
			if (rhs.name == null)
				return 1;
			return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name);
		}
	};

	@Expose
	public long profileId;

	@Expose
	public String name;

	@Expose
	public String imageUrl;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in User(Parcel).
		dest.writeLong(this.profileId);
		dest.writeString(this.name);
		dest.writeString(this.imageUrl);
	}

	protected User(Parcel in) {
		this.profileId = in.readLong();
		this.name = in.readString();
		this.imageUrl = in.readString();
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {}

	public User(long profileId, String name, String imageUrl) {
		this.profileId = profileId;
		this.name = name;
		this.imageUrl = imageUrl;
	}

	/**
	 * The profile ID in decimal; the image cache names its files after it.
	 */
	@Override
	public String getId() {
		return Long.toString(this.profileId);
	}

	@Override
	public String toString() {
		return "User [profileId=" + profileId + ", name=" + name + ", imageUrl=" + imageUrl + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (profileId ^ (profileId >>> 32));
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
		User other = (User) obj;
		if (imageUrl == null) {
			if (other.imageUrl != null)
				return false;
		} else if (!imageUrl.equals(other.imageUrl))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (profileId != other.profileId)
			return false;
		return true;
	}
}

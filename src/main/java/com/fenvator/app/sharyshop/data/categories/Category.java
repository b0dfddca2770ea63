/*
 * Holds one category's data (a local id, a remote id, its profile id, name, position and a deleted
 * flag) and passes it between Android components as a Parcelable. The @Expose fields are the ones
 * a Gson instance can be limited to for JSON. Writing to a Parcel and the Parcel constructor use
 * one field order. equals and hashCode both cover all six fields, so two categories match only
 * when every value matches.
 */
package com.fenvator.app.sharyshop.data.categories;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Represent a category containing many shopping-list items
 */
public class Category implements Parcelable {

	public long localCategoryId;
	
	@Expose
	public long categoryId;
	
	@Expose
	public long profileId;
	
	@Expose
	public String categoryName;

	@Expose
	public int position;
	
	public boolean deleted;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields go out in the same order Category(Parcel) reads them back; changing one side
		// alone makes every later field read from the wrong slot.
		dest.writeLong(this.localCategoryId);
		dest.writeLong(this.categoryId);
		dest.writeLong(this.profileId);
		dest.writeString(this.categoryName);
		dest.writeInt(this.position);
		// deleted travels as an int, 1 or 0, and the reader treats any non-zero value as true.
		dest.writeInt(this.deleted ? 1 : 0);
	}

	protected Category(Parcel in) {
		this.localCategoryId = in.readLong();
		this.categoryId = in.readLong();
		this.profileId = in.readLong();
		this.categoryName = in.readString();
		this.position = in.readInt();
		this.deleted = in.readInt() != 0;
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};


	public Category() {}

	
	/**
	 * Converting constructor
	 */
	public Category(long localCategoryId, long categoryId, long profileId, String categoryName, int position, boolean deleted) {
		super();
		this.localCategoryId = localCategoryId;
		this.categoryId = categoryId;
		this.profileId = profileId;
		this.categoryName = categoryName;
		this.position = position;
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		return "Category [localCategoryId=" + localCategoryId + ", categoryId=" + categoryId + ", profileId=" + profileId
				+ ", categoryName=" + categoryName + ", position=" + position + ", deleted=" + deleted + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each 64-bit id is folded to 32 bits by XORing its high half into its low half, so id 5
		// contributes 5; deleted maps to 1231 or 1237, as Boolean.hashCode does.
		result = prime * result + (int) (categoryId ^ (categoryId >>> 32));
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + (int) (localCategoryId ^ (localCategoryId >>> 32));
		result = prime * result + ((categoryName == null) ? 0 : categoryName.hashCode());
		result = prime * result + position;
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
		Category other = (Category) obj;
		if (categoryId != other.categoryId)
			return false;
		if (deleted != other.deleted)
			return false;
		if (localCategoryId != other.localCategoryId)
			return false;
		if (categoryName == null) {
			if (other.categoryName != null)
				return false;
		} else if (!categoryName.equals(other.categoryName))
			return false;
		if (position != other.position)
			return false;
		if (profileId != other.profileId)
			return false;
		return true;
	}
}

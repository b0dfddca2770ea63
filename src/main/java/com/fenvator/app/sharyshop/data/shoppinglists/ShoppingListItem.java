/*
 * Holds one shopping-list item: local ids, nullable remote ids, text, remark, position, status,
 * image URL, last-change date and profile, shared profile ids and a deleted flag. It passes
 * between Android components as a Parcelable, writing and reading its fields in one fixed order.
 * The full constructor and ShoppingList.updateItem both fill it through setData. equals and
 * hashCode cover all fourteen fields, and ShoppingList.deleteItem uses equals to match items by
 * value.
 */
package com.fenvator.app.sharyshop.data.shoppinglists;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.app.sharyshop.utils.DateUtils;
import com.fenvator.app.sharyshop.utils.Utils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represent an item in the shopping list
 */
public class ShoppingListItem implements Parcelable {

	public long localShoppingListItemId;

	public long localShoppingListId;
	
	@Expose
	public Long profileShoppingListId;

	@Expose
	public Long shoppingListItemId;
	
	@Expose
	public Long shoppingListId;
	
	@Expose
	public String text;
	
	@Expose
	public String remark;
	
	@Expose
	public int position;
	
	@Expose
	public int status;
	
	@Expose
	public String imageUrl;
	
	@Expose
	public Date lastModificationDate;
	
	@Expose
	public Long lastModificationProfileId;
	
	/**
	 * Held by reference: setData stores the given list itself, so after a copy the source item and
	 * this one share it.
	 */
	@Expose
	public ArrayList<Long> sharedProfileIds;
	
	public boolean deleted;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match ShoppingListItem(Parcel) exactly. The nullable Longs are written by
		// Utils.parcelLong and read back by Utils.unparcelLong in the same slots.
		dest.writeLong(this.localShoppingListItemId);
		dest.writeLong(this.localShoppingListId);
		Utils.parcelLong(dest, this.profileShoppingListId);
		Utils.parcelLong(dest, this.shoppingListItemId);
		Utils.parcelLong(dest, this.shoppingListId);
		dest.writeString(this.text);
		dest.writeString(this.remark);
		dest.writeInt(this.position);
		dest.writeInt(this.status);
		dest.writeString(this.imageUrl);
		DateUtils.parcelDate(dest, this.lastModificationDate);
		Utils.parcelLong(dest, this.lastModificationProfileId);
		// writeList pairs with readArrayList and the class loader in the Parcel constructor to
		// rebuild the Long list.
		dest.writeList(sharedProfileIds);
		// deleted is one byte, 1 or 0; any non-zero byte reads back as true.
		dest.writeByte(deleted ? (byte) 1 : (byte) 0);
	}

	protected ShoppingListItem(Parcel in) {
		final ClassLoader cl = getClass().getClassLoader();
		this.localShoppingListItemId = in.readLong();
		this.localShoppingListId = in.readLong();
		this.profileShoppingListId = Utils.unparcelLong(in);
		this.shoppingListItemId = Utils.unparcelLong(in);
		this.shoppingListId = Utils.unparcelLong(in);
		this.text = in.readString();
		this.remark = in.readString();
		this.position = in.readInt();
		this.status = in.readInt();
		this.imageUrl = in.readString();
		this.lastModificationDate = DateUtils.unparcelDate(in);
		this.lastModificationProfileId = Utils.unparcelLong(in);
		sharedProfileIds = in.readArrayList(cl);
		this.deleted = (in.readByte() != 0);
	}

	public static final Parcelable.Creator<ShoppingListItem> CREATOR = new Parcelable.Creator<ShoppingListItem>() {
		public ShoppingListItem createFromParcel(Parcel source) {
			return new ShoppingListItem(source);
		}

		public ShoppingListItem[] newArray(int size) {
			return new ShoppingListItem[size];
		}
	};


	public ShoppingListItem() {
		// Leaves ids at 0, references null and deleted false; ShoppingList.addItem sets position
		// when the item joins a list.
		super();
	}

	public ShoppingListItem(long localShoppingListItemId, long localShoppingListId, Long profileShoppingListId,
			Long shoppingListItemId, Long shoppingListId, String text, String remark, int position, int status,
			String imageUrl, Date lastModificationDate, Long lastModificationProfileId, ArrayList<Long> sharedProfileIds,
			boolean deleted) {
		super();
		// Delegates to setData, so this constructor and copying from another item assign the same
		// fields.
		setData(localShoppingListItemId, localShoppingListId, profileShoppingListId,
				shoppingListItemId, shoppingListId, text, remark, position, status,
				imageUrl, lastModificationDate, lastModificationProfileId, sharedProfileIds, deleted);
	}

	public void setData(long localShoppingListItemId, long localShoppingListId, Long profileShoppingListId,
			Long shoppingListItemId, Long shoppingListId, String text, String remark, int position, int status,
			String imageUrl, Date lastModificationDate, Long lastModificationProfileId, ArrayList<Long> sharedProfileIds,
			boolean deleted) {
		// Plain field assignment: the Date and the shared-id list are stored by reference, not
		// copied.
		this.localShoppingListItemId = localShoppingListItemId;
		this.localShoppingListId = localShoppingListId;
		this.profileShoppingListId = profileShoppingListId;
		this.shoppingListItemId = shoppingListItemId;
		this.shoppingListId = shoppingListId;
		this.text = text;
		this.remark = remark;
		this.position = position;
		this.status = status;
		this.imageUrl = imageUrl;
		this.lastModificationDate = lastModificationDate;
		this.lastModificationProfileId = lastModificationProfileId;
		this.sharedProfileIds = sharedProfileIds;
		this.deleted = deleted;
	}
	
	/**
	 * Copy the values of the item given as arguments into the current object
	 */
	public void setData(final ShoppingListItem item) {
		// A null item is ignored. Otherwise all fourteen fields are copied, including local ids,
		// position and deleted, overwriting this item's own values.
		if(item != null) {
			setData(item.localShoppingListItemId, item.localShoppingListId, item.profileShoppingListId,
					item.shoppingListItemId, item.shoppingListId, item.text, item.remark, item.position, item.status,
					item.imageUrl, item.lastModificationDate, item.lastModificationProfileId, item.sharedProfileIds, item.deleted);
		}
	}
	
	@Override
	public String toString() {
		return "ShoppingListItem ["
				+ "localShoppingListItemId=" + localShoppingListItemId
				+ ", localShoppingListId=" + localShoppingListId
				+ ", profileShoppingListId=" + profileShoppingListId
				+ ", shoppingListItemId=" + shoppingListItemId
				+ ", shoppingListId=" + shoppingListId
				+ ", text=" + text
				+ ", remark=" + remark
				+ ", position=" + position
				+ ", status=" + status
				+ ", imageUrl=" + imageUrl
				+ ", lastModificationDate=" + lastModificationDate
				+ ", lastModificationProfileId=" + lastModificationProfileId
				+ ", sharedProfileIds=" + sharedProfileIds
				+ ", deleted=" + deleted + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes every field that equals compares, so equal items hash alike; changing any field,
		// such as the date each edit stamps, changes the hash.
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
		result = prime * result + ((lastModificationDate == null) ? 0 : lastModificationDate.hashCode());
		result = prime * result + ((lastModificationProfileId == null) ? 0 : lastModificationProfileId.hashCode());
		result = prime * result + (int) (localShoppingListId ^ (localShoppingListId >>> 32));
		result = prime * result + (int) (localShoppingListItemId ^ (localShoppingListItemId >>> 32));
		result = prime * result + position;
		result = prime * result + ((profileShoppingListId == null) ? 0 : profileShoppingListId.hashCode());
		result = prime * result + ((remark == null) ? 0 : remark.hashCode());
		result = prime * result +
				((sharedProfileIds == null) ? 0
						: sharedProfileIds.hashCode());
		result = prime * result + ((shoppingListId == null) ? 0 : shoppingListId.hashCode());
		result = prime * result + ((shoppingListItemId == null) ? 0 : shoppingListItemId.hashCode());
		result = prime * result + status;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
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
		ShoppingListItem other = (ShoppingListItem) obj;
		// Value equality includes position and lastModificationDate, so an item restamped or
		// renumbered after a copy was taken no longer equals that copy.
		if (deleted != other.deleted)
			return false;
		if (imageUrl == null) {
			if (other.imageUrl != null)
				return false;
		} else if (!imageUrl.equals(other.imageUrl))
			return false;
		if (lastModificationDate == null) {
			if (other.lastModificationDate != null)
				return false;
		} else if (!lastModificationDate.equals(other.lastModificationDate))
			return false;
		if (lastModificationProfileId == null) {
			if (other.lastModificationProfileId != null)
				return false;
		} else if (!lastModificationProfileId.equals(other.lastModificationProfileId))
			return false;
		if (localShoppingListId != other.localShoppingListId)
			return false;
		if (localShoppingListItemId != other.localShoppingListItemId)
			return false;
		if (position != other.position)
			return false;
		if (profileShoppingListId == null) {
			if (other.profileShoppingListId != null)
				return false;
		} else if (!profileShoppingListId.equals(other.profileShoppingListId))
			return false;
		if (remark == null) {
			if (other.remark != null)
				return false;
		} else if (!remark.equals(other.remark))
			return false;
		if (sharedProfileIds == null) {
			if (other.sharedProfileIds != null)
				return false;
		} else if (!sharedProfileIds.equals(other.sharedProfileIds))
			return false;
		if (shoppingListId == null) {
			if (other.shoppingListId != null)
				return false;
		} else if (!shoppingListId.equals(other.shoppingListId))
			return false;
		if (shoppingListItemId == null) {
			if (other.shoppingListItemId != null)
				return false;
		} else if (!shoppingListItemId.equals(other.shoppingListItemId))
			return false;
		if (status != other.status)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}
}

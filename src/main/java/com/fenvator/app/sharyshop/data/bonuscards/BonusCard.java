/*
 * Holds one bonus card and carries it between Android components as a Parcel. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, and Android rebuilds a
 * card through CREATOR, which calls that constructor. The public constructor assigns each argument
 * straight to its field. equals and hashCode use the same fields, so they stay consistent for use
 * in hash-based collections.
 */
package com.fenvator.app.sharyshop.data.bonuscards;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.app.sharyshop.utils.DateUtils;
import com.fenvator.app.sharyshop.utils.Utils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

/**
 * A bonus (loyalty) card. profileId is the profile holding this copy, bonusCardProfileId the
 * card's owner; they differ when a friend shared the card with this profile.
 */
public class BonusCard implements Parcelable {

	public long localBonusCardId;

	@Expose
	public long profileId;

	/**
	 * Boxed, so it can be null; hashCode maps null to 0 and equals compares it null-safely.
	 */
	@Expose
	public Long bonusCardId;

	@Expose
	public Long bonusCardProfileId;

	@Expose
	public String name;

	@Expose
	public String remark;

	@Expose
	public String barcodeType;

	@Expose
	public String barcode;

	@Expose
	public int position;

	@Expose
	public Date lastModificationDate;

	@Expose
	public ArrayList<Long> sharedProfileIds;

	public boolean deleted;

	public boolean dirty;

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	/**
	 * All 13 fields, local ones included, in the order BonusCard(Parcel) reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.localBonusCardId);
		dest.writeLong(this.profileId);
		// The two Long fields go through Utils.parcelLong, so the constructor must read them back
		// with Utils.unparcelLong at the same place in the sequence.
		Utils.parcelLong(dest, this.bonusCardId);
		Utils.parcelLong(dest, this.bonusCardProfileId);
		dest.writeString(this.name);
		dest.writeString(this.remark);
		dest.writeString(this.barcodeType);
		dest.writeString(this.barcode);
		dest.writeInt(this.position);
		// Written with DateUtils.parcelDate; the constructor reads it back with
		// DateUtils.unparcelDate at the same position.
		DateUtils.parcelDate(dest, this.lastModificationDate);
		dest.writeList(this.sharedProfileIds);
		// Each boolean is written as one byte, 1 or 0, and read back as true for any nonzero byte.
		dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
		dest.writeByte(this.dirty ? (byte) 1 : (byte) 0);
	}

	/**
	 * readArrayList returns a raw ArrayList, which is assigned to ArrayList<Long> without a check,
	 * hence the suppression.
	 */
	@SuppressWarnings("unchecked")
	protected BonusCard(Parcel in) {
		this.localBonusCardId = in.readLong();
		this.profileId = in.readLong();
		this.bonusCardId = Utils.unparcelLong(in);
		this.bonusCardProfileId = Utils.unparcelLong(in);
		this.name = in.readString();
		this.remark = in.readString();
		this.barcodeType = in.readString();
		this.barcode = in.readString();
		this.position = in.readInt();
		this.lastModificationDate = DateUtils.unparcelDate(in);
		// The class loader resolves the list's elements as they are read back.
		this.sharedProfileIds = in.readArrayList(getClass().getClassLoader());
		this.deleted = in.readByte() != 0;
		this.dirty = in.readByte() != 0;
	}

	/**
	 * Parcelable requires a static field with exactly this name.
	 */
	public static final Parcelable.Creator<BonusCard> CREATOR = new Parcelable.Creator<BonusCard>() {
		public BonusCard createFromParcel(Parcel source) {
			return new BonusCard(source);
		}

		public BonusCard[] newArray(int size) {
			// The returned array holds only nulls, size entries long.
			return new BonusCard[size];
		}
	};

	/**
	 * The list and date are stored by reference, so later changes the caller makes to that list
	 * are visible through this card.
	 */
	public BonusCard(long localBonusCardId, long profileId, Long bonusCardId, Long bonusCardProfileId,
			String name, String remark, String barcodeType, String barcode, int position,
			Date lastModificationDate, ArrayList<Long> sharedProfileIds, boolean deleted, boolean dirty) {
		this.localBonusCardId = localBonusCardId;
		this.profileId = profileId;
		this.bonusCardId = bonusCardId;
		this.bonusCardProfileId = bonusCardProfileId;
		this.name = name;
		this.remark = remark;
		this.barcodeType = barcodeType;
		this.barcode = barcode;
		this.position = position;
		this.lastModificationDate = lastModificationDate;
		this.sharedProfileIds = sharedProfileIds;
		this.deleted = deleted;
		this.dirty = dirty;
	}

	@Override
	public String toString() {
		return "BonusCard [localBonusCardId=" + localBonusCardId + ", profileId=" + profileId
				+ ", bonusCardId=" + bonusCardId + ", bonusCardProfileId=" + bonusCardProfileId
				+ ", name=" + name + ", remark=" + remark + ", barcodeType=" + barcodeType
				+ ", barcode=" + barcode + ", position=" + position
				+ ", lastModificationDate=" + lastModificationDate
				+ ", sharedProfileIds=" + sharedProfileIds + ", deleted=" + deleted + ", dirty=" + dirty + "]";
	}

	/**
	 * All 13 fields take part, so a card whose position or flags changed no longer equals its
	 * old copy.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the long into an int by XOR of its high and low 32 bits; for 0x100000001 that
		// gives 1 ^ 1 = 0.
		result = prime * result + (int) (localBonusCardId ^ (localBonusCardId >>> 32));
		result = prime * result + (int) (profileId ^ (profileId >>> 32));
		result = prime * result + ((bonusCardId == null) ? 0 : bonusCardId.hashCode());
		result = prime * result + ((bonusCardProfileId == null) ? 0 : bonusCardProfileId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((remark == null) ? 0 : remark.hashCode());
		result = prime * result + ((barcodeType == null) ? 0 : barcodeType.hashCode());
		result = prime * result + ((barcode == null) ? 0 : barcode.hashCode());
		result = prime * result + position;
		result = prime * result + ((lastModificationDate == null) ? 0 : lastModificationDate.hashCode());
		result = prime * result + ((sharedProfileIds == null) ? 0 : sharedProfileIds.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + (dirty ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so an instance of a subclass never
		// equals a plain BonusCard.
		if (getClass() != obj.getClass())
			return false;
		BonusCard other = (BonusCard) obj;
		return localBonusCardId == other.localBonusCardId
				&& profileId == other.profileId
				&& Utils.nullSafeEquals(bonusCardId, other.bonusCardId)
				&& Utils.nullSafeEquals(bonusCardProfileId, other.bonusCardProfileId)
				&& Utils.nullSafeEquals(name, other.name)
				&& Utils.nullSafeEquals(remark, other.remark)
				&& Utils.nullSafeEquals(barcodeType, other.barcodeType)
				&& Utils.nullSafeEquals(barcode, other.barcode)
				&& position == other.position
				&& Utils.nullSafeEquals(lastModificationDate, other.lastModificationDate)
				&& Utils.nullSafeEquals(sharedProfileIds, other.sharedProfileIds)
				&& deleted == other.deleted
				&& dirty == other.dirty;
	}
}

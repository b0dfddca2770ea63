package com.fenvator.app.sharyshop.data.users;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.app.sharyshop.utils.DateUtils;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Parcel layout is two longs (left, right) followed by two dates (request, confirm); writeToParcel
 * and Friendship(Parcel) must keep this same order.
 */
public class Friendship implements Parcelable {
		/**
		 * The profile ID of the profile with the lower
		 * profile ID of the friendship.
		 */
		@Expose
		public long leftProfileId;
		/**
		 * The profile ID of the profile with the higher
		 * profile ID of the friendship.
		 */
		@Expose
		public long rightProfileId;
		
		/**
		 * The date of the request.
		 * It is <code>null</code> for denied and canceled requests.
		 */
		@Expose
		public Date requestDate;
		/**
		 * The date of the confirmation.
		 * It is <code>null</code> when the request has not been confirmed.
		 */
		@Expose
		public Date confirmDate;
		
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order must match the read order in Friendship(Parcel).
			dest.writeLong(this.leftProfileId);
			dest.writeLong(this.rightProfileId);
			
			DateUtils.parcelDate(dest, this.requestDate);
			DateUtils.parcelDate(dest, this.confirmDate);
		}
		
		public static final Parcelable.Creator<Friendship> CREATOR = new Parcelable.Creator<Friendship>() {
				@Override
				public Friendship[] newArray(int size) {
					return new Friendship[size];
				}

				@Override
				public Friendship createFromParcel(Parcel source) {
					return new Friendship(source);
				}
			};
		
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them; reordering either side
		 * silently swaps values.
		 */
		protected Friendship(Parcel source) {
			this.leftProfileId = source.readLong();
			this.rightProfileId = source.readLong();
			
			this.requestDate = DateUtils.unparcelDate(source);
			this.confirmDate = DateUtils.unparcelDate(source);
		}
		
		/**
		 * Leaves both IDs at 0 and both dates null.
		 */
		protected Friendship() {
		}
		
		/**
		 * The Long arguments are unboxed, so a null ID throws NullPointerException.
		 */
		public Friendship(Long leftProfileId, Long rightProfileId, Date requestDate, Date confirmDate) {
			this.leftProfileId = leftProfileId;
			this.rightProfileId = rightProfileId;
			this.requestDate = requestDate;
			this.confirmDate = confirmDate;
		}
		
		/**
		 * With left 5 and right 9: 5 gives 9, 9 gives 5, and any other ID, such as 7, also gives
		 * 5.
		 */
		public long getOtherProfileId(long profileId) {
			return profileId == this.leftProfileId
						? this.rightProfileId : this.leftProfileId;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Friendship [leftProfileId=" + this.leftProfileId
						+ ", rightProfileId=" + this.rightProfileId
						+ ", requestDate=" + this.requestDate
						+ ", confirmDate=" + this.confirmDate + "]";
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the two profile IDs are hashed, matching equals(); the dates never affect
			// equality. storeFriendship relies on this to detect an existing request between the
			// same two profiles.
			result = prime
					* result
					+ (int) (this.leftProfileId ^ (this.leftProfileId >>> 32));
			result = prime
					* result
					+ (int) (this.rightProfileId ^ (this.rightProfileId >>> 32));
			return result;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Friendship other = (Friendship) obj;
			if (this.leftProfileId != other.leftProfileId)
				return false;
			if (this.rightProfileId != other.rightProfileId)
				return false;
			return true;
		}
	}

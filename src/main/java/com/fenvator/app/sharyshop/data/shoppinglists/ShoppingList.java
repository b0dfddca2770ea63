/*
 * Holds one shopping list and its items, and keeps the items' 1-based positions in step as items
 * are added, moved, updated and deleted. The editing methods stamp changed items and the list with
 * a fresh Date and set isDirty. Deleted items stay in the list, flagged, until purgeDeletedItems
 * drops them. getItems hands out a filtered copy of the live items. Calling assignItemPositions
 * and then sortItemsByPositions puts them back into a gapless, ordered sequence.
 */
package com.fenvator.app.sharyshop.data.shoppinglists;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.app.sharyshop.utils.DateUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Represent a shopping list, containing many shopping-list items
 */
public class ShoppingList implements Parcelable {

	static final String TAG = ShoppingList.class.getSimpleName();
	
	public long localShoppingListId;

	@Expose
	public Long shoppingListId;
	
	@Expose
	public List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();	

	@Expose
	public String title;

	@Expose
	public Date lastModificationDate;
	
	@Expose
	public long profileId;
	
	public boolean isDirty; //true when changes are made to the list
	
	public Date lastDownloadDate;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match ShoppingList(Parcel): local id, remote id, title, modification
		// date, download date, items.
		dest.writeLong(this.localShoppingListId);
		// writeValue tags the value's type, so a null remote id comes back as null.
		dest.writeValue(this.shoppingListId);
		dest.writeString(this.title);
		DateUtils.parcelDate(dest, this.lastModificationDate);
		DateUtils.parcelDate(dest, this.lastDownloadDate);
		dest.writeList(this.items);
	}

	protected ShoppingList(Parcel in) {
		// The class loader lets readValue and readArrayList resolve the Long and ShoppingListItem
		// types when the list is rebuilt.
		final ClassLoader cl = getClass().getClassLoader();
		this.localShoppingListId = in.readLong();
		this.shoppingListId = (Long) in.readValue(cl);
		this.title = in.readString();
		this.lastModificationDate = DateUtils.unparcelDate(in);
		this.lastDownloadDate = DateUtils.unparcelDate(in);
		this.items = in.readArrayList(cl);
	}

	public static final Parcelable.Creator<ShoppingList> CREATOR = new Parcelable.Creator<ShoppingList>() {
		public ShoppingList createFromParcel(Parcel source) {
			return new ShoppingList(source);
		}

		public ShoppingList[] newArray(int size) {
			return new ShoppingList[size];
		}
	};

	
	ShoppingList(final long profileId) {
		// An untitled list for the given profile; the two-argument constructor stamps it as
		// modified now.
		this(profileId, "");
	}

	ShoppingList(final long profileId, final String title) {
		this.profileId = profileId;
		this.title = title;
		lastModificationDate = new Date();
	}
	
	/**
	 * Assign the positions 1..n to the non-deleted items according to their place in the sequence. No sorting is performed
	 */
	public void assignItemPositions() {
		if(items == null) {
			items = new ArrayList<ShoppingListItem>();
		}
		final Date now = new Date();
		// The counter advances only for live items, so deleted entries get no number and keep
		// their old position. Example: [A pos 3, B deleted pos 1, C pos 2] gives A 1 and C 2. Only
		// A changes, so only A is restamped and only then is the list marked dirty.
		int position = 0;
		for(ShoppingListItem item : items) {
			if(!item.deleted) {
				if(item.position != ++position) {
					item.position = position;
					item.lastModificationDate = now;
					this.lastModificationDate = now;
					this.isDirty = true;
				}	
			}
		}
	}
	
	/**
	 * Sort the items according to their position
	 * assignItemPositions() should be called before this method is called (to make sure they are consecutive).
	 */
	public void sortItemsByPositions() {
		if(items == null) {
			items = new ArrayList<ShoppingListItem>();
		}
		Collections.sort(items, new Comparator<ShoppingListItem>() {
			@Override
			public int compare(ShoppingListItem lhs, ShoppingListItem rhs) {
				// Ascending by position. Collections.sort is stable, so entries with equal
				// positions, such as a deleted item sharing a number with a live one, keep their
				// list order.
				return lhs.position - rhs.position;
			}
		});
	}
	
	/**
	 * Move the item to the last position
	 */
	public void moveItemToEnd(ShoppingListItem movedItem) {
		if(movedItem == null || items == null || items.isEmpty()) {
			return;
		}
		
		// Shift all items after the moved one up by one position
		final Date now = new Date();
		// The moved item is never shifted here, since its position is not greater than itself.
		// Example: with positions 1, 2, 3, moving 1 turns 2 and 3 into 1 and 2.
		for(ShoppingListItem item : items) {
			if(item.position > movedItem.position) {
				item.position--;
				item.lastModificationDate = now;
			}
		}
		
		// Place the item itself at the end
		movedItem.position = items.size();
		movedItem.lastModificationDate = now;
		lastModificationDate = now;
		isDirty = true;
	}
	
	/**
	 * Move the item to the first position
	 */
	public void moveItemToBeginning(ShoppingListItem movedItem) {
		if(movedItem == null || items == null || items.isEmpty()) {
			return;
		}
		
		// Shift all items before the moved one down by one position
		final Date now = new Date();
		// Example: with positions 1, 2, 3, moving 3 turns 1 and 2 into 2 and 3, and then the moved
		// item takes 1. Items after the moved one are untouched.
		for(ShoppingListItem item : items) {
			if(item.position < movedItem.position) {
				item.position++;
				item.lastModificationDate = now;
			}
		}
		
		// Place the item itself at the beginning
		movedItem.position = 1;
		movedItem.lastModificationDate = now;
		lastModificationDate = now;
		isDirty = true;
	}
	
	/**
	 * Will add the item if it is not null
	 */
	public void addItem(final ShoppingListItem item) {
		if(item == null) {
			return;
		}
		if(items == null) {
			items = new ArrayList<ShoppingListItem>();
		}
		items.add(item);
		// Size is read after the add, so a list that held 4 entries gives the new item position 5.
		item.position = items.size();
		isDirty = true;
		// The chained assignment gives the list and the item the same Date instance.
		lastModificationDate = item.lastModificationDate = new Date();
	}
	
	/**
	 * Will perform the update if the item is found (by identity or by its remote id)
	 */
	public boolean updateItem(final ShoppingListItem item) {
		if(item == null || items == null) {
			return false;
		}
		for(final ListIterator<ShoppingListItem> slItem_it = items.listIterator();
				slItem_it.hasNext();) {
			final ShoppingListItem slItem = slItem_it.next();
			if(slItem == null) {
				continue;
			}
			// Same instance: nothing is copied; only the timestamps and the dirty flag are
			// updated.
			if(item == slItem) {
				lastModificationDate = slItem.lastModificationDate = new Date();
				isDirty = true;
				return true;
			}
			// Otherwise an equal non-null remote id copies every field from the given item,
			// position and local ids included, and then replaces the copied date with now. Items
			// with a null remote id can match only by identity.
			if(item.shoppingListItemId != null && item.shoppingListItemId.equals(slItem.shoppingListItemId)) {
				slItem.setData(item);
				lastModificationDate = slItem.lastModificationDate = new Date();
				isDirty = true;
				return true;
			}
		}
		return false;
	}
	
	public List<ShoppingListItem> getItems() {
		// Copying means removing null and deleted entries leaves this.items untouched. The
		// elements are the same objects, so edits made to them reach the list.
		final List<ShoppingListItem> items = new ArrayList<ShoppingListItem>(this.items);
		for(final Iterator<ShoppingListItem> item_it = items.iterator();
				item_it.hasNext();) {
			final ShoppingListItem item = item_it.next();
			if(item == null || item.deleted) {
				item_it.remove();
			}
		}
		return items;
	}
	
	/**
	 * Will perform the delete if the item is found (not by identity, by value instead)
	 */
	public void deleteItem(final ShoppingListItem item) {
		if(item == null || items == null || items.isEmpty()) {
			return;
		}
		
		final Date now = new Date();
		for(final ListIterator<ShoppingListItem> slItem_it = items.listIterator();
				slItem_it.hasNext();) {
			final ShoppingListItem slItem = slItem_it.next();
			// A match needs full value equality (every field compared by ShoppingListItem.equals)
			// or an equal non-null remote id; both the argument and the stored entry are then
			// flagged.
			if(item.equals(slItem) ||
					(item.shoppingListItemId != null && item.shoppingListItemId.equals(slItem.shoppingListItemId))) {
				slItem.deleted = true;
				item.deleted = true;
				slItem.lastModificationDate = now;
				item.lastModificationDate = now;
			}
			else if(item.position < slItem.position) {
				slItem.position--;
				slItem.lastModificationDate = now;
			}
		}
		// isDirty and the list date are set even when no entry matched.
		isDirty = true;
		lastModificationDate = now;
	}
	
	/**
	 * Remove all items flagged as deleted from the list
	 */
	public void purgeDeletedItems() {
		if(items == null || items.isEmpty()) {
			return;
		}
		
		// Removal goes through the iterator to avoid a ConcurrentModificationException; positions
		// are not renumbered and isDirty is not set.
		for(final ListIterator<ShoppingListItem> slItem_it = items.listIterator();
				slItem_it.hasNext();) {
			final ShoppingListItem slItem = slItem_it.next();
			if(slItem.deleted) {
				slItem_it.remove();
			}
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SL #").append(localShoppingListId).append(" (dirty:").append(isDirty).append(", rID #").append(shoppingListId)
		.append(")\n");
		if(items != null) {
			for(final ShoppingListItem item : items) {
				sb.append(item.position).append("/").append(item.localShoppingListItemId).append(": ").append(item.text)
				.append(" / ")
				.append(item.remark)
				.append(" (status: ").append(item.status)
				.append(", del: ").append(item.deleted ? 1 : 0).append(")");
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// isDirty, both dates and the items all feed the hash, so any edit changes it;
		// localShoppingListId is left out of both hashCode and equals.
		result = prime * result + (isDirty ? 1231 : 1237);
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		result = prime * result + ((lastDownloadDate == null) ? 0 : lastDownloadDate.hashCode());
		result = prime * result + ((lastModificationDate == null) ? 0 : lastModificationDate.hashCode());
		result = prime * result + (int) (profileId ^ (profileId >>> 32));
		result = prime * result + ((shoppingListId == null) ? 0 : shoppingListId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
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
		ShoppingList other = (ShoppingList) obj;
		if (isDirty != other.isDirty)
			return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		if (lastDownloadDate == null) {
			if (other.lastDownloadDate != null)
				return false;
		} else if (!lastDownloadDate.equals(other.lastDownloadDate))
			return false;
		if (lastModificationDate == null) {
			if (other.lastModificationDate != null)
				return false;
		} else if (!lastModificationDate.equals(other.lastModificationDate))
			return false;
		if (profileId != other.profileId)
			return false;
		if (shoppingListId == null) {
			if (other.shoppingListId != null)
				return false;
		} else if (!shoppingListId.equals(other.shoppingListId))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}
}

/*
 * Links one shopping-list item to one category, holding each side's local id next to its remote
 * id, plus a deleted flag. Only the two remote ids carry @Expose, so a Gson set to skip unexposed
 * fields sends just that pair. equals and hashCode both use all five fields, so two links match
 * only when every id and the flag agree.
 */
package com.fenvator.app.sharyshop.data.categories;

import com.google.gson.annotations.Expose;

/**
 * Represent the relationship between a category and a shopping-list item
 */
public class CategoryShoppingListItem {

	public long localShoppingListItemId;
	
	@Expose
	public long shoppingListItemId;
	
	public long localCategoryId;
	
	@Expose
	public long categoryId;
	
	public boolean deleted;
	
	/**
	 * Leaves every id at 0 and deleted false; the fields are public and filled in directly.
	 */
	public CategoryShoppingListItem() {}

	/**
	 * Convert constructor
	 */
	public CategoryShoppingListItem(long localShoppingListItemId,
			long shoppingListItemId, long localCategoryId, long categoryId, boolean deleted) {
		super();
		this.localShoppingListItemId = localShoppingListItemId;
		this.shoppingListItemId = shoppingListItemId;
		this.localCategoryId = localCategoryId;
		this.categoryId = categoryId;
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		return "CategoryShoppingListItem [localShoppingListItemId=" + localShoppingListItemId
				+ ", shoppingListItemId=" + shoppingListItemId + ", localCategoryId=" + localCategoryId
				+ ", categoryId=" + categoryId + ", deleted=" + deleted + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Same long folding as in Category: the high 32 bits are XORed into the low 32, so id 7
		// contributes 7 before the multiply by 31.
		result = prime * result + (int) (categoryId ^ (categoryId >>> 32));
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + (int) (localCategoryId ^ (localCategoryId >>> 32));
		result = prime * result + (int) (localShoppingListItemId ^ (localShoppingListItemId >>> 32));
		result = prime * result + (int) (shoppingListItemId ^ (shoppingListItemId >>> 32));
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
		CategoryShoppingListItem other = (CategoryShoppingListItem) obj;
		if (categoryId != other.categoryId)
			return false;
		if (deleted != other.deleted)
			return false;
		if (localCategoryId != other.localCategoryId)
			return false;
		if (localShoppingListItemId != other.localShoppingListItemId)
			return false;
		if (shoppingListItemId != other.shoppingListItemId)
			return false;
		return true;
	}
}

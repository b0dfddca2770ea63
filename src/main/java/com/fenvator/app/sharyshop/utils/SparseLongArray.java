package com.fenvator.app.sharyshop.utils;

import android.support.v4.util.LongSparseArray;

/**
 * Maps long keys to objects; keyAt and valueAt walk the keys in ascending order.
 */
public class SparseLongArray<E> extends LongSparseArray<E> {

	public SparseLongArray() {
		super();
	}

	public SparseLongArray(int initialCapacity) {
		super(initialCapacity);
	}
}

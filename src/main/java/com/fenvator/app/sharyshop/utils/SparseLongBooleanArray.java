package com.fenvator.app.sharyshop.utils;

import android.support.v4.util.LongSparseArray;

/**
 * Maps long keys to booleans; keyAt and valueAt walk the keys in ascending order.
 * size() and keyAt(int) must stay declared here: SparseLongArrayHelper finds them by
 * getDeclaredMethod.
 */
public class SparseLongBooleanArray {

	private final LongSparseArray<Boolean> values;

	public SparseLongBooleanArray() {
		values = new LongSparseArray<>();
	}

	public SparseLongBooleanArray(int initialCapacity) {
		values = new LongSparseArray<>(initialCapacity);
	}

	/**
	 * @return the value for the key, or false if there is none
	 */
	public boolean get(long key) {
		return values.get(key, Boolean.FALSE);
	}

	public void put(long key, boolean value) {
		values.put(key, value);
	}

	/**
	 * Like put, but faster when the key is greater than every key already in the array.
	 */
	public void append(long key, boolean value) {
		values.append(key, value);
	}

	public void delete(long key) {
		values.delete(key);
	}

	public int size() {
		return values.size();
	}

	public long keyAt(int index) {
		return values.keyAt(index);
	}

	public boolean valueAt(int index) {
		return values.valueAt(index);
	}
}

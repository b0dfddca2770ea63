package com.fenvator.app.sharyshop.utils;

import android.support.v4.util.LongSparseArray;

/**
 * Maps long keys to ints; keyAt and valueAt walk the keys in ascending order.
 * size() and keyAt(int) must stay declared here: SparseLongArrayHelper finds them by
 * getDeclaredMethod.
 */
public class SparseLongIntArray {

	private final LongSparseArray<Integer> values = new LongSparseArray<>();

	public void put(long key, int value) {
		values.put(key, value);
	}

	public int size() {
		return values.size();
	}

	public long keyAt(int index) {
		return values.keyAt(index);
	}

	public int valueAt(int index) {
		return values.valueAt(index);
	}
}

package com.fenvator.app.sharyshop.utils;

import android.support.v4.util.LongSparseArray;

/**
 * Maps long keys to doubles; keyAt and valueAt walk the keys in ascending order.
 * size() and keyAt(int) must stay declared here: SparseLongArrayHelper finds them by
 * getDeclaredMethod.
 */
public class SparseLongDoubleArray {

	private final LongSparseArray<Double> values = new LongSparseArray<>();

	public void put(long key, double value) {
		values.put(key, value);
	}

	public int size() {
		return values.size();
	}

	public long keyAt(int index) {
		return values.keyAt(index);
	}

	public double valueAt(int index) {
		return values.valueAt(index);
	}
}

/*
 * Supplies the boolean parts of the shared primitive adapter, so a SparseBooleanArray maps to an
 * object such as {"1":true,"4":false}.
 */
package com.fenvator.app.sharyshop.utils;

import android.util.SparseBooleanArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class SparseBooleanArrayTypeAdapter extends SparseArrayHelper.PrimitiveSparseArrayTypeAdapter<SparseBooleanArray> {

    final SparseArrayTypeAdapterFactory factory;

    SparseBooleanArrayTypeAdapter(SparseArrayTypeAdapterFactory factory) {
        this.factory = factory;
    }

    @Override
    protected SparseBooleanArray createSparseArray() {
        return new SparseBooleanArray();
    }

    @Override
    protected void addNextValue(SparseBooleanArray sparseArray, int key, JsonReader in) throws IOException {
        // nextBoolean accepts only true or false and throws on any other token; append keeps keys
        // sorted.
        sparseArray.append(key, in.nextBoolean());
    }

    @Override
    protected void writeNextValue(SparseBooleanArray value, int idx, JsonWriter out) throws IOException {
        out.value(value.valueAt(idx));
    }
}

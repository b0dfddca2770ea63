/*
 * Supplies the int parts of the shared primitive adapter, so a SparseIntArray maps to an object
 * such as {"2":5,"9":1}.
 */
package com.fenvator.app.sharyshop.utils;

import android.util.SparseIntArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class SparseIntArrayTypeAdapter extends SparseArrayHelper.PrimitiveSparseArrayTypeAdapter<SparseIntArray> {

    final SparseArrayTypeAdapterFactory factory;

    SparseIntArrayTypeAdapter(SparseArrayTypeAdapterFactory factory) {
        this.factory = factory;
    }

    @Override
    protected SparseIntArray createSparseArray() {
        return new SparseIntArray();
    }

    @Override
    protected void addNextValue(SparseIntArray sparseArray, int key, JsonReader in) throws IOException {
        // nextInt throws on a value that does not fit an int, such as 1.5; put keeps keys sorted,
        // and a repeated key overwrites the earlier value.
        sparseArray.put(key, in.nextInt());
    }

    @Override
    protected void writeNextValue(SparseIntArray value, int idx, JsonWriter out) throws IOException {
        out.value(value.valueAt(idx));
    }
}

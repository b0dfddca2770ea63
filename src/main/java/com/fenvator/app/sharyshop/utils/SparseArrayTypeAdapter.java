/*
 * Converts android.util.SparseArray values to and from a JSON object keyed by the decimal int
 * keys, mirroring the SparseArrayCompat adapter. read needs the element adapter that the factory
 * derives from the declared type argument. When there is no such adapter, write falls back to Gson
 * and each value's runtime class. A JSON null and a null array map to each other.
 */
package com.fenvator.app.sharyshop.utils;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class SparseArrayTypeAdapter extends TypeAdapter<SparseArray<?>> {

    final SparseArrayTypeAdapterFactory factory;

    SparseArrayTypeAdapter(SparseArrayTypeAdapterFactory factory, TypeAdapter elementTypeAdapter, Gson gson) {
        this.factory = factory;
        this.elementTypeAdapter = elementTypeAdapter;
        this.gson = gson;
    }

    /**
     * Null for a raw SparseArray declaration; reading then fails on the first entry.
     */
    private final TypeAdapter elementTypeAdapter;
    private final Gson gson;

    @SuppressWarnings("unchecked")
    @Override
    public SparseArray<?> read(JsonReader in) throws IOException {
        SparseArray<?> sla = null;

        if (!JsonToken.NULL.equals(in.peek())) {
            sla = new SparseArray<Object>();

            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                int key;
                try {
                    // Names such as "12" or "-3" become keys; any other name throws
                    // JsonParseException.
                    key = Integer.parseInt(name, 10);
                } catch (NumberFormatException e) {
                    throw new JsonParseException("Could not parse "
                            + name
                            + " as number!");
                }

                // Checked inside the loop, so {} still reads as an empty array without an element
                // adapter.
                if (elementTypeAdapter == null) {
                    throw new JsonParseException("No type provided for elements");
                }

                // append with a repeated key replaces the earlier value, and keys stay sorted
                // whatever their order in the JSON.
                Object value = elementTypeAdapter.read(in);

                ((SparseArray<Object>) sla).append(key, value);
            }
            in.endObject();
        } else {
            in.nextNull();
        }

        return sla;
    }

    @Override
    public void write(JsonWriter out, SparseArray<?> value) throws IOException {
        if (value != null) {
            out.beginObject();
            // Index order is ascending key order, so the output names come out sorted numerically.
            for (int i = 0; i < value.size(); i++) {
                out.name(Integer.toString(value.keyAt(i)));

                if (elementTypeAdapter != null) {
                    @SuppressWarnings("unchecked")
                    TypeAdapter<Object> typeAdapter = elementTypeAdapter;
                    typeAdapter.write(out, value.valueAt(i));
                } else {
                    Object val = value.valueAt(i);
                    gson.toJson(val, val.getClass(), out);
                }
            }
            out.endObject();
        } else {
            out.nullValue();
        }
    }

}

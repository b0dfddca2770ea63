/*
 * Converts SparseArrayCompat values to and from a JSON object whose member names are the decimal
 * int keys, such as {"3":"a","7":"b"} for keys 3 and 7. The factory supplies an element adapter
 * taken from the declared type argument. read needs that adapter for every entry, and write uses
 * it when present. A JSON null and a null array map to each other in both directions.
 */
package com.fenvator.app.sharyshop.utils;

import android.support.v4.util.SparseArrayCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class SparseArrayCompatTypeAdapter extends TypeAdapter<SparseArrayCompat<?>> {

    final SparseArrayTypeAdapterFactory factory;

    SparseArrayCompatTypeAdapter(SparseArrayTypeAdapterFactory factory, TypeAdapter elementTypeAdapter, Gson gson) {
        this.factory = factory;
        this.elementTypeAdapter = elementTypeAdapter;
        this.gson = gson;
    }

    /**
     * Null when the declared type had no type argument; an empty object still reads then, but the
     * first entry fails.
     */
    private final TypeAdapter elementTypeAdapter;
    private final Gson gson;

    @SuppressWarnings("unchecked")
    @Override
    public SparseArrayCompat<?> read(JsonReader in) throws IOException {
        SparseArrayCompat<?> sla = null;

        if (!JsonToken.NULL.equals(in.peek())) {
            sla = new SparseArrayCompat<Object>();

            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                int key;
                try {
                    // Only decimal ints are accepted, so "-5" gives key -5 while "x" or "5.0"
                    // throws JsonParseException.
                    key = Integer.parseInt(name, 10);
                } catch (NumberFormatException e) {
                    throw new JsonParseException("Could not parse "
                            + name
                            + " as number!");
                }

                if (elementTypeAdapter == null) {
                    throw new JsonParseException("No type provided for elements");
                }

                // The element adapter consumes exactly one JSON value and leaves the reader at the
                // next name. append keeps keys sorted, and a repeated name replaces the earlier
                // value.
                Object value = elementTypeAdapter.read(in);

                ((SparseArrayCompat<Object>) sla).append(key, value);
            }
            in.endObject();
        } else {
            in.nextNull();
        }

        return sla;
    }

    @Override
    public void write(JsonWriter out, SparseArrayCompat<?> value) throws IOException {
        if (value != null) {
            out.beginObject();
            for (int i = 0; i < value.size(); i++) {
                out.name(Integer.toString(value.keyAt(i)));

                if (elementTypeAdapter != null) {
                    @SuppressWarnings("unchecked")
                    TypeAdapter<Object> typeAdapter = elementTypeAdapter;
                    typeAdapter.write(out, value.valueAt(i));
                } else {
                    Object val = value.valueAt(i);
                    // Without an element adapter, each value is written according to its runtime
                    // class.
                    gson.toJson(val, val.getClass(), out);
                }
            }
            out.endObject();
        } else {
            out.nullValue();
        }
    }

}

/*
 * Collects the sparse-array support shared by the Gson adapters and by Parcel transport.
 * GSON_FACTORY is the public entry point to register with a GsonBuilder. The abstract adapter
 * gives the Boolean and Int adapters one read and write loop, in which they only create the array
 * and handle single values. The two Parcelable subclasses write a count followed by a key and a
 * value int for each entry, and their Parcel constructors read that same order back.
 */
package com.fenvator.app.sharyshop.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SparseArrayHelper {
    private SparseArrayHelper() {}

    /**
     * Created once; it handles SparseArray, SparseArrayCompat, SparseBooleanArray and
     * SparseIntArray, and returns null for every other type so Gson moves on to the next factory.
     */
    public final static TypeAdapterFactory GSON_FACTORY = new SparseArrayTypeAdapterFactory();

    /**
     * Template for sparse arrays of primitives: read and write handle the JSON object framing and
     * the keys, and subclasses supply the array and each single value.
     */
    abstract static class PrimitiveSparseArrayTypeAdapter<T> extends TypeAdapter<T> {

        @Override
        public T read(JsonReader in) throws IOException {
            T sla = null;

            // A JSON null is consumed and yields null; anything else must be an object whose names
            // parse as decimal ints.
            if (!JsonToken.NULL.equals(in.peek())) {
                sla = createSparseArray();

                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    int key;
                    try {
                        key = Integer.parseInt(name, 10);
                    } catch (NumberFormatException e) {
                        throw new JsonParseException("Could not parse " + name + " as number!");
                    }

                    // The subclass must read exactly one value here so the loop resumes at the
                    // next name.
                    addNextValue(sla, key, in);
                }
                in.endObject();
            } else {
                in.nextNull();
            }

            return sla;
        }

        protected abstract void addNextValue(T sla, int key, JsonReader in) throws IOException;

        protected abstract T createSparseArray();

        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value != null) {
                // The primitive sparse arrays share no interface for size and keyAt, so they are
                // called by reflection. getDeclaredMethod does not search superclasses, so the
                // runtime class itself must declare both methods, or JsonIOException is thrown.
                Class clazz = value.getClass();

                int size = 0;
                Method methSize;
                Method methKeyAt;
                try {
                    methSize = clazz.getDeclaredMethod("size");
                    methKeyAt = clazz.getDeclaredMethod("keyAt", int.class);
                } catch (NoSuchMethodException e) {
                    throw new JsonIOException("Did not find required methods size() and keyAt(int)", e);
                }

                try {
                    size = ((Integer) methSize.invoke(value)).intValue();
                } catch (IllegalAccessException e) {
                    throw new JsonIOException("Could not get size()");
                } catch (IllegalArgumentException e) {
                    throw new JsonIOException("Could not get size()");
                } catch (InvocationTargetException e) {
                    throw new JsonIOException("Could not get size()");
                }

                out.beginObject();
                // Entries go out in index order, which is ascending key order; for example, an int
                // array with keys 2 and 9 and values 5 and 1 gives {"2":5,"9":1}.
                for (int i = 0; i < size; i++) {
                    int key = 0;
                    try {
                        key = ((Integer) methKeyAt.invoke(value, i)).intValue();
                    } catch (IllegalAccessException e) {
                        throw new JsonIOException("Could not get keyAt(" + i + ")");
                    } catch (IllegalArgumentException e) {
                        throw new JsonIOException("Could not get keyAt(" + i + ")");
                    } catch (InvocationTargetException e) {
                        throw new JsonIOException("Could not get keyAt(" + i + ")");
                    }

                    out.name(Integer.toString(key));

                    writeNextValue(value, i, out);
                }
                out.endObject();
            } else {
                out.nullValue();
            }

        }

        protected abstract void writeNextValue(T value, int idx, JsonWriter out) throws IOException;
    };

    /**
     * Parcelable SparseBooleanArray whose parcel form is the entry count, then for each entry the
     * key followed by 1 for true or 0 for false.
     */
    public static class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {
        protected SparseBooleanArrayParcelable(Parcel in, int size) {
            super();

            // Reads what writeToParcel wrote: the count first, then key and value pairs in that
            // order; append suits keys that arrive ascending.
            int N = in.readInt();
            for (int i = 0; i < N; i++) {
                int key = in.readInt();
                boolean value = (in.readInt() != 0);

                append(key, value);
            }
        }

        public SparseBooleanArrayParcelable() {
            super();
        }

        public SparseBooleanArrayParcelable(int capacity) {
            super(capacity);
        }

        /**
         * Copies each entry of src by key, so the copy has the same keys and values.
         */
        public SparseBooleanArrayParcelable(SparseBooleanArray src) {
            for (int i = 0; i < src.size(); i++) {
                put(src.keyAt(i), src.valueAt(i));
            }
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds only ints and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            final int N = this.size();
            dest.writeInt(N);
            for (int i = 0; i < N; i++) {
                dest.writeInt(this.keyAt(i));
                dest.writeInt(this.valueAt(i) ? 1 : 0);
            }
        }

        /**
         * Parcel uses this to rebuild instances; createFromParcel delegates to the reading
         * constructor.
         */
        public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new Parcelable.Creator<SparseBooleanArrayParcelable>() {
            @Override
            public SparseBooleanArrayParcelable createFromParcel(Parcel in) {
                return new SparseBooleanArrayParcelable(in, 0);
            }

            @Override
            public SparseBooleanArrayParcelable[] newArray(int size) {
                return new SparseBooleanArrayParcelable[size];
            }
        };

    }

    /**
     * Parcelable SparseIntArray with the same parcel layout as the boolean version, except that
     * the value int is stored as is.
     */
    public static class SparseIntArrayParcelable extends SparseIntArray implements Parcelable {
        protected SparseIntArrayParcelable(Parcel in, int size) {
            super();

            // Mirrors writeToParcel, reading the count and then a key and a value int for each
            // entry in the same order.
            int N = in.readInt();
            for (int i = 0; i < N; i++) {
                int key = in.readInt();
                int value = in.readInt();

                append(key, value);
            }
        }

        public SparseIntArrayParcelable() {
            super();
        }

        public SparseIntArrayParcelable(int initialCapacity) {
            super(initialCapacity);
        }

        /**
         * Copies each key and value from src in index order.
         */
        public SparseIntArrayParcelable(SparseIntArray src) {
            for (int i = 0; i < src.size(); i++) {
                put(src.keyAt(i), src.valueAt(i));
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            final int N = this.size();
            dest.writeInt(N);
            for (int i = 0; i < N; i++) {
                dest.writeInt(this.keyAt(i));
                dest.writeInt(this.valueAt(i));
            }
        }

        /**
         * Parcel uses this to rebuild instances through the reading constructor.
         */
        public static Parcelable.Creator<SparseIntArrayParcelable> CREATOR = new Parcelable.Creator<SparseIntArrayParcelable>() {
            @Override
            public SparseIntArrayParcelable createFromParcel(Parcel in) {
                return new SparseIntArrayParcelable(in, 0);
            }

            @Override
            public SparseIntArrayParcelable[] newArray(int size) {
                return new SparseIntArrayParcelable[size];
            }
        };
    }
}

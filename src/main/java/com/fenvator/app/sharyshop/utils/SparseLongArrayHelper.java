/*
 * Converts sparse arrays keyed by long to and from three other forms: JSON through a Gson
 * TypeAdapterFactory, Android Parcels, and Bundles. For JSON, the factory picks an adapter by the
 * requested raw type. The primitive-valued kinds share an abstract base whose read and write
 * handle null, object framing and decimal-string keys, while each anonymous subclass creates the
 * array and converts one value. Each parcel writer must be paired with its matching reader, since
 * both lay out a presence byte, a count, then key/value pairs. The Bundle helpers store each entry
 * under its key written as decimal text.
 */
package com.fenvator.app.sharyshop.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

public class SparseLongArrayHelper {

	/**
	 * Register with GsonBuilder.registerTypeAdapterFactory; create returns null for any raw type
	 * not matched below, which Gson takes as "not handled" before it moves on to other factories.
	 */
	public static final TypeAdapterFactory GSON_FACTORY = new TypeAdapterFactory() {

		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
			TypeAdapter<?> adapter = null;
			// Matching is on the exact raw class, so a subclass of any of these types gets no
			// adapter here.
			if (type.getRawType().equals(SparseLongBooleanArray.class)) {
				adapter = new PrimitiveSparseLongArrayTypeAdapter<SparseLongBooleanArray>() {

					@Override
					protected SparseLongBooleanArray createSparseLongArray() {
						return new SparseLongBooleanArray();
					}

					@Override
					protected void addNextValue(
							SparseLongBooleanArray sparseLongArray, long key,
							JsonReader in) throws IOException {
						// For {"7": true} this is reached with key 7 and puts true; a non-boolean
						// value makes nextBoolean throw.
						sparseLongArray.put(key, in.nextBoolean());
					}

					@Override
					protected void writeNextValue(
							SparseLongBooleanArray sparseLongArray, int index,
							JsonWriter out) throws IOException {
						out.value(sparseLongArray.valueAt(index));
					}
				};
			} else if (type.getRawType().equals(SparseLongIntArray.class)) {
				adapter = new PrimitiveSparseLongArrayTypeAdapter<SparseLongIntArray>() {

					@Override
					protected SparseLongIntArray createSparseLongArray() {
						return new SparseLongIntArray();
					}

					@Override
					protected void addNextValue(
							SparseLongIntArray sparseLongArray, long key,
							JsonReader in) throws IOException {
						sparseLongArray.put(key, in.nextInt());
					}

					@Override
					protected void writeNextValue(
							SparseLongIntArray sparseLongArray, int index,
							JsonWriter out) throws IOException {
						out.value(sparseLongArray.valueAt(index));
					}
				};
			} else if (type.getRawType().equals(SparseLongLongArray.class)) {
				adapter = new PrimitiveSparseLongArrayTypeAdapter<SparseLongLongArray>() {

					@Override
					protected SparseLongLongArray createSparseLongArray() {
						return new SparseLongLongArray();
					}

					@Override
					protected void addNextValue(
							SparseLongLongArray sparseLongArray, long key,
							JsonReader in) throws IOException {
						sparseLongArray.put(key, in.nextLong());
					}

					@Override
					protected void writeNextValue(
							SparseLongLongArray sparseLongArray, int index,
							JsonWriter out) throws IOException {
						out.value(sparseLongArray.valueAt(index));
					}
				};
			} else if (type.getRawType().equals(SparseLongDoubleArray.class)) {
				adapter = new PrimitiveSparseLongArrayTypeAdapter<SparseLongDoubleArray>() {

					@Override
					protected SparseLongDoubleArray createSparseLongArray() {
						return new SparseLongDoubleArray();
					}

					@Override
					protected void addNextValue(
							SparseLongDoubleArray sparseLongArray, long key,
							JsonReader in) throws IOException {
						sparseLongArray.put(key, in.nextDouble());
					}

					@Override
					protected void writeNextValue(
							SparseLongDoubleArray sparseLongArray, int index,
							JsonWriter out) throws IOException {
						out.value(sparseLongArray.valueAt(index));
					}
				};
			} else if (type.getRawType().equals(SparseLongArray.class)) {
				// The element adapter comes from the first type argument, e.g.
				// SparseLongArray<User> uses Gson's adapter for User; a raw SparseLongArray leaves
				// it null.
				TypeAdapter<?> elementTa = null;
				if (type.getType() instanceof ParameterizedType) {
					ParameterizedType pType = (ParameterizedType) type
							.getType();
					elementTa = gson.getAdapter(TypeToken.get(pType
							.getActualTypeArguments()[0]));
				}
				final TypeAdapter<?> elementAdap = elementTa;
				adapter = new TypeAdapter<SparseLongArray<?>>() {

					@Override
					public SparseLongArray<?> read(JsonReader in)
							throws IOException {
						// JSON null maps to a null array, and the null token is consumed so the
						// reader stays in step with the enclosing structure.
						if (!JsonToken.NULL.equals(in.peek())) {
							SparseLongArray sla = new SparseLongArray();
							in.beginObject();
							while (in.hasNext()) {
								String name = in.nextName();
								long key;
								try {
									// Keys must be base-10 long text: "12" and "-3" parse, while
									// "x" becomes a JsonParseException naming the key.
									key = Long.parseLong(name, 10);
								} catch (NumberFormatException e) {
									throw new JsonParseException(
											"Could not parse " + name
													+ " as number!");
								}
								Object value = null;
								if (elementAdap != null) {
									value = elementAdap.read(in);
								} else {
									// Without an element type the values cannot be decoded, so
									// reading a raw SparseLongArray fails on its first entry; an
									// empty object still reads as an empty array.
									throw new JsonParseException(
											"No type provided for elements");
								}
								sla.append(key, value);
							}
							in.endObject();
							return sla;
						} else {
							in.nextNull();
							return null;
						}
					}

					@SuppressWarnings("unchecked")
					@Override
					public void write(JsonWriter out,
							SparseLongArray<?> value) throws IOException {
						if (value != null) {
							out.beginObject();
							for (int i = 0; i < value.size(); i++) {
								// Keys are written in index order as decimal names, the same form
								// read expects.
								out.name(Long.toString(value.keyAt(i)));
								if (elementAdap != null) {
									((TypeAdapter<Object>) elementAdap).write(
											out, value.valueAt(i));
								} else {
									Object val = ((SparseLongArray<Object>) value)
											.valueAt(i);
									// With no declared element type, each value is serialized by
									// its own runtime class; reading that JSON back still needs a
									// parameterized type.
									gson.toJson(val, val.getClass(), out);
								}
							}
							out.endObject();
						} else {
							out.nullValue();
						}
					}
				};
			}
			return (TypeAdapter<T>) adapter;
		}
	};

	private SparseLongArrayHelper() {
	}

	public static void parcelSparseLongParcelableArray(Parcel dest,
			SparseLongArray<? extends Parcelable> sparseArray, int parcelableFlags) {

		// Written layout: byte 0 for null; otherwise byte 1, an int count, then count pairs of
		// long key and parcelable value, which is exactly what unparcelSparseLongParcelableArray
		// reads.
		if (sparseArray == null) {
			dest.writeByte((byte) 0);
			return;
		}

		dest.writeByte((byte) 1);
		int len = sparseArray.size();
		dest.writeInt(len);
		for (int i = 0; i < len; i++) {
			dest.writeLong(sparseArray.keyAt(i));
			dest.writeParcelable(sparseArray.valueAt(i), parcelableFlags);
		}
	}

	public static <T extends Parcelable> SparseLongArray<T> unparcelSparseLongParcelableArray(
			Parcel source, ClassLoader loader) {
		SparseLongArray<T> array;
		// The presence byte mirrors the writer, and any nonzero byte counts as present.
		if (source.readByte() == 0) {
			array = null;
		} else {
			int len = source.readInt();
			array = new SparseLongArray<T>(len);
			for (int i = 0; i < len; i++) {
				long key = source.readLong();
				@SuppressWarnings("unchecked")
				T value = source.readParcelable(loader);
				array.put(key, value);
			}
		}
		return array;
	}

	public static void parcelSparseLongArray(Parcel dest,
			SparseLongArray<?> sparseArray) {

		if (sparseArray == null) {
			dest.writeByte((byte) 0);
			return;
		}

		dest.writeByte((byte) 1);
		int len = sparseArray.size();
		dest.writeInt(len);
		for (int i = 0; i < len; i++) {
			dest.writeLong(sparseArray.keyAt(i));
			// writeValue lets values be any type Parcel.writeValue supports, but its encoding
			// differs from writeParcelable, so this output must be read with
			// unparcelSparseLongArray and not the parcelable variant.
			dest.writeValue(sparseArray.valueAt(i));
		}
	}

	public static <T> SparseLongArray<T> unparcelSparseLongArray(Parcel source,
			ClassLoader loader) {
		SparseLongArray<T> array;
		if (source.readByte() == 0) {
			array = null;
		} else {
			int len = source.readInt();
			array = new SparseLongArray<T>(len);
			for (int i = 0; i < len; i++) {
				long key = source.readLong();
				@SuppressWarnings("unchecked")
				T value = (T) source.readValue(loader);
				array.put(key, value);
			}
		}
		return array;
	}

	public static void bundleSparseLongArray(Bundle outState, String key,
			SparseLongArray<? extends Parcelable> sparseArray) {
		if (sparseArray != null) {
			int len = sparseArray.size();
			// Each entry becomes one parcelable stored under its decimal key; key 42, for example,
			// is stored under "42".
			Bundle data = new Bundle(len);
			for (int i = 0; i < len; i++) {
				data.putParcelable(Long.toString(sparseArray.keyAt(i)),
						sparseArray.valueAt(i));
			}
			outState.putBundle(key, data);
		} else {
			// A null array is stored as an explicit null bundle, so unbundleSparseLongArray
			// returns null for it.
			outState.putBundle(key, null);
		}
	}

	public static <T extends Parcelable> SparseLongArray<T> unbundleSparseLongArray(
			Bundle inState, String key) {
		SparseLongArray<T> array;
		Bundle data = inState.getBundle(key);
		if (data == null) {
			array = null;
		} else {
			array = new SparseLongArray<T>();
			// Keys come back in the Bundle's own order and are parsed as decimal; a non-numeric
			// key in the bundle throws NumberFormatException.
			for (String keyStr : data.keySet()) {
				long keyV = Long.parseLong(keyStr, 10);
				T value = data.getParcelable(keyStr);
				array.put(keyV, value);
			}
		}
		return array;
	}

	/**
	 * read and write here handle null, object framing and key conversion; subclasses only create
	 * the array and convert one value. For example, an int array {5→2, 9→4} is written as
	 * {"5":2,"9":4}.
	 */
	static abstract class PrimitiveSparseLongArrayTypeAdapter<T> extends
			TypeAdapter<T> {

		protected abstract T createSparseLongArray();

		protected abstract void addNextValue(T sparseLongArray, long key,
				JsonReader in) throws IOException;

		protected abstract void writeNextValue(T sparseLongArray, int index,
				JsonWriter out) throws IOException;

		@Override
		public T read(JsonReader in) throws IOException {
			if (!JsonToken.NULL.equals(in.peek())) {
				T sla = createSparseLongArray();
				in.beginObject();
				while (in.hasNext()) {
					String name = in.nextName();
					long key;
					try {
						key = Long.parseLong(name, 10);
					} catch (NumberFormatException e) {
						throw new JsonParseException("Could not parse " + name
								+ " as number!");
					}

					addNextValue(sla, key, in);
				}
				in.endObject();
				return sla;
			} else {
				in.nextNull();
				return null;
			}
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			if (value != null) {
				Method methSize, methKeyAt;
				try {
					// size and keyAt are found by reflection because T offers no common interface;
					// getDeclaredMethod does not search superclasses, so both must be declared on
					// the value's own class.
					methSize = value.getClass().getDeclaredMethod("size");
					methKeyAt = value.getClass().getDeclaredMethod("keyAt",
							int.class);
				} catch (NoSuchMethodException e) {
					throw new JsonIOException(
							"Did not find required methods size() and keyAt(int)",
							e);
				}
				int size;
				try {
					// Any failure while invoking size becomes a JsonIOException.
					size = (Integer) methSize.invoke(value);
				} catch (IllegalAccessException e) {
					throw new JsonIOException("Could not get size()");
				} catch (IllegalArgumentException e) {
					throw new JsonIOException("Could not get size()");
				} catch (InvocationTargetException e) {
					throw new JsonIOException("Could not get size()");
				}
				out.beginObject();
				for (int i = 0; i < size; i++) {
					long key;
					try {
						// The reflective result is cast to Long, so keyAt must return a long.
						key = (Long) methKeyAt.invoke(value, i);
					} catch (IllegalAccessException e) {
						throw new JsonIOException("Could not get keyAt(" + i
								+ ")");
					} catch (IllegalArgumentException e) {
						throw new JsonIOException("Could not get keyAt(" + i
								+ ")");
					} catch (InvocationTargetException e) {
						throw new JsonIOException("Could not get keyAt(" + i
								+ ")");
					}
					out.name(Long.toString(key));
					// The subclass writes the value at the same index i, which keeps each value
					// paired with its key.
					writeNextValue(value, i, out);
				}
				out.endObject();
			} else {
				out.nullValue();
			}
		}
	};
}

/*
 * Chooses the Gson adapter for the four Android sparse-array types by exact raw class, so
 * subclasses are not matched. SparseBooleanArray and SparseIntArray need no element type. For
 * SparseArray and SparseArrayCompat, the element adapter comes from the declared type argument;
 * for example, SparseArray<String> gets Gson's String adapter. A raw declaration passes a null
 * element adapter, which only write can do without.
 */
package com.fenvator.app.sharyshop.utils;

import android.support.v4.util.SparseArrayCompat;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;

class SparseArrayTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        TypeAdapter<?> rval = null;
        if (type.getRawType().equals(SparseBooleanArray.class)) {
            rval = new SparseBooleanArrayTypeAdapter(this);
        } else if (type.getRawType().equals(SparseIntArray.class)) {
            rval = new SparseIntArrayTypeAdapter(this);
        } else if (type.getRawType().equals(SparseArray.class)
                || type.getRawType().equals(SparseArrayCompat.class)) {
            TypeAdapter elementTa = null;
            // A raw SparseArray or SparseArrayCompat has a plain Class here rather than a
            // ParameterizedType, so elementTa stays null.
            if (type.getType() instanceof ParameterizedType) {
                ParameterizedType pType = (ParameterizedType) type
                        .getType();
                TypeToken elementTypeToken = TypeToken.get(pType
                        .getActualTypeArguments()[0]);
                // The adapter is asked of the same Gson instance, so any adapters registered there
                // for the element type are used.
                elementTa = gson.getAdapter(elementTypeToken);
            }
            if (type.getRawType().equals(SparseArray.class)) {
                rval = createSparseArrayTypeAdapter(gson, elementTa);
            } else if (type.getRawType().equals(SparseArrayCompat.class)) {
                rval = createSparseArrayCompatTypeAdapter(gson, elementTa);
            }
        } else {
            // GSON iterates across all of the TypeAdapterFactories passed to
            // GsonBuilder until one of them returns a value. Otherwise, it
            // continues down the line.
            return null;
        }

        // The unchecked cast holds because rval was chosen to match the raw class of type.
        return (TypeAdapter<T>) rval;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private TypeAdapter<SparseArray<?>> createSparseArrayTypeAdapter(Gson gson, TypeAdapter elementTa) {
        return (TypeAdapter<SparseArray<?>>) (TypeAdapter) new SparseArrayTypeAdapter(this, elementTa, gson);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private TypeAdapter<SparseArrayCompat<?>> createSparseArrayCompatTypeAdapter(Gson gson, TypeAdapter elementTa) {
        return (TypeAdapter<SparseArrayCompat<?>>) (TypeAdapter) new SparseArrayCompatTypeAdapter(
                this, elementTa, gson);
    }

}

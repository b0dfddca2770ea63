/*
 * Checks that SparseLongBooleanArray keeps its long keys sorted through put, append and delete,
 * and returns false for a missing key.
 */
package com.fenvator.app.sharyshop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SparseLongBooleanArrayTest {

    @Test
    public void keysComeBackAscending() {
        // Starting at capacity 0 makes every insert grow the storage.
        SparseLongBooleanArray array = new SparseLongBooleanArray(0);
        array.put(30L, true);
        array.put(-5L, false);
        // 2^40 doesn't fit in an int, so this key would break if keys were narrowed to int.
        array.put(1L << 40, true);
        // Appending 10 while 30 is still present is out of order; the array must still put it
        // between -5 and 30.
        array.append(10L, true);
        array.delete(30L);

        assertEquals(3, array.size());
        assertEquals(-5L, array.keyAt(0));
        assertEquals(10L, array.keyAt(1));
        assertEquals(1L << 40, array.keyAt(2));
        assertFalse(array.valueAt(0));
        assertTrue(array.get(10L));
        // The deleted key reads back as false.
        assertFalse(array.get(30L));
    }
}

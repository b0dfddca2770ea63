/*
 * Checks that Utils.getWithDefault returns a JSON field as the type of the default it is given.
 */
package com.fenvator.app.sharyshop.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void aJsonFieldIsReadAsTheDefaultsType() {
        JsonObject json = JsonParser.parseString("{\"count\":3}").getAsJsonObject();
        // The Integer default 0 sets the result type; the field's 3 is returned instead of the
        // default.
        Integer count = Utils.getWithDefault(new Gson(), json, "count", 0);
        assertEquals(3, count.intValue());
    }
}

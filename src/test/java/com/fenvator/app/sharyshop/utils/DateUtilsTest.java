/*
 * Checks the "to go" wording for dates in the future, counting whole months for a date two months
 * ahead and whole years for one two years ahead.
 */
package com.fenvator.app.sharyshop.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    @Test
    public void aDateAheadCountsTheMonthsAndYearsBeforeIt() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, 2);
        // The extra day keeps the date clearly beyond two whole months, so the count stays 2 even
        // if time passes before the call.
        date.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("2 months to go", DateUtils.getToGoString(context, date.getTime(), false));

        date = Calendar.getInstance();
        date.add(Calendar.YEAR, 2);
        // The extra month keeps the date beyond two whole years, so years, not months, are
        // counted.
        date.add(Calendar.MONTH, 1);
        assertEquals("2 years to go", DateUtils.getToGoString(context, date.getTime(), false));
    }
}

/*
 * Writes one BonusCard with every field set into a Parcel and reads it back through the class
 * loader, expecting BonusCard.equals to find the copy equal.
 */
package com.fenvator.app.sharyshop.data.bonuscards;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BonusCardTest {

    @Test
    public void everyFieldSurvivesParcel() {
        // The four ids differ, 3, 7, 11 and 9, so fields read back in the wrong order would not
        // compare equal.
        BonusCard card = new BonusCard(3L, 7L, 11L, 9L, "Shop", "note", "EAN_13", "4006381333931", 2,
                new Date(1700000000000L), new ArrayList<>(Arrays.asList(9L, 7L)), true, true);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(card, 0);
        // Reading starts at the current position, which sits after the written data, so it must be
        // rewound to 0.
        parcel.setDataPosition(0);
        BonusCard copy = parcel.readParcelable(BonusCard.class.getClassLoader());
        parcel.recycle();

        assertEquals(card, copy);
    }
}

/*
 * Checks that User and Profile keep their fields through a Parcel write and read. It also checks
 * that a Profile's salt, hash and external token fields survive saving to and loading from shared
 * preferences.
 */
package com.fenvator.app.sharyshop.data.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * Writes the value into a fresh Parcel and rewinds to position 0. It reads the value back with
     * its own class's loader so readParcelable can find its CREATOR. The parcel is recycled in
     * finally, even if reading throws.
     */
    static <T extends Parcelable> T parcelRoundTrip(T value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(value.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void userAndProfileSurviveParcel() {
        User user = new User(42L, "Anna", "https://img.test/42.png");
        assertEquals(user, parcelRoundTrip(user));

        Profile profile = new Profile(7L, "a@b.test", "Bob", "salt", "hash", "https://img.test/7.png", "google", "tok");
        Profile copy = parcelRoundTrip(profile);
        assertEquals(profile, copy);
        assertEquals("hash", copy.passwordHash);
        assertEquals("tok", copy.externalToken);
    }

    @Test
    public void profileKeepsCredentialsInPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // Before anything is saved, loading from preferences yields null rather than an empty
        // profile.
        assertNull(Profile.loadFromPreferences(context));

        Profile profile = new Profile(7L, "a@b.test", "Bob", "salt", "hash", null, "facebook", "tok");
        profile.saveToPreferences(context);
        Profile loaded = Profile.loadFromPreferences(context);
        assertEquals(profile, loaded);
        assertEquals("salt", loaded.passwordSalt);
        assertEquals("hash", loaded.passwordHash);
        assertEquals("facebook", loaded.externalTokenType);
        assertEquals("tok", loaded.externalToken);
    }
}

/*
 * Pins the password hashing that stored accounts rely on. A fixed 20-byte salt must yield a known
 * hash; a generated salt and hash pair must validate the right password and reject a wrong one; an
 * empty password must throw.
 */
package com.fenvator.app.sharyshop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PasswordHashHelperTest {
    @Test
    public void hashIsPbkdf2WithTheStoredSalt() throws Exception {
        // Twenty ASCII bytes, the same length as a generated salt.
        byte[] salt = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
        // PBKDF2-HMAC-SHA1, 2000 rounds, 20 bytes, worked out apart from the app: accounts depend on it
        assertEquals("m/7KnP/oM4q1PA/QqF8aG0TUQz6=", PasswordHashHelper.generatePasswordHash("secret1", salt));

        // first is the Base64 salt and second the Base64 hash, in the order validPasswordHash
        // takes them.
        Pair<String, String> saltAndHash = PasswordHashHelper.generatePasswordHash("secret1");
        // Base64.NO_WRAP is used to decode the salt, matching how the salt is expected to be
        // encoded.
        assertEquals(20, Base64.decode(saltAndHash.first, Base64.NO_WRAP).length);
        assertTrue(PasswordHashHelper.validPasswordHash("secret1", saltAndHash.first, saltAndHash.second));
        assertFalse(PasswordHashHelper.validPasswordHash("secret2", saltAndHash.first, saltAndHash.second));
        // Two calls for the same password must draw different salts.
        assertNotEquals(saltAndHash.first, PasswordHashHelper.generatePasswordHash("secret1").first);
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyPasswordIsRefused() throws Exception {
        PasswordHashHelper.generatePasswordHash("");
    }
}

package com.fenvator.app.sharyshop.data.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenvator.app.sharyshop.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenTest {
    @Test
    public void expiryIsKeptTenSecondsEarlyThroughPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        // 60 s less the ten-second margin is 50 s; the bounds run from before + 50000 to now +
        // 50000 because time passes during the call.
        AccessToken token = new UserNetworkManager.TransferAccessToken("t1", 60).toAccessToken();
        long expiry = token.expiryDate.getTime();
        assertTrue(expiry >= before + 50000 && expiry <= System.currentTimeMillis() + 50000);
        assertTrue(token.saveToPreferences(context));
        // the preferences keep the expiry to the second
        AccessToken loaded = AccessToken.loadFromPreferences(context);
        assertEquals("t1", loaded.token);
        assertEquals(expiry / 1000, loaded.expiryDate.getTime() / 1000);
    }

    @Test
    public void validTokenIsReusedAndAnExpiredOneRenewedWhileOnline() throws Exception {
        AppHost.service();
        Context context = RuntimeEnvironment.getApplication();
        Profile profile = UserNetworkManager.login(context, "token@example.org", "secret1").profile;

        AccessToken valid = new AccessToken("still-valid", new Date(System.currentTimeMillis() + 60000));
        valid.saveToPreferences(context);
        assertEquals("still-valid", UserNetworkManager.getValidAccessToken(context, profile).token);

        // A token with 10 s left counts as needing renewal, while 60 s does not.
        new AccessToken("expired", new Date(System.currentTimeMillis() + 10000)).saveToPreferences(context);
        AccessToken fresh = UserNetworkManager.getValidAccessToken(context, profile);
        assertNotEquals("expired", fresh.token);
        assertEquals(fresh.token, AccessToken.loadFromPreferences(context).token);

        new AccessToken("expired", new Date(System.currentTimeMillis() + 10000)).saveToPreferences(context);
        // A null active network makes Robolectric report the device offline, so no renewal is
        // tried and null comes back instead of the old token.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(UserNetworkManager.getValidAccessToken(context, profile));
    }
}

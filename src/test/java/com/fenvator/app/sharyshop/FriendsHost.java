package com.fenvator.app.sharyshop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.data.users.FriendshipManager;
import com.fenvator.app.sharyshop.data.users.UserCache;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import webservice.ServiceState;

/**
 * Test helper for the friends and profile tests: accounts other than the device's, made and acted
 * for by HTTP to the stand-in as the app sends it, and the app's per-process singletons cleared.
 */
public final class FriendsHost {
    public final long id;
    public final String token;

    private FriendsHost(long id, String token) {
        this.id = id;
        this.token = token;
    }

    /** A new named account, signed up by e-mail. */
    public static FriendsHost create(String email, String name) throws Exception {
        JsonObject r = new Gson().fromJson(post("Signup", "action=signup&email=" + enc(email) + "&salt=s&password=h"), JsonObject.class);
        FriendsHost a = of(AppHost.service().state().account(r.get("profile_id").getAsLong()));
        post("api/Profile", "action=update&access_token=" + a.token + "&profile=" + enc("{\"name\":\"" + name + "\"}"));
        return a;
    }

    /** Acts for an account that exists on the stand-in, such as the device's. */
    public static FriendsHost of(ServiceState.Account account) throws Exception {
        JsonObject t = new Gson().fromJson(post("AccessToken", "action=get&profile_id=" + account.profileId
                + "&password=" + enc(account.passwordHash)), JsonObject.class);
        return new FriendsHost(account.profileId, t.get("token").getAsString());
    }

    /** add_friendship, confirm_friendship, deny_friendship, cancel_friendship or friendships. */
    public String profile(String action, long userId) throws Exception {
        return post("api/Profile", "access_token=" + token + "&action=" + action + "&user_id=" + userId);
    }

    public static String post(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.service().baseUrl() + "/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Drops the app's singletons, which would carry the last test's account and context. */
    public static void clearSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{FriendshipManager.class, UserCache.class, UserImageCache.class}) {
            Field f = c.getDeclaredField("theInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Lets posted work and short animations run. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The list's row that shows the name, laid out as on a screen; null when none does. */
    public static View row(ListView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.textView_user_name);
            if (t != null && name.contentEquals(t.getText()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the row that shows the name. */
    public static View tap(ListView list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return row;
    }
}

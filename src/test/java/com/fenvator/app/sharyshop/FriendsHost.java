package com.fenvator.app.sharyshop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.time.Duration;

import webservice.ServiceState;

/**
 * Test helper for the friends and profile tests: accounts other than the device's, made and acted
 * for by HTTP to the stand-in as the app sends it.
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
        JsonObject r = new Gson().fromJson(AppHost.post("Signup", "action=signup&email=" + enc(email) + "&salt=s&password=h"), JsonObject.class);
        FriendsHost a = of(AppHost.service().state().account(r.get("profile_id").getAsLong()));
        AppHost.post("api/Profile", "action=update&access_token=" + a.token + "&profile=" + enc("{\"name\":\"" + name + "\"}"));
        return a;
    }

    /** Acts for an account that exists on the stand-in, such as the device's. */
    public static FriendsHost of(ServiceState.Account account) throws Exception {
        JsonObject t = new Gson().fromJson(AppHost.post("AccessToken", "action=get&profile_id=" + account.profileId
                + "&password=" + enc(account.passwordHash)), JsonObject.class);
        return new FriendsHost(account.profileId, t.get("token").getAsString());
    }

    /** add_friendship, confirm_friendship, deny_friendship, cancel_friendship or friendships. */
    public String profile(String action, long userId) throws Exception {
        return AppHost.post("api/Profile", "access_token=" + token + "&action=" + action + "&user_id=" + userId);
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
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

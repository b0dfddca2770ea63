package com.fenvator.app.sharyshop.globals;

import java.nio.charset.Charset;

/**
 * App-wide timing, encoding and login settings. The private constructor keeps the class from being
 * instantiated.
 */
public class Constants {

    // number of milliseconds of delay before usage data is submitted to the server
    public static final long SUBMIT_USAGE_DATA_DELAY_MILLIS = 10 * 1000L;
    // default timeouts for web service connections
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 3000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 20000;
    // number of milliseconds before access token expiration at which the token is already
    // considered "expired"
    public static final long EXPIRE_ACCESS_TOKEN_EARLY_MILLIS = 10 * 1000L;
    // encoding used in the app
    public static final Charset UTF8_CHARSET = Charset.forName("UTF8");
    public static final String UTF8_CHARSET_NAME = "UTF8";
    // the current version of the walkthrough/tutorial
    public static final int CURRENT_WALKTHROUGH_VERSION = 1;
    // delay before the description text on the login screen fades in
    public static final int LOGIN_DESCRIPTION_FADE_IN_DELAY_MILLIS = 1750;
    // number of swipes after which the description text is hidden
    public static final int NUM_SWIPES_TO_HIDE_DESCRIPTION = 20;
    // minimum length of a search string
    public static final int MINIMUM_SEARCH_LENGTH = 3;
    // duration of expand/collapse animations in the friends menu
    public static final int FRIENDS_MENU_EXPAND_COLLAPSE_DURATION_MILLIS = 500;
    // scope of the google login - which token is requested from google
    public static final String GOOGLE_SIGNIN_SCOPE =
            "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps" +
                    ".googleusercontent.com";
    // if a cached profile is invalid, open the login activity if the profile cannot be
    // refreshed after this many milliseconds
    public static final long REDIRECT_INVALID_PROFILE_TO_LOGIN_WITHIN_MILLIS = 3000L;
    // time units in millis
    public static final long ONE_SECOND_IN_MILLIS = 1000L;
    /**
     * Each unit is built from the one before it as long arithmetic, so ONE_DAY_IN_MILLIS = 24 * 60
     * * 60 * 1000 = 86,400,000.
     */
    public static final long ONE_MINUTE_IN_MILLIS = 60L * ONE_SECOND_IN_MILLIS;
    public static final long ONE_HOUR_IN_MILLIS = 60L * ONE_MINUTE_IN_MILLIS;
    public static final long ONE_DAY_IN_MILLIS = 24L * ONE_HOUR_IN_MILLIS;

    private Constants() {

    }
}

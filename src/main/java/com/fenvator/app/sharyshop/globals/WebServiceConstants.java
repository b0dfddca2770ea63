/*
 * Builds web service endpoint URLs by appending fixed paths to a base URL read from the system
 * property sharyshop.base_url, with a fallback default when the property is unset.
 */
package com.fenvator.app.sharyshop.globals;

public class WebServiceConstants {

    /**
     * Read once during class initialization, so setting the property later does not change the
     * URLs below. Each path begins with a slash, so a base ending in a slash produces a double
     * slash.
     */
    static final String BASE_URL = System.getProperty("sharyshop.base_url", "https://backend.example/ShopBackend");
    public static final String PROFILE_URL = BASE_URL + "/api/Profile";
    public static final String SHOPPING_LIST_URL = BASE_URL + "/api/ShoppingList";
    public static final String CATEGORY_URL = BASE_URL + "/api/Category";
    public static final String ACCESS_TOKEN_URL = BASE_URL + "/AccessToken";
    public static final String BONUS_CARD_URL = BASE_URL + "/api/BonusCard";
    public static final String USAGE_URL = BASE_URL + "/api/Usage";
    public static final String LOGIN_HANDLER_URL = BASE_URL + "/LoginHandler";
    public static final String SIGN_UP_URL = BASE_URL + "/Signup";
    public static final String PASSWORD_RESET_URL = BASE_URL + "/PasswordReset";

    private WebServiceConstants() {
    }
}

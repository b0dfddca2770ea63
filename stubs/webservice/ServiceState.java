/*
 * Stand-in for the app's own web service, not the real one: the in-memory state and the work
 * behind every request (accounts, access tokens, profiles and images, shopping lists and items,
 * categories, bonus cards, friendships, password resets, usage events). WebServiceStandIn serves
 * it over HTTP; tests read it through the public methods at the end.
 */
package webservice;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ServiceState {

    /** snake_case keys as the client's Gson reads them; dates are kept as Unix seconds. */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The form PasswordResetActivity's UriMatcher takes; the token is the last path segment. */
    static final String RESET_LINK = "https://shop.example/SharedSwappingListBackend/PasswordReset/";

    public static class Account {
        public long profileId;
        public String email;
        public String name = "";
        public String passwordSalt;
        public String passwordHash;
        /** Token type ("google", "facebook") to the long-lived token password issued for it. */
        public final Map<String, String> externalTokens = new HashMap<>();
        public byte[] image;
        public long imageSeconds;
        public int imageVersion;
    }

    public static class ShoppingList {
        public long shoppingListId;
        public long profileId;
        public String title = "";
        public Long lastModificationDate;
    }

    public static class Item {
        public Long profileShoppingListId;
        public Long shoppingListItemId;
        /** The list the item was added to; its owner's list. */
        public Long shoppingListId;
        public String text;
        public String remark;
        public int position;
        public int status;
        public String imageUrl;
        public Long lastModificationDate;
        public Long lastModificationProfileId;
        public ArrayList<Long> sharedProfileIds;
        public transient long ownerId;
        /** Each viewer orders the list for themselves. */
        public transient Map<Long, Integer> positions = new HashMap<>();
    }

    public static class Category {
        public long categoryId;
        public long profileId;
        public String categoryName;
        public int position;
    }

    public static class CategoryLink {
        public long shoppingListItemId;
        public long categoryId;
    }

    public static class BonusCard {
        public Long bonusCardId;
        /** The viewer in replies. */
        public long profileId;
        /** The owner. */
        public Long bonusCardProfileId;
        public String name;
        public String remark;
        public String barcodeType;
        public String barcode;
        public int position;
        public Long lastModificationDate;
        public ArrayList<Long> sharedProfileIds;
        public transient Map<Long, Integer> positions = new HashMap<>();
    }

    /** Left requested, right was asked; a null request date marks a denied or ended one. */
    public static class Friendship {
        public long leftProfileId;
        public long rightProfileId;
        public Long requestDate;
        public Long confirmDate;
    }

    public static class UsageEvent {
        public long date;
        public String location;
        public String installationId;
        public String version;
        public String category;
        public String action;
        public String label;
        public long value;
        public String data;
        /** Null for events sent to LoginHandler without a token. */
        public transient Long profileId;
    }

    /** What a request gets back. */
    static class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        Long lastModifiedSeconds;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    String baseUrl = "";
    private long tokenLifetimeSeconds = 3600;
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** Access token to {profile id, expiry in epoch millis}. */
    private final Map<String, long[]> accessTokens = new HashMap<>();
    private final Map<String, Long> resetTokens = new HashMap<>();
    private String lastResetLink;
    private final Map<Long, ShoppingList> lists = new LinkedHashMap<>();
    private final Map<Long, Item> items = new LinkedHashMap<>();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final List<CategoryLink> links = new ArrayList<>();
    private final Map<Long, BonusCard> cards = new LinkedHashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final List<UsageEvent> usageEvents = new ArrayList<>();

    /**
     * Answers a POST to one endpoint ("Signup", "api/Profile", ...) with its form fields; the
     * access token is in "access_token" whether it came as field or header.
     */
    synchronized Reply handle(String endpoint, Map<String, String> p, byte[] image) {
        String action = p.get("action");
        if (action == null)
            return status(400);
        try {
            if ("Signup".equals(endpoint))
                return signup(action, p);
            if ("AccessToken".equals(endpoint))
                return accessToken(action, p);
            if ("PasswordReset".equals(endpoint))
                return passwordReset(action, p);
            if ("LoginHandler".equals(endpoint))
                return usage(null, action, p);
            if (endpoint == null)
                return status(404);
            Account me = caller(p.get("access_token"));
            if (me == null)
                return status(401);
            switch (endpoint) {
                case "api/Profile": return profile(me, action, p, image);
                case "api/ShoppingList": return shoppingList(me, action, p);
                case "api/Category": return category(me, action, p);
                case "api/BonusCard": return bonusCard(me, action, p);
                case "api/Usage": return usage(me, action, p);
                default: return status(404);
            }
        } catch (RuntimeException e) {
            // malformed numbers or JSON
            return status(400);
        }
    }

    private Reply signup(String action, Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        if ("signup".equals(action)) {
            String email = trim(p.get("email"));
            Account a = accountByEmail(email);
            if (!EMAIL.matcher(email).matches()) {
                r.put("result_code", "email_invalid");
            } else if (a == null) {
                a = newAccount(email);
                a.passwordSalt = p.get("salt");
                a.passwordHash = p.get("password");
                r.put("result_code", "success");
            } else if (a.passwordSalt == null) {
                // known only through Google or Facebook: no password to check against
                r.put("result_code", "password_invalid");
            } else {
                r.put("result_code", "email_taken");
                r.put("password_salt", a.passwordSalt);
            }
            r.put("profile_id", a == null ? null : a.profileId);
            return json(r);
        }
        String type = "google_login".equals(action) ? "google" : "facebook_login".equals(action) ? "facebook" : null;
        if (type == null)
            return status(400);
        // The sign-in stand-ins hand out "<type>:<e-mail>" as their token.
        String token = trim(p.get("token"));
        String email = token.startsWith(type + ":") ? token.substring(type.length() + 1).trim() : null;
        if (email == null) {
            r.put("result_code", "password_invalid");
        } else if (!EMAIL.matcher(email).matches()) {
            r.put("result_code", "email_invalid");
        } else {
            Account a = accountByEmail(email);
            if (a == null)
                a = newAccount(email);
            if (!a.externalTokens.containsKey(type))
                a.externalTokens.put(type, randomHex());
            r.put("result_code", "success");
            r.put("profile_id", a.profileId);
            r.put("profile_email", a.email);
            r.put("password_salt", a.passwordSalt);
            r.put("token_type", type);
            r.put("token_password", a.externalTokens.get(type));
        }
        return json(r);
    }

    private Reply accessToken(String action, Map<String, String> p) {
        if (!"get".equals(action) && !"get_by_token".equals(action))
            return status(400);
        Account a = accounts.get(Long.parseLong(p.get("profile_id")));
        boolean ok = a != null && ("get".equals(action)
                ? a.passwordHash != null && a.passwordHash.equals(p.get("password"))
                : p.get("token") != null && p.get("token").equals(a.externalTokens.get(p.get("token_type"))));
        if (!ok)
            return status(403);
        String token = randomHex();
        accessTokens.put(token, new long[]{a.profileId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000});
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("token", token);
        r.put("expiry_seconds", tokenLifetimeSeconds);
        return json(r);
    }

    private Account caller(String token) {
        long[] t = token == null ? null : accessTokens.get(token);
        if (t != null && t[1] <= System.currentTimeMillis()) {
            accessTokens.remove(token);
            t = null;
        }
        return t == null ? null : accounts.get(t[0]);
    }

    private Reply passwordReset(String action, Map<String, String> p) {
        if ("request".equals(action)) {
            Account a = accountByEmail(trim(p.get("email")));
            if (a == null)
                return json(0);
            String token = randomHex();
            resetTokens.put(token, a.profileId);
            lastResetLink = RESET_LINK + token;
            System.out.println("Password reset mail to " + a.email + ": " + lastResetLink);
            return json(1);
        }
        if ("reset".equals(action)) {
            final Long id = resetTokens.get(p.get("reset_token"));
            if (id == null || p.get("salt") == null || p.get("password") == null)
                return json(0);
            resetTokens.remove(p.get("reset_token"));
            Account a = accounts.get(id);
            a.passwordSalt = p.get("salt");
            a.passwordHash = p.get("password");
            accessTokens.values().removeIf(t -> t[0] == id);
            return json(1);
        }
        return status(400);
    }

    private Reply profile(Account me, String action, Map<String, String> p, byte[] image) {
        switch (action) {
            case "download":
                return json(userJson(me, true));
            case "update": {
                JsonObject sent = GSON.fromJson(p.get("profile"), JsonObject.class);
                if (sent != null && sent.has("name") && !sent.get("name").isJsonNull())
                    me.name = sent.get("name").getAsString();
                if (sent != null && sent.has("password_salt") && sent.has("password_hash")) {
                    me.passwordSalt = sent.get("password_salt").getAsString();
                    me.passwordHash = sent.get("password_hash").getAsString();
                }
                if (image != null) {
                    me.image = image;
                    me.imageSeconds = now();
                    me.imageVersion++;
                }
                return json(userJson(me, true));
            }
            case "friendships":
                return json(friendshipsOf(me.profileId));
            case "add_friendship":
            case "confirm_friendship":
            case "deny_friendship":
            case "cancel_friendship":
                return friendship(me.profileId, action, Long.parseLong(p.get("user_id")));
            case "get_users": {
                List<Object> r = new ArrayList<>();
                for (Long id : GSON.fromJson(p.get("profile_ids"), Long[].class))
                    if (id != null && accounts.containsKey(id))
                        r.add(userJson(accounts.get(id), false));
                return json(r);
            }
            case "find": {
                Set<String> hashes = new HashSet<>();
                if (p.get("email_hashes") != null)
                    hashes.addAll(Arrays.asList(GSON.fromJson(p.get("email_hashes"), String[].class)));
                String name = trim(p.get("name_search")).toLowerCase(Locale.ROOT);
                List<Object> r = new ArrayList<>();
                for (Account a : accounts.values())
                    if (a != me && (hashes.contains(sha256(a.email.toLowerCase(Locale.US)))
                            || name.length() > 0 && a.name.toLowerCase(Locale.ROOT).contains(name)))
                        r.add(userJson(a, false));
                return json(r);
            }
            default:
                return status(400);
        }
    }

    /** 406 when the change is already done or can't be done. */
    private Reply friendship(long me, String action, long other) {
        Friendship f = null;
        for (Friendship g : friendships)
            if (g.leftProfileId == me && g.rightProfileId == other || g.leftProfileId == other && g.rightProfileId == me)
                f = g;
        boolean live = f != null && f.requestDate != null;
        if ("add_friendship".equals(action)) {
            if (live || other == me || !accounts.containsKey(other))
                return status(406);
            if (f == null)
                friendships.add(f = new Friendship());
            f.leftProfileId = me;
            f.rightProfileId = other;
            f.requestDate = now();
            f.confirmDate = null;
        } else if ("confirm_friendship".equals(action)) {
            if (!live || f.confirmDate != null || f.rightProfileId != me)
                return status(406);
            f.confirmDate = now();
        } else {
            // deny takes back or refuses a request, cancel ends any friendship
            if (!live || "deny_friendship".equals(action) && f.confirmDate != null)
                return status(406);
            f.requestDate = null;
            f.confirmDate = null;
        }
        return json(f);
    }

    private Reply shoppingList(Account me, String action, Map<String, String> p) {
        switch (action) {
            case "get_ids": {
                List<Long> ids = new ArrayList<>();
                for (ShoppingList l : shoppingListsOf(me.profileId))
                    ids.add(l.shoppingListId);
                return json(ids);
            }
            case "create":
                return json(listJson(newList(me.profileId), me.profileId));
            case "download": {
                ShoppingList l = lists.get(Long.parseLong(p.get("shopping_list_id")));
                return l == null || l.profileId != me.profileId ? status(404) : json(listJson(l, me.profileId));
            }
            case "rename": {
                long id = Long.parseLong(p.get("shopping_list_id"));
                ShoppingList l = lists.get(id);
                if (l != null && l.profileId == me.profileId) {
                    l.title = p.get("title") == null ? "" : p.get("title");
                    l.lastModificationDate = now();
                }
                return json(id);
            }
            case "modify_items":
                return modifyItems(me.profileId, p);
            default:
                return status(400);
        }
    }

    private Reply modifyItems(long me, Map<String, String> p) {
        Map<String, List<Long>> r = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        for (Item i : parse(p.get("add_items"), Item[].class)) {
            ShoppingList l = ownList(me, i.shoppingListId);
            if (l == null)
                l = ownList(me, i.profileShoppingListId);
            if (l == null)
                l = firstList(me) != null ? firstList(me) : newList(me);
            i.shoppingListItemId = nextId++;
            i.shoppingListId = l.shoppingListId;
            i.profileShoppingListId = null;
            i.ownerId = me;
            i.sharedProfileIds = withOwner(i.sharedProfileIds, me);
            i.positions = new HashMap<>();
            i.positions.put(me, i.position);
            touch(i, me);
            items.put(i.shoppingListItemId, i);
            ids.add(i.shoppingListItemId);
        }
        r.put("add_item_ids", ids);
        ids = new ArrayList<>();
        for (Item i : parse(p.get("upd_items"), Item[].class)) {
            Item o = i.shoppingListItemId == null ? null : items.get(i.shoppingListItemId);
            if (o != null && o.sharedProfileIds.contains(me)) {
                o.text = i.text;
                o.remark = i.remark;
                o.status = i.status;
                o.imageUrl = i.imageUrl;
                if (i.sharedProfileIds != null)
                    o.sharedProfileIds = withOwner(i.sharedProfileIds, o.ownerId);
                o.positions.put(me, i.position);
                touch(o, me);
            }
            ids.add(i.shoppingListItemId);
        }
        r.put("upd_item_ids", ids);
        ids = new ArrayList<>();
        for (Item i : parse(p.get("del_items"), Item[].class)) {
            final Item o = i.shoppingListItemId == null ? null : items.get(i.shoppingListItemId);
            if (o != null && o.ownerId == me) {
                items.remove(o.shoppingListItemId);
                links.removeIf(k -> k.shoppingListItemId == o.shoppingListItemId);
            } else if (o != null) {
                // someone it was shared with takes it off their own list
                o.sharedProfileIds.remove(me);
            }
            ids.add(i.shoppingListItemId);
        }
        r.put("del_item_ids", ids);
        return json(r);
    }

    private Reply category(Account me, String action, Map<String, String> p) {
        long my = me.profileId;
        switch (action) {
            case "list": {
                List<Category> r = new ArrayList<>(categoriesOf(my));
                Collections.sort(r, Comparator.comparingInt(c -> c.position));
                return json(r);
            }
            case "list_all_cat_items":
                return json(categoryLinksOf(my));
            case "save": {
                Category c = p.get("id") == null ? null : categories.get(Long.parseLong(p.get("id")));
                if (c == null || c.profileId != my) {
                    c = new Category();
                    c.categoryId = nextId++;
                    c.profileId = my;
                    categories.put(c.categoryId, c);
                }
                c.categoryName = p.get("name");
                c.position = Integer.parseInt(p.get("position"));
                return json(c);
            }
            case "delete": {
                final long id = Long.parseLong(p.get("id"));
                if (ownCategory(my, id)) {
                    categories.remove(id);
                    links.removeIf(k -> k.categoryId == id);
                }
                return json(1);
            }
            case "remove_item": {
                final long cid = Long.parseLong(p.get("category_id"));
                final long iid = Long.parseLong(p.get("shopping_list_item_id"));
                if (ownCategory(my, cid))
                    links.removeIf(k -> k.categoryId == cid && k.shoppingListItemId == iid);
                return json(1);
            }
            case "save_cat_items":
                for (CategoryLink k : parse(p.get("cat_items"), CategoryLink[].class)) {
                    boolean known = false;
                    for (CategoryLink o : links)
                        known |= o.categoryId == k.categoryId && o.shoppingListItemId == k.shoppingListItemId;
                    if (!known && ownCategory(my, k.categoryId) && items.containsKey(k.shoppingListItemId))
                        links.add(k);
                }
                return json(1);
            default:
                return status(400);
        }
    }

    private Reply bonusCard(Account me, String action, Map<String, String> p) {
        long my = me.profileId;
        if ("download".equals(action)) {
            List<BonusCard> r = new ArrayList<>();
            for (BonusCard c : cardsOf(my)) {
                BonusCard v = GSON.fromJson(GSON.toJson(c), BonusCard.class);
                v.profileId = my;
                v.position = c.positions.containsKey(my) ? c.positions.get(my) : Integer.MAX_VALUE;
                r.add(v);
            }
            Collections.sort(r, Comparator.comparingInt(c -> c.position));
            for (int i = 0; i < r.size(); i++)
                r.get(i).position = i + 1;
            return json(r);
        }
        BonusCard c = GSON.fromJson(p.get("bonus_card"), BonusCard.class);
        BonusCard o = c.bonusCardId == null ? null : cards.get(c.bonusCardId);
        boolean owner = o != null && o.bonusCardProfileId == my;
        switch (action) {
            case "add":
                return json(addCard(my, c));
            case "update":
                if (o == null)
                    return json(addCard(my, c));
                if (o.sharedProfileIds.contains(my)) {
                    o.name = c.name;
                    o.remark = c.remark;
                    if (owner) {
                        o.barcodeType = c.barcodeType;
                        o.barcode = c.barcode;
                        if (c.sharedProfileIds != null)
                            o.sharedProfileIds = withOwner(c.sharedProfileIds, my);
                    }
                    o.positions.put(my, c.position);
                    o.lastModificationDate = now();
                }
                return json(o.bonusCardId);
            case "delete":
                if (owner)
                    cards.remove(o.bonusCardId);
                else if (o != null)
                    o.sharedProfileIds.remove(my);
                return json(c.bonusCardId == null ? 0 : c.bonusCardId);
            default:
                return status(400);
        }
    }

    private long addCard(long me, BonusCard c) {
        c.bonusCardId = nextId++;
        c.bonusCardProfileId = me;
        c.profileId = me;
        if (c.name == null)
            c.name = "";
        c.sharedProfileIds = withOwner(c.sharedProfileIds, me);
        c.positions = new HashMap<>();
        c.positions.put(me, c.position);
        c.lastModificationDate = now();
        cards.put(c.bonusCardId, c);
        return c.bonusCardId;
    }

    private Reply usage(Account me, String action, Map<String, String> p) {
        if (!"upload".equals(action))
            return status(400);
        for (UsageEvent e : parse(p.get("items"), UsageEvent[].class)) {
            e.profileId = me == null ? null : me.profileId;
            usageEvents.add(e);
        }
        return json(1);
    }

    /** GET /images/{profile id}/{version}: public, honouring If-Modified-Since. */
    synchronized Reply image(String path, String ifModifiedSince) {
        String[] seg = path.split("/");
        Account a = null;
        try {
            a = seg.length > 2 ? accounts.get(Long.parseLong(seg[2])) : null;
        } catch (NumberFormatException ignored) {
        }
        if (a == null || a.image == null)
            return status(404);
        Reply r;
        Long since = parseHttpDate(ifModifiedSince);
        if (since != null && a.imageSeconds <= since)
            r = status(304);
        else
            r = new Reply(200, a.image, "image/jpeg");
        r.lastModifiedSeconds = a.imageSeconds;
        return r;
    }

    // ----- helpers

    private Account newAccount(String email) {
        Account a = new Account();
        a.profileId = nextId++;
        a.email = email;
        accounts.put(a.profileId, a);
        return a;
    }

    private Account accountByEmail(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    private Map<String, Object> userJson(Account a, boolean withEmail) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("profile_id", a.profileId);
        r.put("name", a.name);
        r.put("image_url", a.image == null ? null : baseUrl + "/images/" + a.profileId + "/" + a.imageVersion);
        if (withEmail)
            r.put("email", a.email);
        return r;
    }

    private ShoppingList newList(long me) {
        ShoppingList l = new ShoppingList();
        l.shoppingListId = nextId++;
        l.profileId = me;
        l.lastModificationDate = now();
        lists.put(l.shoppingListId, l);
        return l;
    }

    private ShoppingList ownList(long me, Long id) {
        ShoppingList l = id == null ? null : lists.get(id);
        return l != null && l.profileId == me ? l : null;
    }

    private ShoppingList firstList(long me) {
        for (ShoppingList l : lists.values())
            if (l.profileId == me)
                return l;
        return null;
    }

    /** Own items show in the list they were added to, items friends share in one's first list. */
    private boolean inList(Item i, ShoppingList l, long viewer) {
        return i.sharedProfileIds.contains(viewer) && (i.ownerId == viewer
                ? l.shoppingListId == i.shoppingListId : l == firstList(viewer));
    }

    private JsonElement listJson(ShoppingList l, long viewer) {
        List<Item> view = new ArrayList<>();
        for (Item i : items.values()) {
            if (inList(i, l, viewer)) {
                Item v = GSON.fromJson(GSON.toJson(i), Item.class);
                v.profileShoppingListId = l.shoppingListId;
                v.position = i.positions.containsKey(viewer) ? i.positions.get(viewer) : Integer.MAX_VALUE;
                view.add(v);
            }
        }
        Collections.sort(view, Comparator.comparingInt(i -> i.position));
        for (int i = 0; i < view.size(); i++)
            view.get(i).position = i + 1;
        JsonObject o = GSON.toJsonTree(l).getAsJsonObject();
        o.add("items", GSON.toJsonTree(view));
        return o;
    }

    private void touch(Item i, long me) {
        i.lastModificationDate = now();
        i.lastModificationProfileId = me;
        lists.get(i.shoppingListId).lastModificationDate = i.lastModificationDate;
    }

    private boolean ownCategory(long me, long categoryId) {
        Category c = categories.get(categoryId);
        return c != null && c.profileId == me;
    }

    /** The sent profile ids without duplicates or nulls, the owner always first. */
    private static ArrayList<Long> withOwner(List<Long> ids, long owner) {
        ArrayList<Long> r = new ArrayList<>();
        r.add(owner);
        if (ids != null)
            for (Long id : ids)
                if (id != null && !r.contains(id))
                    r.add(id);
        return r;
    }

    private static <T> List<T> parse(String json, Class<T[]> type) {
        T[] r = json == null ? null : GSON.fromJson(json, type);
        return r == null ? Collections.<T>emptyList() : Arrays.asList(r);
    }

    private static Reply json(Object o) {
        return new Reply(200, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply status(int status) {
        return new Reply(status, null, null);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client writes "EEE, d MMM yyyy HH:mm:ss 'GMT'"; the week day is skipped. */
    static Long parseHttpDate(String s) {
        if (s == null)
            return null;
        SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s.substring(s.indexOf(',') + 1).trim()).getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }

    // ----- read access for tests

    public synchronized Account account(String email) {
        return accountByEmail(trim(email));
    }

    public synchronized Account account(long profileId) {
        return accounts.get(profileId);
    }

    public synchronized List<ShoppingList> shoppingListsOf(long profileId) {
        List<ShoppingList> r = new ArrayList<>();
        for (ShoppingList l : lists.values())
            if (l.profileId == profileId)
                r.add(l);
        return r;
    }

    /** The items the profile sees, its own and those shared with it. */
    public synchronized List<Item> itemsOf(long profileId) {
        List<Item> r = new ArrayList<>();
        for (Item i : items.values())
            if (i.sharedProfileIds.contains(profileId))
                r.add(i);
        return r;
    }

    /** The cards the profile sees, its own and those shared with it. */
    public synchronized List<BonusCard> cardsOf(long profileId) {
        List<BonusCard> r = new ArrayList<>();
        for (BonusCard c : cards.values())
            if (c.sharedProfileIds.contains(profileId))
                r.add(c);
        return r;
    }

    public synchronized List<Category> categoriesOf(long profileId) {
        List<Category> r = new ArrayList<>();
        for (Category c : categories.values())
            if (c.profileId == profileId)
                r.add(c);
        return r;
    }

    /** Links of the profile's categories to items in its first list. */
    public synchronized List<CategoryLink> categoryLinksOf(long profileId) {
        List<CategoryLink> r = new ArrayList<>();
        ShoppingList first = firstList(profileId);
        for (CategoryLink k : links)
            if (first != null && ownCategory(profileId, k.categoryId) && inList(items.get(k.shoppingListItemId), first, profileId))
                r.add(k);
        return r;
    }

    /** Friendships the profile is part of, ended ones with a null request date. */
    public synchronized List<Friendship> friendshipsOf(long profileId) {
        List<Friendship> r = new ArrayList<>();
        for (Friendship f : friendships)
            if (f.leftProfileId == profileId || f.rightProfileId == profileId)
                r.add(f);
        return r;
    }

    public synchronized List<UsageEvent> usageEvents() {
        return new ArrayList<>(usageEvents);
    }

    public synchronized String lastResetLink() {
        return lastResetLink;
    }

    /** Lifetime of access tokens handed out from now on (default one hour). */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }
}

// Replacement server for what can't be had here: the PassMarket backend (consumer API), the
// device-registration web service, the site's pass redeem page and its wallet pass files. A small
// in-memory server on the JDK's HTTP server, its catalogue loaded from seed.json beside this file;
// written from the app's side of the contract (PassMarketConsumerAPI, WebServices, Pass).
package passmarket.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PassMarket server as the app calls it. Paths are those the app builds, with or without the
 * development server's prefix; JSON names are PascalCase, enums PMTypes ids, dates ISO-8601 UTC.
 * Consumer calls need a live user token (401), API calls a valid signature (403), bad input
 * answers 400. State lives in memory for the life of the server.
 */
public final class PassMarketServer {

    private static final String API_KEY = "pc-app-key";
    private static final String API_SECRET = "pc-app-secret";
    private static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;
    /** Radius of a search around a centre point; with nothing inside it the search widens. */
    private static final double RADIUS_KM = 40;
    private static final int PAGE_SIZE = 20;
    // PMTypes ids
    private static final int LOYALTY = 1, COUPON = 2, REWARD = 3, GIFT = 4;
    private static final int REDEEMED = 1, HEADER = 1, FACEBOOK = 1;

    /** A signed-up consumer: profile as sent on the wire plus what the server keeps. */
    private static final class Consumer {
        JsonObject mProfile;
        String mUsername;
        String mPassword;
        String mCode;
        boolean mVerified;
        int mProvider;
        String mExternalToken;
        final List<JsonObject> mPasses = new ArrayList<>();
        final List<JsonObject> mMessages = new ArrayList<>();
        final Set<String> mFavorites = new LinkedHashSet<>();
    }

    /** An answer with an HTTP status other than 200 (a redirect with its location). */
    private static final class Fail extends RuntimeException {
        final int mStatus;
        final String mLocation;

        Fail(int status, String message) {
            this(status, message, null);
        }

        Fail(int status, String message, String location) {
            super(message);
            mStatus = status;
            mLocation = location;
        }
    }

    private final HttpServer mHttp;
    private final Gson mGson = new GsonBuilder().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, JsonObject> mAccounts = new HashMap<>();
    private final List<JsonObject> mAccountList = new ArrayList<>();
    private final Map<String, JsonObject> mTemplates = new HashMap<>();
    private final Map<String, String> mAgencyNames = new HashMap<>();
    private JsonArray mCategories;
    private final Map<String, Consumer> mConsumers = new HashMap<>();
    private final Map<String, Object[]> mSessions = new HashMap<>();
    private final Map<String, JsonObject> mPasses = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, JsonObject> mDevices = new HashMap<>();
    private final Map<Integer, Integer> mScores = new HashMap<>();
    private final List<String> mCheckIns = new ArrayList<>();
    private final Map<String, String> mShortLinks = new HashMap<>();
    private int mSeq = 100;

    private PassMarketServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.createContext("/", this::handle);
        load();
        mHttp.start();
        log("listening on " + getOrigin());
    }

    /** Starts a server on the port (0 picks a free one). */
    public static PassMarketServer start(int port) {
        try {
            return new PassMarketServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public String getOrigin() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** The last verification code sent to the phone (or null). */
    public synchronized String getVerificationCode(String phone) {
        return mCodes.get(digits(phone));
    }

    /** Lets every user token run out, as time would. */
    public synchronized void expireTokens() {
        for (Object[] session : mSessions.values()) {
            session[1] = 0L;
        }
    }

    /** Adds copies of an account (new ids, same templates) at one point: a market with many stores. */
    public synchronized void copyAccount(String id, int copies, double latitude, double longitude) {
        for (int i = 0; i < copies; i++) {
            JsonObject copy = account(id).deepCopy();
            copy.addProperty("AccountId", id + "-" + ++mSeq);
            copy.addProperty("Latitude", latitude);
            copy.addProperty("Longitude", longitude);
            mAccounts.put(str(copy, "AccountId"), copy);
            mAccountList.add(copy);
        }
    }

    /** The check-ins so far, each "consumerId accountId". */
    public synchronized List<String> getCheckIns() {
        return new ArrayList<>(mCheckIns);
    }

    /** The push registration id the device registered with the device service, or null. */
    public synchronized String getPushRegistration(String deviceId) {
        JsonObject device = mDevices.get(deviceId);
        return device == null ? null : str(device, "RegistrationId");
    }

    // ----------------------------------------
    // Seed

    private void load() throws IOException {
        String text;
        try (InputStream in = PassMarketServer.class.getResourceAsStream("/passmarket/server/seed.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject seed = JsonParser.parseString(text.replace("{origin}", getOrigin())).getAsJsonObject();
        for (JsonElement agency : seed.getAsJsonArray("Agencies")) {
            mAgencyNames.put(str(agency.getAsJsonObject(), "AgencyId"), str(agency.getAsJsonObject(), "AgencyName"));
        }
        mCategories = seed.getAsJsonArray("Categories");
        for (Map.Entry<String, JsonElement> link : seed.getAsJsonObject("ShortLinks").entrySet()) {
            mShortLinks.put(link.getKey(), link.getValue().getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("Accounts")) {
            JsonObject account = e.getAsJsonObject();
            mAccounts.put(str(account, "AccountId"), account);
            mAccountList.add(account);
            for (JsonElement t : account.getAsJsonArray("Templates")) {
                mTemplates.put(str(t.getAsJsonObject(), "PassTemplateId"), t.getAsJsonObject());
                t.getAsJsonObject().addProperty("AccountId", str(account, "AccountId"));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("Consumers")) {
            JsonObject o = e.getAsJsonObject();
            Consumer c = new Consumer();
            c.mProfile = o.getAsJsonObject("Profile");
            c.mUsername = str(c.mProfile, "PrimaryPhone");
            c.mPassword = str(o, "Password");
            c.mVerified = o.get("Verified").getAsBoolean();
            mConsumers.put(c.mUsername, c);
            for (JsonElement p : o.getAsJsonArray("Passes")) {
                JsonObject seeded = p.getAsJsonObject();
                JsonObject pass = newPass(c, mTemplates.get(str(seeded, "PassTemplateId")), str(seeded, "ExternalIdentifier"),
                        seeded.has("Balance") ? seeded.get("Balance").getAsBigDecimal() : null);
                for (String key : new String[] {"CurrentCount", "TotalCount"}) {
                    if (seeded.has(key)) {
                        pass.add(key, seeded.get(key));
                    }
                }
            }
            for (JsonElement f : o.getAsJsonArray("Favorites")) {
                c.mFavorites.add(f.getAsString());
            }
            for (JsonElement m : o.getAsJsonArray("Messages")) {
                c.mMessages.add(m.getAsJsonObject());
            }
        }
    }

    // ----------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String location = null;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object result;
            synchronized (this) {
                result = route(ex);
            }
            if (result instanceof byte[]) {
                type = ex.getRequestURI().getPath().startsWith("/img/") ? "image/png" : "application/vnd.apple.pkpass";
                body = (byte[]) result;
            } else {
                body = mGson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.mStatus;
            location = f.mLocation;
            body = error(f.getMessage());
        } catch (RuntimeException e) {
            // Malformed paths, numbers and JSON bodies
            status = 400;
            body = error("Bad request: " + e);
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", 0);
        o.addProperty("Message", message);
        return mGson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /** Answers one request: the value to send as JSON (or PNG bytes), or a Fail. */
    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/CP\\.Pass\\.(API|Market)", "");
        String[] s = path.substring(1).split("/");
        for (int i = 0; i < s.length; i++) {
            s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), "UTF-8");
        }
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String m = ex.getRequestMethod();
        String key = m + " " + String.join("/", s);

        if (key.matches("POST api/androidmobileapp/(register|unregister)")) {
            return device(s[2].equals("register"), json(body));
        }
        if (key.matches("GET pass/redeem/[^/]+")) {
            return redeem(s[2]);
        }
        if (key.matches("GET pass/redeemed/[^/]+")) {
            return pass(s[2]);
        }
        if (s.length == 1 && mShortLinks.containsKey(s[0])) {
            throw new Fail(302, "Short link", mShortLinks.get(s[0]));
        }
        if (key.matches("GET img/[^/]+")) {
            return image(s[1]);
        }
        // Wallet pass files: a consumer's pass, a new pass of a template, a pass update
        if (key.matches("GET pass/[^/]+\\.pkpass")) {
            return pkpass(ownPass(user(ex), s[1].replaceFirst("\\.pkpass$", "")));
        }
        if (key.matches("GET template/[^/]+\\.pkpass")) {
            Consumer c = user(ex);
            int held = c.mPasses.size();
            JsonObject pass = createPass(c, template(s[1].replaceFirst("\\.pkpass$", "")));
            // A new pass through a pass's referral link is a join of that pass's referrals
            if (q.containsKey("referrer") && c.mPasses.size() > held) {
                pass.addProperty("ReferrerPassId", q.get("referrer"));
                countReferral(pass(q.get("referrer")), "ReferralJoinCount");
            }
            return pkpass(pass);
        }
        if (key.matches("GET wallet/v1/passes/[^/]+/[^/]+")) {
            JsonObject pass = pass(s[4]);
            if (!("ApplePass " + str(pass, "AuthenticationToken")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new Fail(401, "Wrong pass authentication token");
            }
            return pkpass(pass);
        }
        if (!key.matches("\\w+ api/.*")) {
            throw new Fail(404, "No such path");
        }
        checkSignature(ex);
        String a = key.substring(key.indexOf(' ') + 5);
        a = m + " " + a;
        // Signing in
        if (a.equals("GET connection/isAlive")) return new JsonObject();
        if (a.equals("POST login/consumer")) return logIn(json(body));
        if (a.equals("POST login/consumerexternal")) return logInExternal(json(body));
        if (a.equals("POST login/consumer/register")) return register(json(body));
        if (a.matches("GET login/consumer/validateusername/[^/]+")) return validateUsername(s[4]);
        if (a.matches("POST login/consumer/(resendverification|forgotpassword)/[^/]+")) return sendCode(s[4], s[3].equals("forgotpassword"));
        if (a.matches("POST login/consumer/(verify|resetpassword)/[^/]+")) return setPassword(s[4], json(body));
        // Catalogue, with or without a user
        if (a.matches("GET search/categories(/[^/]+)?")) return mCategories;
        if (a.matches("GET search/t/template/[^/]+/details")) return templateView(template(s[4]));
        if (a.matches("GET search/[ta]/.+")) return search(s[2].equals("t"), s, q);
        if (a.matches("GET menu/[^/]+")) return orEmpty(account(s[2]).getAsJsonObject("Menu"), "Menus");
        if (a.matches("GET menu/[^/]+/hours")) return orEmpty(account(s[2]).getAsJsonObject("Hours"), "Days");
        // The consumer's own
        Consumer c = user(ex);
        if (a.equals("GET consumer/passes")) return inAgency(c.mPasses, q.get("agencyId"));
        if (a.matches("POST consumer/pass/[^/]+")) return createPass(c, template(s[3]));
        if (a.matches("GET consumer/gift/[^/]+")) return giftTemplate(account(s[3]));
        if (a.matches("POST consumer/gift/[^/]+")) return createGift(c, template(s[3]), json(body));
        if (a.matches("GET consumer/referralinfo/[^/]+")) return referralInfo(ownPass(c, s[3]));
        if (a.matches("GET consumer/referrallink/[^/]+")) return referralLink(ownPass(c, s[3]));
        if (a.equals("GET consumer/messages")) return messages(c, q.get("agencyId"));
        if (a.matches("PUT consumer/messages/\\d+/read")) return readMessage(message(c, s[3]));
        if (a.matches("DELETE consumer/messages/\\d+")) { c.mMessages.remove(message(c, s[3])); return new JsonObject(); }
        if (a.equals("GET consumer/accounts")) return favorites(c, q.get("agencyId"), false);
        if (a.equals("GET consumer/accounts/details")) return favorites(c, q.get("agencyId"), true);
        if (a.equals("POST consumer/accounts")) { c.mFavorites.add(str(account(json(body).getAsString()), "AccountId")); return new JsonObject(); }
        if (a.matches("DELETE consumer/accounts/[^/]+")) { c.mFavorites.remove(s[3]); return new JsonObject(); }
        if (a.equals("GET consumer/profile")) return c.mProfile;
        if (a.equals("PUT consumer/profile")) return updateProfile(c, json(body).getAsJsonObject());
        if (a.matches("POST consumer/checkin/[^/]+")) return checkIn(c, account(s[3]));
        if (a.matches("PUT consumer/nps/\\d+")) return nps(c, Integer.parseInt(s[3]), json(body).getAsInt());
        throw new Fail(404, "No such path");
    }

    /** Checks the Authorization header: "Pass key:HMAC-SHA256(secret, deviceIdentifier=..&timestamp=..)". */
    private static void checkSignature(HttpExchange ex) {
        String payload = "deviceIdentifier=" + ex.getRequestHeaders().getFirst("X-Pass-DeviceIdentifier")
                + "&timestamp=" + ex.getRequestHeaders().getFirst("X-Pass-Timestamp");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(API_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            if (!("Pass " + API_KEY + ":" + hex).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new Fail(403, "Invalid API signature");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The consumer of a live user token, else 401. */
    private Consumer user(HttpExchange ex) {
        Object[] session = mSessions.get(ex.getRequestHeaders().getFirst("X-Pass-UserAuthorizationToken"));
        if (session == null || (Long) session[1] <= System.currentTimeMillis()) {
            throw new Fail(401, "Missing or expired user token");
        }
        return (Consumer) session[0];
    }

    // ----------------------------------------
    // Signing in

    private JsonObject logIn(JsonElement body) {
        JsonObject b = body.getAsJsonObject();
        Consumer c = mConsumers.get(digits(str(b, "PrimaryPhone")));
        if (c == null) {
            for (Consumer other : mConsumers.values()) {
                if (str(b, "EmailAddress") != null && str(b, "EmailAddress").equalsIgnoreCase(str(other.mProfile, "EmailAddress"))) {
                    c = other;
                }
            }
        }
        if (c == null || c.mPassword == null || !c.mPassword.equals(str(b, "Password"))) {
            throw new Fail(401, "Wrong phone number or password");
        }
        if (!c.mVerified) {
            throw new Fail(403, "Account not verified");
        }
        return session(c);
    }

    /** Facebook sign-in: the stand-in's token "fb-<user id>"; the consumer (found by its token, whatever its phone) is made on first use. */
    private JsonObject logInExternal(JsonElement body) {
        JsonObject b = body.getAsJsonObject();
        String token = str(b, "AccessToken");
        if (!b.has("Provider") || b.get("Provider").getAsInt() != FACEBOOK || token == null || !token.matches("fb-.+")) {
            throw new Fail(401, "Invalid access token");
        }
        Consumer c = null;
        for (Consumer other : mConsumers.values()) {
            c = token.equals(other.mExternalToken) ? other : c;
        }
        if (c == null) {
            c = newConsumer(token, null, null);
            c.mVerified = true;
            c.mProvider = FACEBOOK;
            c.mExternalToken = token;
        }
        return session(c);
    }

    private JsonObject session(Consumer c) {
        String token = randomToken();
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        mSessions.put(token, new Object[] {c, expires});
        JsonObject o = new JsonObject();
        o.addProperty("AuthorizationToken", token);
        o.addProperty("AuthorizationTokenExpirationDateTime", iso(expires));
        o.add("Consumer", c.mProfile);
        return o;
    }

    private JsonObject register(JsonElement body) {
        JsonObject b = body.getAsJsonObject();
        String phone = phone(str(b, "PrimaryPhone"));
        String email = str(b, "EmailAddress");
        if (email != null && !email.isEmpty() && !email.contains("@")) {
            throw new Fail(400, "Invalid email address");
        }
        Consumer c = mConsumers.get(phone);
        if (c != null && c.mVerified) {
            throw new Fail(409, "Phone number already registered");
        }
        if (c == null) {
            c = newConsumer(phone, phone, email);
        }
        return sendCode(phone, false);
    }

    private JsonObject validateUsername(String username) {
        Consumer c = mConsumers.get(phone(username));
        JsonObject o = new JsonObject();
        o.addProperty("IsValid", c != null);
        o.addProperty("IsVerified", c != null && c.mVerified);
        o.addProperty("Provider", c == null ? 0 : c.mProvider);
        return o;
    }

    /** Sends (logs) a new 6-digit code to a known phone; a password reset needs a verified account. */
    private JsonObject sendCode(String username, boolean reset) {
        Consumer c = known(username);
        if (reset && !c.mVerified) {
            throw new Fail(403, "Account not verified");
        }
        c.mCode = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        mCodes.put(c.mUsername, c.mCode);
        log("verification code for " + c.mUsername + ": " + c.mCode);
        return new JsonObject();
    }

    /** Verify and reset password: the code sent last and a password of 6 or more. */
    private JsonObject setPassword(String username, JsonElement body) {
        Consumer c = known(username);
        JsonObject b = body.getAsJsonObject();
        if (c.mCode == null || !c.mCode.equals(str(b, "Code"))) {
            throw new Fail(400, "Wrong verification code");
        }
        if (str(b, "Password") == null || str(b, "Password").length() < 6) {
            throw new Fail(400, "Password too short");
        }
        c.mPassword = str(b, "Password");
        c.mVerified = true;
        c.mCode = null;
        return new JsonObject();
    }

    private Consumer known(String username) {
        Consumer c = mConsumers.get(phone(username));
        if (c == null) {
            throw new Fail(404, "Unknown phone number");
        }
        return c;
    }

    private Consumer newConsumer(String username, String phone, String email) {
        Consumer c = new Consumer();
        c.mUsername = username;
        c.mProfile = new JsonObject();
        c.mProfile.addProperty("ConsumerId", "consumer-" + (++mSeq));
        c.mProfile.addProperty("EmailAddress", email);
        c.mProfile.addProperty("PrimaryPhone", phone);
        c.mProfile.add("Info", new JsonArray());
        mConsumers.put(username, c);
        return c;
    }

    // ----------------------------------------
    // Catalogue

    private JsonObject account(String id) {
        JsonObject account = mAccounts.get(id);
        if (account == null) {
            throw new Fail(404, "Unknown account " + id);
        }
        return account;
    }

    private JsonObject template(String id) {
        JsonObject template = mTemplates.get(id);
        if (template == null) {
            throw new Fail(404, "Unknown pass template " + id);
        }
        return template;
    }

    /** An account as sent: without the server's own parts, with its templates unless told not to. */
    private JsonObject accountView(JsonObject account, boolean templates) {
        JsonObject o = account.deepCopy();
        for (String key : new String[] {"Menu", "Hours", "Gift", "Beacons", "AgencyId"}) {
            o.remove(key);
        }
        if (!templates) {
            o.add("Templates", new JsonArray());
        }
        return o;
    }

    private JsonObject templateView(JsonObject template) {
        JsonObject o = template.deepCopy();
        o.add("Account", accountView(mAccounts.get(str(template, "AccountId")), false));
        return o;
    }

    private static JsonObject orEmpty(JsonObject o, String list) {
        if (o == null) {
            o = new JsonObject();
            o.addProperty("RequiresAttribution", false);
            o.add(list, new JsonArray());
        }
        return o;
    }

    /**
     * The search forms of buildSearchPath: pc (keyword + centre), c (centre), pr (keyword + region),
     * r (region), p (keyword), account; filtered by agency, ordering and template types, paged.
     * A centre search keeps accounts within RADIUS_KM, nearest first, and widens to all when
     * none are near.
     */
    private Object search(boolean templates, String[] s, Map<String, String> q) {
        String form = s[3];
        if (form.equals("account")) {
            JsonObject account = account(s[4]);
            if (!templates) {
                return accountView(account, true);
            }
            JsonArray list = new JsonArray();
            for (JsonElement t : account.getAsJsonArray("Templates")) {
                list.add(templateView(t.getAsJsonObject()));
            }
            if (q.isEmpty()) {
                return list;
            }
            return page(list, new double[0], false, q);
        }
        String keyword = null;
        double[] centre = null;
        double[] region = null;
        switch (form) {
            case "pc": keyword = s[4]; centre = new double[] {d(s[5]), d(s[6])}; break;
            case "c": centre = new double[] {d(s[4]), d(s[5])}; break;
            case "pr": keyword = s[4]; region = new double[] {d(s[5]), d(s[6]), d(s[7]), d(s[8])}; break;
            case "r": region = new double[] {d(s[4]), d(s[5]), d(s[6]), d(s[7])}; break;
            case "p": keyword = s[4]; break;
            default: throw new Fail(400, "Unknown search form " + form);
        }
        Set<Integer> types = new LinkedHashSet<>();
        if (q.containsKey("hasLoyaltyTemplate")) types.add(LOYALTY);
        if (q.containsKey("hasCouponTemplate")) types.add(COUPON);
        if (q.containsKey("hasGiftTemplate")) types.add(GIFT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject account : mAccountList) {
            if ((q.get("agencyId") == null || q.get("agencyId").equals(str(account, "AgencyId")))
                    && (!q.containsKey("orderingEnabled") || account.get("OrderingEnabled").getAsBoolean())
                    && (types.isEmpty() || !templatesOf(account, types).isEmpty())
                    && (keyword == null || matches(account, keyword))
                    && (region == null || inRegion(account, region))) {
                hits.add(account);
            }
        }
        boolean expanded = false;
        if (centre != null) {
            final double[] c = centre;
            hits.sort(Comparator.comparingDouble(account -> km(c, account)));
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject account : hits) {
                if (km(c, account) <= RADIUS_KM) {
                    near.add(account);
                }
            }
            expanded = near.isEmpty() && !hits.isEmpty();
            if (!expanded) {
                hits = near;
            }
        }
        double[] bounds = region;
        if (bounds == null) {
            bounds = centre != null ? new double[] {centre[0], centre[1], centre[0], centre[1]} : null;
            for (JsonObject account : hits) {
                double lat = account.get("Latitude").getAsDouble(), lon = account.get("Longitude").getAsDouble();
                bounds = bounds == null ? new double[] {lat, lon, lat, lon}
                        : new double[] {Math.max(bounds[0], lat), Math.min(bounds[1], lon), Math.min(bounds[2], lat), Math.max(bounds[3], lon)};
            }
        }
        JsonArray results = new JsonArray();
        for (JsonObject account : hits) {
            if (templates) {
                for (JsonObject t : templatesOf(account, types)) {
                    results.add(templateView(t));
                }
            } else {
                results.add(accountView(account, true));
            }
        }
        return page(results, bounds == null ? new double[0] : bounds, expanded, q);
    }

    private JsonObject page(JsonArray all, double[] bounds, boolean expanded, Map<String, String> q) {
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        int size = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : PAGE_SIZE;
        if (page < 1 || size < 1) {
            throw new Fail(400, "Bad page");
        }
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("Page", page);
        o.addProperty("TotalResultCount", all.size());
        String[] names = {"TopLeftLatitude", "TopLeftLongitude", "BottomRightLatitude", "BottomRightLongitude"};
        for (int i = 0; i < bounds.length; i++) {
            o.addProperty(names[i], bounds[i]);
        }
        o.add("Results", results);
        o.addProperty("IsExpandedSearch", expanded);
        return o;
    }

    private static List<JsonObject> templatesOf(JsonObject account, Set<Integer> types) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement t : account.getAsJsonArray("Templates")) {
            if (types.isEmpty() || types.contains(t.getAsJsonObject().get("PassTemplateTypeId").getAsInt())) {
                list.add(t.getAsJsonObject());
            }
        }
        return list;
    }

    /** Every word of the keyword is in the account's name, city, categories or template texts. */
    private boolean matches(JsonObject account, String keyword) {
        StringBuilder text = new StringBuilder(str(account, "AccountName")).append(' ').append(str(account, "City"));
        for (JsonElement id : account.getAsJsonArray("Categories")) {
            for (JsonElement category : mCategories) {
                if (category.getAsJsonObject().get("AccountCategoryTypeId").getAsInt() == id.getAsInt()) {
                    text.append(' ').append(str(category.getAsJsonObject(), "Name"));
                }
            }
        }
        for (JsonElement t : account.getAsJsonArray("Templates")) {
            text.append(' ').append(str(t.getAsJsonObject(), "Description"));
        }
        String haystack = text.toString().toLowerCase(Locale.US);
        for (String word : keyword.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inRegion(JsonObject account, double[] r) {
        double lat = account.get("Latitude").getAsDouble(), lon = account.get("Longitude").getAsDouble();
        return lat <= r[0] && lat >= r[2] && lon >= r[1] && lon <= r[3];
    }

    /** Great-circle distance from a point to the account, in km. */
    private static double km(double[] p, JsonObject account) {
        double lat1 = Math.toRadians(p[0]), lat2 = Math.toRadians(account.get("Latitude").getAsDouble());
        double dLon = Math.toRadians(account.get("Longitude").getAsDouble() - p[1]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    // ----------------------------------------
    // Passes

    /** A consumer's still-unused pass of the template, or a new one. */
    private JsonObject createPass(Consumer c, JsonObject template) {
        if (template.get("PassTemplateTypeId").getAsInt() == GIFT) {
            throw new Fail(400, "Gift cards are bought or added, not created");
        }
        for (JsonObject pass : c.mPasses) {
            if (str(pass, "PassTemplateId").equals(str(template, "PassTemplateId")) && pass.get("PassStatusTypeId").getAsInt() != REDEEMED) {
                return pass;
            }
        }
        return newPass(c, template, null, null);
    }

    /**
     * A new pass of the template for the consumer. Loyalty cards carry the consumer's phone as
     * their number, gift cards the card number and a HEADER balance field; template fields
     * (BACK terms) carry their default values.
     */
    private JsonObject newPass(Consumer c, JsonObject t, String number, BigDecimal balance) {
        JsonObject account = mAccounts.get(str(t, "AccountId"));
        int type = t.get("PassTemplateTypeId").getAsInt();
        String now = iso(System.currentTimeMillis());
        JsonObject p = new JsonObject();
        p.addProperty("PassId", "pass-" + (++mSeq));
        p.addProperty("PassTemplateId", str(t, "PassTemplateId"));
        p.addProperty("ParentPassTemplateId", str(t, "ParentPassTemplateId"));
        p.addProperty("PassTemplateTypeId", type);
        p.addProperty("AccountId", str(account, "AccountId"));
        p.addProperty("AccountName", str(account, "AccountName"));
        p.addProperty("PassStatusTypeId", 0);
        if (number == null) {
            String phone = str(c.mProfile, "PrimaryPhone");
            number = type == LOYALTY && phone != null ? phone : randomToken().substring(0, 8).toUpperCase(Locale.US);
        }
        p.addProperty("ExternalIdentifier", number);
        p.addProperty("Description", str(t, "Description"));
        p.addProperty("CreationDateTime", now);
        p.addProperty("RevisionDateTime", now);
        p.addProperty("CurrentStripImageUrl", str(t, "StripImageUrl"));
        p.addProperty("AllowRedeem", type == COUPON || type == REWARD);
        p.addProperty("ExpirationDateTime", str(t, "ExpirationDateTime"));
        p.addProperty("LoyaltyTransactionTypeId", t.has("LoyaltyTransactionTypeId") ? t.get("LoyaltyTransactionTypeId").getAsInt() : 0);
        p.addProperty("CurrentCount", balance != null ? balance : BigDecimal.ZERO);
        p.addProperty("TotalCount", balance != null ? balance : BigDecimal.ZERO);
        p.addProperty("RewardThreshold", t.has("RewardThreshold") ? t.get("RewardThreshold").getAsBigDecimal() : BigDecimal.ZERO);
        p.addProperty("AuthenticationToken", randomToken());
        JsonArray fields = new JsonArray();
        if (type == GIFT) {
            fields.add(field(HEADER, "balance", "Balance", String.format(Locale.US, "$%,.2f", balance)));
        }
        for (JsonElement e : t.getAsJsonArray("FieldTemplates")) {
            JsonObject ft = e.getAsJsonObject();
            fields.add(field(ft.get("PassFieldTemplateTypeId").getAsInt(), str(ft, "Key"), str(ft, "Label"), str(ft, "DefaultValue")));
        }
        p.add("Fields", fields);
        p.addProperty("AgencyId", str(account, "AgencyId"));
        p.addProperty("AgencyName", mAgencyNames.get(str(account, "AgencyId")));
        p.addProperty("BrandImageUrl", str(account, "BrandImageUrl"));
        c.mPasses.add(p);
        mPasses.put(str(p, "PassId"), p);
        return p;
    }

    private static JsonObject field(int type, String key, String label, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("PassFieldTemplateTypeId", type);
        f.addProperty("Key", key);
        f.addProperty("Label", label);
        f.addProperty("Value", value);
        return f;
    }

    private JsonObject pass(String id) {
        JsonObject pass = mPasses.get(id);
        if (pass == null) {
            throw new Fail(404, "Unknown pass " + id);
        }
        return pass;
    }

    private static JsonObject ownPass(Consumer c, String id) {
        for (JsonObject pass : c.mPasses) {
            if (str(pass, "PassId").equals(id)) {
                return pass;
            }
        }
        throw new Fail(404, "Unknown pass " + id);
    }

    /** The site's redeem page: marks a redeemable pass used; a used one answers 302. */
    private JsonObject redeem(String id) {
        JsonObject pass = pass(id);
        if (!pass.get("AllowRedeem").getAsBoolean()) {
            throw new Fail(400, "This pass can't be redeemed");
        }
        if (pass.get("PassStatusTypeId").getAsInt() == REDEEMED) {
            throw new Fail(302, "Already redeemed", getOrigin() + "/pass/redeemed/" + id);
        }
        pass.addProperty("PassStatusTypeId", REDEEMED);
        pass.addProperty("RevisionDateTime", iso(System.currentTimeMillis()));
        // The first use of a pass joined through a referral link is a transaction of that referral
        if (pass.has("ReferrerPassId")) {
            countReferral(pass(str(pass, "ReferrerPassId")), "ReferralTransactionCount");
        }
        return pass;
    }

    /**
     * The pass as a wallet pass file: a zip of pass.json (standard keys; serial number = pass id,
     * the merchant's relevant locations and beacons, updates from /wallet) and its images.
     */
    private byte[] pkpass(JsonObject p) throws IOException {
        JsonObject account = mAccounts.get(str(p, "AccountId"));
        JsonObject template = mTemplates.get(str(p, "PassTemplateId"));
        int type = p.get("PassTemplateTypeId").getAsInt();
        // The pass.json built here has no teamIdentifier, which the wallet pass format requires
        // among its top-level keys together with the ones set below.
        JsonObject j = new JsonObject();
        j.addProperty("formatVersion", 1);
        j.addProperty("passTypeIdentifier", "pass.passmarket." + new String[] {"pass", "loyalty", "coupon", "reward", "gift"}[type]);
        j.addProperty("serialNumber", str(p, "PassId"));
        j.addProperty("description", str(p, "Description"));
        j.addProperty("organizationName", str(p, "AccountName"));
        j.addProperty("logoText", str(p, "AccountName"));
        j.addProperty("webServiceURL", getOrigin() + "/wallet");
        j.addProperty("authenticationToken", str(p, "AuthenticationToken"));
        j.add("relevantDate", template.get("RelevantDate"));
        j.add("expirationDate", p.get("ExpirationDateTime"));
        j.addProperty("voided", p.get("PassStatusTypeId").getAsInt() == REDEEMED);
        JsonArray locations = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("RelevantLocations")) {
            JsonObject location = new JsonObject();
            location.add("latitude", e.getAsJsonObject().get("Latitude"));
            location.add("longitude", e.getAsJsonObject().get("Longitude"));
            location.add("relevantText", e.getAsJsonObject().get("RelevantText"));
            locations.add(location);
        }
        j.add("locations", locations);
        j.add("beacons", account.has("Beacons") ? account.get("Beacons") : new JsonArray());
        JsonObject barcode = new JsonObject();
        barcode.addProperty("format", "PKBarcodeFormatQR");
        barcode.addProperty("message", str(p, "ExternalIdentifier"));
        barcode.addProperty("messageEncoding", "iso-8859-1");
        j.add("barcode", barcode);
        JsonObject style = new JsonObject();
        JsonArray header = new JsonArray(), primary = new JsonArray(), back = new JsonArray();
        if (type == LOYALTY) {
            primary.add(passField("balance", "Balance", p.get("CurrentCount").getAsString()));
        }
        for (JsonElement e : p.getAsJsonArray("Fields")) {
            JsonObject f = e.getAsJsonObject();
            (f.get("PassFieldTemplateTypeId").getAsInt() == HEADER ? header : back).add(passField(str(f, "Key"), str(f, "Label"), str(f, "Value")));
        }
        style.add("headerFields", header);
        style.add("primaryFields", primary);
        style.add("backFields", back);
        j.add(type == COUPON || type == REWARD ? "coupon" : "storeCard", style);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip holds only pass.json and three images. A pass file in the wallet pass format
        // must also carry manifest.json, listing each file's SHA-1 hash, and a signature over that
        // manifest, and wallet apps refuse a pass without them. The files this server sends are
        // therefore unsigned.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("pass.json"));
            zip.write(mGson.toJson(j).getBytes(StandardCharsets.UTF_8));
            for (String name : new String[] {"icon.png", "logo.png", "strip.png"}) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                zip.write(image(str(p, "AccountId") + name));
            }
        }
        return out.toByteArray();
    }

    private static JsonObject passField(String key, String label, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("key", key);
        f.addProperty("label", label);
        f.addProperty("value", value);
        return f;
    }

    private static JsonArray inAgency(List<JsonObject> list, String agencyId) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            if (agencyId == null || agencyId.equals(str(o, "AgencyId"))) {
                out.add(o);
            }
        }
        return out;
    }

    private JsonObject referralInfo(JsonObject pass) {
        JsonObject referral = mTemplates.get(str(pass, "PassTemplateId")).getAsJsonObject("Referral");
        JsonObject o = referral == null ? new JsonObject() : referral.deepCopy();
        for (String key : new String[] {"ReferralJoinCount", "ReferralTransactionCount"}) {
            o.addProperty(key, pass.has(key) ? pass.get(key).getAsInt() : 0);
        }
        return o;
    }

    private static void countReferral(JsonObject pass, String key) {
        pass.addProperty(key, pass.has(key) ? pass.get(key).getAsInt() + 1 : 1);
    }

    /**
     * A short link (in the short-link service's form, which the app resolves) of the pass that
     * adds its template's pass to a friend's wallet, naming the pass as the referrer.
     */
    private JsonPrimitive referralLink(JsonObject pass) {
        String code = "r" + str(pass, "AuthenticationToken").substring(0, 8);
        mShortLinks.put(code, "https://ticketing.example/template/" + str(pass, "PassTemplateId") + ".pkpass?referrer=" + str(pass, "PassId"));
        return new JsonPrimitive("https://bit.ly/" + code);
    }

    // ----------------------------------------
    // Gift cards

    private JsonObject giftTemplate(JsonObject account) {
        List<JsonObject> gifts = templatesOf(account, java.util.Collections.singleton(GIFT));
        if (gifts.isEmpty() || !account.has("Gift")) {
            throw new Fail(404, "No gift cards at " + str(account, "AccountName"));
        }
        JsonObject o = new JsonObject();
        for (String key : new String[] {"IsCVVAvailable", "IsIssuanceAvailable", "IsPhysicalFulfillmentAvailable"}) {
            o.add(key, account.getAsJsonObject("Gift").get(key));
        }
        o.add("Template", templateView(gifts.get(0)));
        return o;
    }

    /**
     * Adding a card (not issuance): a Luhn-valid number, with the CVV of a card the merchant
     * issued; the balance is that card's, and a card the consumer holds answers the pass held.
     * Buying one: the paying card must be Luhn-valid and not expired, the amount positive; a new
     * card goes to the buyer or to the recipient (found or signed up by phone or email, with a
     * message).
     */
    private JsonObject createGift(Consumer c, JsonObject template, JsonElement body) {
        JsonObject b = body.getAsJsonObject();
        JsonObject account = mAccounts.get(str(template, "AccountId"));
        if (template.get("PassTemplateTypeId").getAsInt() != GIFT || !account.has("Gift")) {
            throw new Fail(400, "Not a gift card template");
        }
        String card = str(b, "CardNumber");
        if (!luhn(card)) {
            throw new Fail(400, "Invalid card number");
        }
        JsonObject gift = account.getAsJsonObject("Gift");
        if (!b.has("IsIssuance") || !b.get("IsIssuance").getAsBoolean()) {
            JsonObject issued = null;
            for (JsonElement e : gift.getAsJsonArray("Cards")) {
                if (str(e.getAsJsonObject(), "CardNumber").equals(card)) {
                    issued = e.getAsJsonObject();
                }
            }
            if (issued == null || gift.get("IsCVVAvailable").getAsBoolean() && (!b.has("CVV") || b.get("CVV").getAsInt() != issued.get("CVV").getAsInt())) {
                throw new Fail(400, "Invalid card number or CVV");
            }
            for (JsonObject pass : c.mPasses) {
                if (card.equals(str(pass, "ExternalIdentifier"))) {
                    return pass;
                }
            }
            return newPass(c, template, card, issued.get("Balance").getAsBigDecimal());
        }
        BigDecimal amount = b.has("Amount") ? b.get("Amount").getAsBigDecimal() : BigDecimal.ZERO;
        if (amount.signum() <= 0) {
            throw new Fail(400, "Invalid amount");
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar exp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The app sends midnight local time on the 1st of the expiry month: a day later is in that
        // month in every time zone.
        exp.setTimeInMillis(parseIso(str(b, "ExpDate")) + 24L * 60 * 60 * 1000);
        if (exp.get(Calendar.YEAR) * 12 + exp.get(Calendar.MONTH) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH)) {
            throw new Fail(400, "Card expired");
        }
        Consumer owner = c;
        boolean forSelf = b.has("ForSelf") && b.get("ForSelf").getAsBoolean();
        if (!forSelf) {
            JsonObject r = b.has("Recipient") ? b.getAsJsonObject("Recipient") : new JsonObject();
            String phone = digits(str(r, "PrimaryPhone"));
            String email = str(r, "EmailAddress");
            String username = !phone.isEmpty() ? phone : email;
            if (username == null || username.isEmpty()) {
                throw new Fail(400, "No recipient");
            }
            owner = mConsumers.get(username);
            if (owner == null) {
                owner = newConsumer(username, phone.isEmpty() ? null : phone, email);
            }
        }
        String number = "603571" + String.format(Locale.US, "%09d", ++mSeq);
        number += luhnDigit(number);
        JsonObject pass = newPass(owner, template, number, amount);
        if (owner != c) {
            JsonObject message = new JsonObject();
            message.addProperty("ConsumerMessageId", ++mSeq);
            message.addProperty("AccountId", str(account, "AccountId"));
            message.addProperty("MessageHeader", "You received a " + str(template, "Description"));
            message.addProperty("MessageBody", str(b, "Message") != null ? str(b, "Message") : "Enjoy!");
            message.addProperty("CreationDateTime", iso(System.currentTimeMillis()));
            message.addProperty("RelevantPassId", str(pass, "PassId"));
            owner.mMessages.add(message);
        }
        return pass;
    }

    private static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        return luhnDigit(number.substring(0, number.length() - 1)) == number.charAt(number.length() - 1) - '0';
    }

    /** The check digit that makes the digits Luhn-valid. */
    private static int luhnDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    // ----------------------------------------
    // Messages, favorites, profile

    /** Newest first. */
    private JsonArray messages(Consumer c, String agencyId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject message : c.mMessages) {
            if (agencyId == null || agencyId.equals(str(mAccounts.get(str(message, "AccountId")), "AgencyId"))) {
                list.add(message);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject message) -> parseIso(str(message, "CreationDateTime"))).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static JsonObject message(Consumer c, String id) {
        for (JsonObject message : c.mMessages) {
            if (message.get("ConsumerMessageId").getAsString().equals(id)) {
                return message;
            }
        }
        throw new Fail(404, "Unknown message " + id);
    }

    private static JsonObject readMessage(JsonObject message) {
        if (!message.has("ReadDateTime")) {
            message.addProperty("ReadDateTime", iso(System.currentTimeMillis()));
        }
        return new JsonObject();
    }

    private JsonArray favorites(Consumer c, String agencyId, boolean details) {
        JsonArray out = new JsonArray();
        for (String id : c.mFavorites) {
            JsonObject account = mAccounts.get(id);
            if (agencyId == null || agencyId.equals(str(account, "AgencyId"))) {
                out.add(details ? accountView(account, true) : new JsonPrimitive(id));
            }
        }
        return out;
    }

    /** Takes the email, info and phone of the sent profile; a phone of another account is 409. */
    private JsonObject updateProfile(Consumer c, JsonObject b) {
        String email = str(b, "EmailAddress");
        if (email != null && !email.isEmpty() && !email.contains("@")) {
            throw new Fail(400, "Invalid email address");
        }
        String phone = str(b, "PrimaryPhone");
        if (phone != null && !digits(phone).equals(str(c.mProfile, "PrimaryPhone"))) {
            phone = phone(phone);
            if (mConsumers.containsKey(phone)) {
                throw new Fail(409, "Phone number belongs to another account");
            }
            mConsumers.remove(c.mUsername);
            c.mUsername = phone;
            mConsumers.put(phone, c);
            c.mProfile.addProperty("PrimaryPhone", phone);
        }
        c.mProfile.addProperty("EmailAddress", email);
        if (b.has("Info")) {
            c.mProfile.add("Info", b.getAsJsonArray("Info"));
        }
        return new JsonObject();
    }

    private JsonObject checkIn(Consumer c, JsonObject account) {
        mCheckIns.add(str(c.mProfile, "ConsumerId") + " " + str(account, "AccountId"));
        log("check-in " + mCheckIns.get(mCheckIns.size() - 1));
        return new JsonObject();
    }

    /** A 0-10 score for the transaction a survey message asked about; the survey is then done. */
    private JsonObject nps(Consumer c, int transactionId, int score) {
        if (score < 0 || score > 10) {
            throw new Fail(400, "Score must be 0 to 10");
        }
        for (JsonObject message : c.mMessages) {
            if (message.has("PerformNps") && message.get("PerformNps").getAsBoolean()
                    && message.get("RelevantPassTransactionId").getAsInt() == transactionId) {
                mScores.put(transactionId, score);
                message.addProperty("PerformNps", false);
                return new JsonObject();
            }
        }
        throw new Fail(404, "No survey for transaction " + transactionId);
    }

    // ----------------------------------------
    // Device service and images

    /** Push registration of a signed-in device; unregistering needs only the device id. */
    private JsonObject device(boolean register, JsonElement body) {
        JsonObject b = body.getAsJsonObject();
        String deviceId = str(b, "DeviceId");
        if (deviceId == null || deviceId.isEmpty() || (register && (str(b, "RegistrationId") == null || str(b, "AgencyId") == null))) {
            throw new Fail(400, "Missing device id, registration id or agency");
        }
        if (register) {
            Object[] session = mSessions.get(str(b, "AuthorizationToken"));
            if (session == null || (Long) session[1] <= System.currentTimeMillis()) {
                throw new Fail(401, "Missing or expired user token");
            }
            mDevices.put(deviceId, b);
        } else {
            mDevices.remove(deviceId);
        }
        return new JsonObject();
    }

    /** A plain image in a colour of its name, for the catalogue's image URLs. */
    private static byte[] image(String name) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new java.awt.Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ----------------------------------------
    // Helpers

    private static JsonElement json(String body) {
        return JsonParser.parseString(body);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    /** A 10-digit phone number, else 400. */
    private static String phone(String s) {
        if (!digits(s).matches("\\d{10}")) {
            throw new Fail(400, "Phone number must have 10 digits");
        }
        return digits(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private String randomToken() {
        return Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String iso(long millis) {
        return isoFormat().format(millis);
    }

    private static long parseIso(String s) {
        try {
            return isoFormat().parse(s).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Fail(400, "Bad date " + s);
        }
    }

    private static void log(String message) {
        System.out.println("[PassMarketServer] " + message);
    }
}

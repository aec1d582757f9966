package com.selbetia.passconnect.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginExternalRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.api.domainobjects.PMHoursOfOperation;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;
import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.utils.iM3Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PassMarketConsumerAPI can be used to access the
 * PassMarket Consumer Service API. PassMarket provides
 * digital pass capabilities to businesses and their consumers.
 */
public final class PassMarketConsumerAPI {

    /**
     * Each server pairs a REST API base URL, used by every API call, with a site URL, which only
     * redeemPass uses.
     */
    public enum Server {
        PRODUCTION("https://api.service.example/api",
                "https://www.service.example"),
        STAGE("https://stageapi.service.example/api",
                "https://stage.service.example"),
        DEVELOPMENT("http://10.48.48.23/CP.Pass.API/api",
                "http://10.48.48.23/CP.Pass.Market");

        private final String mApiUrl;
        private final String mSiteUrl;

        Server(String apiUrl, String siteUrl) {
            mApiUrl = apiUrl;
            mSiteUrl = siteUrl;
        }

        public String getApiUrl() {
            return mApiUrl;
        }

        public String getSiteUrl() {
            return mSiteUrl;
        }

    }

    // ----------------------------------------
    // Member Variables

    private static final String PREFS_FILE = "passmarket_consumer_api";
    private static final String PREF_DEVICE_UUID = "pref_device_uuid";
    private static final String PREF_AUTHORIZATION_TOKEN = "pref_authorization_token";
    private static final String PREF_AUTHORIZATION_TOKEN_EXPIRATION = "pref_authorization_token_expiration";

    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * Each doWebCall reads this field when it runs, not when the connection is created, so
     * setServer also redirects connections that have not yet made their call.
     */
    static Server sServer;

    private static String sApiKey;
    private static String sApiSecretKey;

    private static SharedPreferences sSharedPreferences;
    private static UUID sDeviceUuid;

    private static String sAuthorizationToken;
    private static Date sAuthorizationTokenExpiration;

    /**
     * Both maps are keyed by agencyId and are filled together by getAccountCategories. They are
     * not cleared by setServer or logOut.
     */
    static Map<String, GetAccountCategoriesResponse> sGetAccountCategoryResponseCache = new HashMap<>();
    static Map<String, Long> sGetAccountCategoryResponseCacheTimestamps = new HashMap<>();


    // ----------------------------------------
    // Initialization Methods

    /**
     * Initializes the PassMarketConsumerAPI with the required settings prior to usage.
     *
     * @param context Necessary for internal functions.
     * @param server The PassMarket Server to connect to
     * @param apiKey The API Key issued by PassMarket. (Known for session lifetime once app is loaded.)
     * @param apiSecretKey The API Secret Key issued by PassMarket. (Known for session lifetime once app is loaded.)
     */
    public static void init(Context context, Server server, String apiKey, String apiSecretKey) {
        // init must run before any other call. The header and hash code read the key, secret and
        // device UUID, and setAuthorizationToken writes through sSharedPreferences.
        PassMarketConsumerAPI.sServer = server;
        PassMarketConsumerAPI.sApiKey = apiKey;
        PassMarketConsumerAPI.sApiSecretKey = apiSecretKey;

        sSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        // Handle device UUID
        if (sSharedPreferences.contains(PREF_DEVICE_UUID)) {
            // A stored UUID always wins, so the device identifier stays the same across launches
            // even if the IMEI or ANDROID_ID later becomes readable or changes.
            sDeviceUuid = UUID.fromString(sSharedPreferences.getString(PREF_DEVICE_UUID, null));
        } else {
            try {
                // Try to get device id UUID
                String value = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (value != null) {
                    // nameUUIDFromBytes makes a name-based (MD5, version 3) UUID, so the same
                    // device id always maps to the same UUID.
                    sDeviceUuid = UUID.nameUUIDFromBytes(value.getBytes("utf8"));
                } else {
                    // Try to get Android id UUID
                    value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // A missing ANDROID_ID and this one value are not used as a seed, and a random
                    // UUID is generated instead.
                    if (value != null && !"9774d56d682e549c".equals(value)) {
                        sDeviceUuid = UUID.nameUUIDFromBytes(value.getBytes("utf8"));
                    } else {
                        // As last resort get random UUID
                        sDeviceUuid = UUID.randomUUID();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                iM3Logger.verbose(e);
            }
            // Persist to shared preferences for future use
            sSharedPreferences.edit().putString(PREF_DEVICE_UUID, sDeviceUuid.toString()).commit();
        }

        // Get existing authorization token (may be null)
        sAuthorizationToken = sSharedPreferences.getString(PREF_AUTHORIZATION_TOKEN, null);
        // If no expiration is stored, the value defaults to 0, which is the 1970 epoch and already
        // in the past, so isAuthenticated returns false.
        sAuthorizationTokenExpiration = new Date(sSharedPreferences.getLong(PREF_AUTHORIZATION_TOKEN_EXPIRATION, 0));

        // Setup HTTP Client
        iM3HttpClient.init(iM3HttpClient.Adapter.APACHE);
        // 1000 * 60 = 60,000 ms, a one-minute connection timeout.
        iM3HttpClient.setConnectionTimeout(1000 * 60);
    }

    /**
     * Changes the PassMarket Server that the API is pointing to at runtime.
     * It's recommended to sign out the current user, but not required.
     * @param server
     */
    public static void setServer(Server server) {
        // The stored token and the category cache are left as they are. Cached categories from the
        // previous server can be served for up to an hour.
        sServer = server;
    }

    /**
     * Gets the current PassMarket Server that the API is pointing to.
     * @return
     */
    public static Server getServer() {
        return sServer;
    }


    // ----------------------------------------
    // Connection Methods

    /**
     * Determines if the user is authorized to use the PassMarket API
     * @return true if the user is already authorized with a valid authorization token, false otherwise.
     */
    public static boolean isAuthenticated() {
        // Both the token and the expiration are required. Missing either one means the user is not
        // authenticated.
        if (sAuthorizationToken == null || sAuthorizationTokenExpiration == null) {
            return false;
        }
        // Date.after is strict, so a token whose expiration equals the current instant is already
        // treated as expired.
        return sAuthorizationTokenExpiration.after(new Date());
    }


    /**
     * Checks that we have a valid, live connection to the PassMarket server.
     * This is an asynchronous method that will invoke a handler method once the operation completes.
     *
     * @param listener the handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection isAlive(PMConnectionListener<Void> listener) {
        // Uses application-level headers only. No user token is sent even if one is held.
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/connection/isAlive", ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert for connection test
                return null;
            }
        };
    }

    /**
     * Attempts to authorize the user.
     *
     * @param loginRequest The login request information.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the Consumer details.
     * @return The pending operation handle.
     */
    public static PMConnection logIn(final PMConsumerLoginRequest loginRequest, PMConnectionListener<PMConsumer> listener) {
        return new PMConnection<PMConsumer>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // Login calls send no user token, since they are what obtain one.
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumer", loginRequest.toJson(), ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected PMConsumer convertHttpResponse(iM3HttpResponse response) {
                ConsumerLoginResponse consumerLoginResponse = ConsumerLoginResponse.fromJson(response.getBody());
                // The token and its expiration are stored and persisted before the consumer is
                // returned, so calls made with user authorization after this point carry the new
                // token.
                setAuthorizationToken(consumerLoginResponse.getAuthorizationToken(), consumerLoginResponse.getAuthorizationTokenExpirationDateTime());
                return consumerLoginResponse.getConsumer();
            }
        };
    }

    /**
     * Attempts to authorize the user with an existing Consumer Pass ID.
     *
     *
     * @param loginExternalRequest The external ID and login request information.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the Consumer details.
     * @return The pending operation handle.
     */
    public static PMConnection logInExternal(final PMConsumerLoginExternalRequest loginExternalRequest, PMConnectionListener<PMConsumer> listener) {
        return new PMConnection<PMConsumer>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumerexternal", loginExternalRequest.toJson(), ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected PMConsumer convertHttpResponse(iM3HttpResponse response) {
                ConsumerLoginResponse consumerLoginResponse = ConsumerLoginResponse.fromJson(response.getBody());
                // Works the same way as logIn: the token from the external login replaces any
                // stored token.
                setAuthorizationToken(consumerLoginResponse.getAuthorizationToken(), consumerLoginResponse.getAuthorizationTokenExpirationDateTime());
                return consumerLoginResponse.getConsumer();
            }
        };
    }

    /**
     * Attempts to register a new user.
     *
     * @param registerRequest The registration request information.
     * @param inAppVerification Optional inAppVerification code; if true, the user can verify using the PIN in the application they are registering with.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, the Email or SMS will contain a verification PIN.
     * @return The pending operation handle.
     */
    public static PMConnection register(final PMConsumerRegisterRequest registerRequest, final boolean inAppVerification, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // The boolean is concatenated as the literal "true" or "false".
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumer/register?inAppVerification="+inAppVerification, registerRequest.toJson(), ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert for login registration
                return null;
            }
        };
    }

    /**
     * Attempts to verify that the submitted username is valid and not already taken.
     *
     * @param username The candidate username.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain whether or not the username is valid.
     * @return The pending operation handle.
     */
    public static PMConnection validateUsername(final String username, PMConnectionListener<PMValidateUsernameResponse> listener) {
        return new PMConnection<PMValidateUsernameResponse>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // Uri.encode escapes the username so characters such as '/', '?' or spaces cannot
                // change the path.
                return iM3HttpClient.get(sServer.getApiUrl()+"/login/consumer/validateusername/"+ Uri.encode(username), ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected PMValidateUsernameResponse convertHttpResponse(iM3HttpResponse response) {
                return PMValidateUsernameResponse.fromJson(response.getBody());
            }
        };
    }

    /**
     * Attempts to resend the verification information to the specified user.
     * <p>
     * Note: This method is necessary in the event that the user loses their email and/or
     * SMS message from their registration attempt. This method will resend the verification
     * pin to the original contact address they used to register, or if after changing their
     * email or SMS contact information, they will issued a new pin at the updated location.
     * </p>
     *
     * @param username The username to resend the verification credentials to.
     * @param inAppVerification Optional inAppVerification code; if true, the user can verify using the PIN in the application they are registering with.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, the Email or SMS will contain a verification PIN.
     * @return The pending operation handle.
     */
    public static PMConnection resendVerification(final String username, final boolean inAppVerification, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // The username goes into the path, and the request is a POST with no body.
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumer/resendverification/"+ Uri.encode(username)+"?inAppVerification="+inAppVerification, null, ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert for login registration
                return null;
            }
        };
    }


    /**
     * Attempts to verify that the supplied username and verification PIN match and sets the corresponding user's password in one request.
     * This method must be called for all users that are newly registered via the register() method.
     *
     * @param username The username to verify.
     * @param setPasswordRequest The request containing the PIN, new password, and password confirmation.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection verify(final String username, final PMSetPasswordRequest setPasswordRequest, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumer/verify/"+ Uri.encode(username), setPasswordRequest.toJson(), ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert, this indicates user has been verified successfully
                return null;
            }
        };
    }

    /**
     * Attempts to forget a user's password.
     * This method will send a verification PIN to the user.
     *
     * @param username The username to verify.
     * @param inAppVerification If true, this indicates that the user can use the returned PIN to verify their account within the currently running application.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection forgotPassword(final String username, final boolean inAppVerification, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumer/forgotpassword/"+ Uri.encode(username)+"?inAppVerification="+inAppVerification, null, ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert, this indicates username as valid and a PIN was sent
                return null;
            }
        };
    }

    /**
     * Attempts to reset a user's Password.
     *
     * @param username The username to reset.
     * @param setPasswordRequest The request containing the PIN, new password, and password confirmation.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection resetPassword(final String username, final PMSetPasswordRequest setPasswordRequest, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.post(sServer.getApiUrl()+"/login/consumer/resetpassword/"+ Uri.encode(username), setPasswordRequest.toJson(), ContentType.JSON, getAuthHeaders(false));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert, this indicates user has been verified successfully
                return null;
            }
        };
    }

    /**
     * Downgrades the user's authorization.
     * <p>
     * Note: This does not do any of the following:
     * <ul>
     * <li>De-register the device that was paired to this user</li>
     * <li>Reset the device UUID</li>
     * <li>Reset the PassMarket server endpoint</li>
     * <li>Reset the API Key or Secret Key</li>
     * </ul>
     * If you want to sign in new user's to PassMarket,
     * you should call this method to allow them to authenticate.
     * </p>
     */
    public static void logOut() {
        // Putting a null string into SharedPreferences removes that key, and the expiration is
        // stored as 0, so after a restart the user stays logged out.
        setAuthorizationToken(null, null);
    }




    // ----------------------------------------
    // Getters and Setters

    /**
     * Returns the authorization token for the current user.
     * This token is returned during the login process.
     * Will be automatically assigned in HTTP headers for subsequent
     * user requests to the PassMarket API.
     *
     * @see #setAuthorizationToken(String, Date)
     * @return The authorization token object.
     */
    public static String getAuthorizationToken() {
        // Once expired, this returns null even though the field still holds the old token.
        return isAuthenticated() ? sAuthorizationToken : null;
    }

    /**
     * Returns the expiration date for the current user's authorization token or
     * null if user is not currently authenticated.
     *
     * @return The expiration date for the current user's authorization token.
     */
    public static Date getAuthorizationTokenExpiration() {
        return isAuthenticated() ? sAuthorizationTokenExpiration : null;
    }

    /**
     * Sets the authorization token.
     * WARNING:  It is discouraged to call this method because logging into
     * the PassMarket API will handle authorization automatically.
     *
     * @see #getAuthorizationToken()
     * @param authorizationToken The authorization token.
     * @param authorizationTokenExpiration The expiration date for the authorization token
     */
    public static void setAuthorizationToken(String authorizationToken, Date authorizationTokenExpiration) {
        // Store authorization
        sAuthorizationToken = authorizationToken;
        // Both values are written together. A null expiration is stored as 0, which reads back as
        // expired.
        sAuthorizationTokenExpiration = authorizationTokenExpiration;

        // Persist authorization to preferences for future use
        sSharedPreferences.edit()
                .putString(PREF_AUTHORIZATION_TOKEN, authorizationToken)
                .putLong(PREF_AUTHORIZATION_TOKEN_EXPIRATION, (authorizationTokenExpiration == null)? 0 : authorizationTokenExpiration.getTime())
                .commit();
    }

    /**
     * Gets the constant Device ID for this instance of the PassMarket API.
     * This device id is based on the IMEI number if available or Android ID if not.
     * If neither are available (such as on the simulator) then a random UUID will be generated.
     * Generated values are saved in SharedPreferences.
     * <p>
     * Note: A device ID is required for a number of PassMarket API endpoints.
     * </p>
     *
     * @return The device id for this instance of the API.
     */
    public static UUID getDeviceId() {
        return sDeviceUuid;
    }

    // ----------------------------------------
    // API Methods

    /**
     * Retrieves consumer passes
     * This consumer's passes can be filtered using the optional agencyId parameter.
     *
     * @param agencyId Optional agencyId.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain an array of consumer passes.
     * @return The pending operation handle.
     */
    public static PMConnection getPasses (final String agencyId, PMConnectionListener<PMConsumerPass[]> listener) {
        return new PMConnection<PMConsumerPass[]>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                String url = sServer.getApiUrl()+"/consumer/passes";
                if (!TextUtils.isEmpty(agencyId)) {
                    // This is the only query parameter, so it starts with '?'. The agency id is
                    // appended as given.
                    url += "?agencyId=" + agencyId;
                }
                return iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMConsumerPass[] convertHttpResponse(iM3HttpResponse response) {
                GetPassesResponse getPassesResponse =  GetPassesResponse.fromJson(response.getBody());
                return getPassesResponse.getPasses();
            }
        };
    }

    /**
     * Creates a new consumer pass from a pass template.
     *
     * @param passTemplateId The pass template id.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the consumer pass.
     * @return The pending operation handle.
     */
    public static PMConnection createPass(final String passTemplateId, PMConnectionListener<PMConsumerPass> listener) {
        return new PMConnection<PMConsumerPass>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.post(sServer.getApiUrl()+"/consumer/pass/" + passTemplateId, null, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMConsumerPass convertHttpResponse(iM3HttpResponse response) {
                CreatePassResponse createPassResponse =  CreatePassResponse.fromJson(response.getBody());
                return createPassResponse.getPass();
            }
        };
    }

    /**
     * Searches for pass templates in a specific location or with a specific keyword.
     * Only one of the following must be specified or this will result in Bad Request (400):
     * <ul>
     * <li>latitude & longitude</li>
     * <li>keyword</li>
     * <li>topLeftLatitude, topLeftLongitude, bottomRightLatitude, & bottomRightLongitude</li>
     * <li>accountId (only for retrieving a single account result)</li>
     * </ul>
     *
     * @param searchRequest The search request.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the pass template.
     * @return The pending operation handle.
     */
    public static PMConnection searchForPassTemplates(final PMSearchRequest searchRequest, PMConnectionListener<PMSearchPassTemplateResponse> listener) {
        return new PMConnection<PMSearchPassTemplateResponse>(listener) {
            // The path is built once, when the connection is created, so later changes to
            // searchRequest are not seen by this connection.
            private final String mPath  = buildSearchPath(searchRequest);

            @Override
            protected PMSearchPassTemplateResponse preWebCall() {
                PMSearchPassTemplateResponse searchPassTemplateResponse = null;
                // A null path means no search form matched. A response marked BAD_REQUEST is built
                // locally for that case, and null is returned otherwise.
                if (mPath == null) {
                    searchPassTemplateResponse = new PMSearchPassTemplateResponse();
                    searchPassTemplateResponse.setHttpStatusCode(iM3HttpResponse.iM3HttpStatus.BAD_REQUEST);
                }
                return searchPassTemplateResponse;
            }

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/search/t" + mPath, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMSearchPassTemplateResponse convertHttpResponse(iM3HttpResponse response) {
                PMSearchPassTemplateResponse searchPassTemplateResponse = PMSearchPassTemplateResponse.fromJson(response.getBody());
                // The HTTP status is copied onto the result so the listener sees it in the same
                // form as the local BAD_REQUEST case.
                searchPassTemplateResponse.setHttpStatusCode(response.getStatusCode());
                return searchPassTemplateResponse;
            }
        };
    }

    /**
     * Searches for accounts in a specific location or with a specific keyword.
     * Only one of the following must be specified or this will result in Bad Request (400):
     * <ul>
     * <li>latitude & longitude</li>
     * <li>keyword</li>
     * <li>topLeftLatitude, topLeftLongitude, bottomRightLatitude, & bottomRightLongitude</li>
     * <li>accountId (only for retrieving a single account result)</li>
     * </ul>
     *
     * @param searchRequest The search request.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the pass template.
     * @return The pending operation handle.
     */
    public static PMConnection searchForAccounts(final PMSearchRequest searchRequest, PMConnectionListener<PMSearchAccountResponse> listener) {
        return new PMConnection<PMSearchAccountResponse>(listener) {
            private final String mPath  = buildSearchPath(searchRequest);

            @Override
            protected PMSearchAccountResponse preWebCall() {
                PMSearchAccountResponse searchAccountResponse = null;
                if (mPath == null) {
                    searchAccountResponse = new PMSearchAccountResponse();
                    searchAccountResponse.setHttpStatusCode(iM3HttpResponse.iM3HttpStatus.BAD_REQUEST);
                }
                return searchAccountResponse;
            }

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/search/a" + mPath, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMSearchAccountResponse convertHttpResponse(iM3HttpResponse response) {
                PMSearchAccountResponse searchAccountResponse;
                // The account form of the search returns a single account object rather than a
                // list, so it is parsed differently and wrapped.
                if (TextUtils.isEmpty(searchRequest.getAccountId())) {
                    // Multiple Result Response
                    searchAccountResponse = PMSearchAccountResponse.fromJson(response.getBody());
                } else {
                    // Single Result Response
                    PMAccount account = PMAccount.fromJson(response.getBody());
                    if (account != null) {
                        // If the account cannot be parsed, an empty response is returned, and it
                        // still carries the HTTP status.
                        searchAccountResponse = new PMSearchAccountResponse(account);
                    } else {
                        searchAccountResponse = new PMSearchAccountResponse();
                    }
                }
                searchAccountResponse.setHttpStatusCode(response.getStatusCode());
                return searchAccountResponse;
            }
        };
    }

    /**
     * Constructs a URL to facilitate searching
     *
     * @param searchRequest The search reqeust
     * @return The formatted URL portion, or null if the request matches no search form
     */
    /*package*/ static String buildSearchPath(final PMSearchRequest searchRequest) {
        // The search forms are checked in a fixed precedence: keyword plus point, point, keyword
        // plus rectangle, rectangle, keyword, account. The first match wins and the rest of the
        // fields are ignored. Null is returned when nothing matches, and both search callers turn
        // that into a local BAD_REQUEST response.
        String path = null;
        String encodedKeyword = null;

        // URL Encoding and Abstraction Characters
        if (searchRequest.getKeyword() != null) {
            try {
                // Trims the keyword and then strips everything except ASCII letters, digits,
                // hyphens and whitespace. URLEncoder encodes spaces as '+', which is form
                // encoding, so each '+' is replaced with %20 because the keyword goes into a path
                // segment. Only spaces can produce '+' here, since a literal '+' has already been
                // stripped. For example, "  Joe's Cafe! " becomes "Joes Cafe" and then
                // "Joes%20Cafe". A keyword made only of stripped characters comes out empty and is
                // then treated as no keyword.
                encodedKeyword = URLEncoder.encode(searchRequest.getKeyword().trim().replaceAll("[^a-zA-Z0-9\\-\\s]", ""), "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this fallback, which
                // uses the raw unencoded keyword, is not expected to run.
                encodedKeyword = searchRequest.getKeyword();
            }
        }

        // Determine the uri required
        if (!TextUtils.isEmpty(encodedKeyword) && searchRequest.getLatitude() != null && searchRequest.getLongitude() != null) {
            // Locale.US keeps '.' as the decimal separator whatever the device locale, and %f
            // always prints six decimals. For example, keyword "Joes%20Cafe" at latitude 37.5 and
            // longitude -122.25 gives "/pc/Joes%20Cafe/37.500000/-122.250000".
            path = String.format(Locale.US, "/pc/%s/%f/%f", encodedKeyword, searchRequest.getLatitude(), searchRequest.getLongitude());
        } else if (searchRequest.getLatitude() != null && searchRequest.getLongitude() != null) {
            path = String.format(Locale.US, "/c/%f/%f", searchRequest.getLatitude(), searchRequest.getLongitude());
        } else if (!TextUtils.isEmpty(encodedKeyword) && searchRequest.getTopLeftLatitude() != null && searchRequest.getTopLeftLongitude() != null && searchRequest.getBottomRightLatitude() != null && searchRequest.getBottomRightLongitude() != null) {
            path = String.format(Locale.US, "/pr/%s/%f/%f/%f/%f", encodedKeyword, searchRequest.getTopLeftLatitude(), searchRequest.getTopLeftLongitude(), searchRequest.getBottomRightLatitude(), searchRequest.getBottomRightLongitude());
        } else if (searchRequest.getTopLeftLatitude() != null && searchRequest.getTopLeftLongitude() != null && searchRequest.getBottomRightLatitude() != null && searchRequest.getBottomRightLongitude() != null) {
            path = String.format(Locale.US, "/r/%f/%f/%f/%f", searchRequest.getTopLeftLatitude(), searchRequest.getTopLeftLongitude(), searchRequest.getBottomRightLatitude(), searchRequest.getBottomRightLongitude());
        } else if (!TextUtils.isEmpty(encodedKeyword)) {
            path = String.format(Locale.US, "/p/%s", encodedKeyword);
        } else if (!TextUtils.isEmpty(searchRequest.getAccountId())) {
            // The account id is inserted as given, without encoding.
            path = String.format(Locale.US, "/account/%s", searchRequest.getAccountId());
        }

        // Optional Parameters
        if (path != null) {
            // Optional parameters are joined with '&', and each one is added only if set. Boolean
            // filters are sent as "=1", and false filters are omitted. For example, agencyId 7
            // with ordering enabled and page 2 gives "?agencyId=7&orderingEnabled=1&page=2".
            StringBuilder queryString = new StringBuilder();
            if (searchRequest.getAgencyId() != null) {
                queryString.append("agencyId="+searchRequest.getAgencyId());
            }
            if (searchRequest.isOrderingEnabled()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append("orderingEnabled=1");
            }
            if (searchRequest.hasLoyaltyTemplate()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append("hasLoyaltyTemplate=1");
            }
            if (searchRequest.hasCouponTemplate()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append("hasCouponTemplate=1");
            }
            if (searchRequest.hasGiftTemplate()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append("hasGiftTemplate=1");
            }
            // Page and page size are added whenever they are non-null, so a value of 0 is still
            // sent.
            if (searchRequest.getPage() != null) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append("page=" + searchRequest.getPage());
            }
            if (searchRequest.getPageSize() != null) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append("pageSize=" + searchRequest.getPageSize());
            }
            // The '?' is added only if at least one parameter was appended, so a bare path stays
            // free of a trailing '?'.
            if(queryString.length()>0) {
                path = path+"?"+queryString;
            }
        }
        return path;
    }

    /**
     * Retrieves the PassTemplates belonging to an account.
     *
     * @param accountId The account ID.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain an array of pass template search results.
     * @return The pending operation handle.
     */
    public static PMConnection searchForPassTemplates(final String accountId, PMConnectionListener<PMSearchPassTemplate[]> listener) {
        return new PMConnection<PMSearchPassTemplate[]>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // This is the same path as the account search form, but with no optional
                // parameters, and the body is parsed as a bare result array.
                return iM3HttpClient.get(sServer.getApiUrl()+"/search/t/account/"+accountId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMSearchPassTemplate[] convertHttpResponse(iM3HttpResponse response) {
                PMSearchPassTemplateResponse templatesResponse = PMSearchPassTemplateResponse.fromResultArrayJson(response.getBody());
                return templatesResponse.getResults();
            }
        };
    }

    /**
     * Retrieves the detailed information for a specific pass template.
     *
     * @param passTemplateId The pass template id.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain detailed information for this pass template.
     * @return The pending operation handle.
     */
    public static PMConnection getPassTemplateDetails (final String passTemplateId, PMConnectionListener<PMSearchPassTemplate> listener) {
        return new PMConnection<PMSearchPassTemplate>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/search/t/template/"+passTemplateId+"/details", ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMSearchPassTemplate convertHttpResponse(iM3HttpResponse response) {
                GetPassTemplateDetailsResponse getPassTemplateDetailsResponse =  GetPassTemplateDetailsResponse.fromJson(response.getBody());
                return getPassTemplateDetailsResponse.getPassTemplate();
            }
        };
    }

    /**
     * Retrieves the details for sending a pass gift.
     *
     * @param accountId The account id.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain detailed information about sending gift passes for this account.
     * @return The pending operation handle.
     */
    public static PMConnection getGiftPassTemplate(final String accountId, PMConnectionListener<PMGiftPassTemplateResponse> listener) {
        return new PMConnection<PMGiftPassTemplateResponse>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/consumer/gift/"+accountId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMGiftPassTemplateResponse convertHttpResponse(iM3HttpResponse response) {
                return PMGiftPassTemplateResponse.fromJson(response.getBody());
            }
        };
    }

    /**
     * Creates a gift pass and attempts to send the gift message
     * to the target's mobile # or email via a registration request (if not already registered).
     *
     * @param passTemplateId The pass template id.
     * @param createGiftRequest The gift request information.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the consumer pass.
     * @return The pending operation handle.
     */
    public static PMConnection createGiftCard(final String passTemplateId, final PMCreateGiftRequest createGiftRequest, PMConnectionListener<PMConsumerPass> listener) {
        return new PMConnection<PMConsumerPass>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.post(sServer.getApiUrl()+"/consumer/gift/"+passTemplateId, createGiftRequest.toJson(), ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMConsumerPass convertHttpResponse(iM3HttpResponse response) {
                CreateGiftResponse createGiftResponse =  CreateGiftResponse.fromJson(response.getBody());
                return createGiftResponse.getPass();
            }
        };
    }

    /**
     * Retrieves the referral terms and text.
     *
     * @param passId The pass id for which the referral applies.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the referral information for this pass template.
     * @return The pending operation handle.
     */
    public static PMConnection getReferralInfo(final String passId, PMConnectionListener<PMReferralInfo> listener) {
        return new PMConnection<PMReferralInfo>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/consumer/referralinfo/"+passId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMReferralInfo convertHttpResponse(iM3HttpResponse response) {
                GetReferralInfoResponse getReferralInfoResponse =  GetReferralInfoResponse.fromJson(response.getBody());
                return getReferralInfoResponse.getReferralInfo();
            }
        };
    }

    /**
     * Retrieves the referral URL to be shared with other users.
     *
     * @param passId The pass id for which the referral applies.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the referral URL string.
     * @return The pending operation handle.
     */
    public static PMConnection getReferralLink(final String passId, PMConnectionListener<String> listener) {
        return new PMConnection<String> (listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/consumer/referrallink/"+passId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected String convertHttpResponse(iM3HttpResponse response) {
                GetReferralLinkResponse getReferralLinkResponse =  GetReferralLinkResponse.fromJson(response.getBody());
                return getReferralLinkResponse.getUrl();
            }
        };
    }

    /**
     * Retrieves all top account category names and numbers.
     *
     * @param agencyId Optional Agency ID.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the top level account category listing.
     * @return The pending operation handle.
     */
    public static PMConnection getAccountCategories(final String agencyId, PMConnectionListener<PMAccountCategory[]> listener) {
        return new PMConnection<PMAccountCategory[]>(listener) {
            // One timestamp is taken when the connection is created. It is used both to check the
            // cached entry's age and as the stored time of a fresh fetch.
            final long mTimestamp = new Date().getTime();

            @Override
            protected PMAccountCategory[] preWebCall() {
                // The cache is keyed by agencyId. A null or empty agencyId is its own key,
                // separate from every real agency.
                GetAccountCategoriesResponse response = sGetAccountCategoryResponseCache.get(agencyId);
                // A cached list with zero categories is never served, so an empty result is always
                // fetched again.
                if (response != null && response.getAccountCategories().length > 0) {
                    Long timestamp = sGetAccountCategoryResponseCacheTimestamps.get(agencyId);
                    // 60 * 60 * 1000 = 3,600,000 ms, which is one hour. An entry stored at time T
                    // is served while T + 3,600,000 is greater than the current time, and after
                    // that it is refetched.
                    if (timestamp + 60 * 60 * 1000 > mTimestamp) {
                        return response.getAccountCategories();
                    }
                }
                return null;
            }

            @Override
            protected iM3HttpResponse doWebCall() {
                String url = sServer.getApiUrl()+"/search/categories";
                if (!TextUtils.isEmpty(agencyId)) {
                    url += "/" + agencyId;
                }
                return iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMAccountCategory[] convertHttpResponse(iM3HttpResponse response) {
                GetAccountCategoriesResponse fetchedResponse =  GetAccountCategoriesResponse.fromResultArrayJson(response.getBody());
                // The response and its timestamp are always stored together, so a cached response
                // here always has a timestamp.
                sGetAccountCategoryResponseCache.put(agencyId, fetchedResponse);
                sGetAccountCategoryResponseCacheTimestamps.put(agencyId, mTimestamp);
                return fetchedResponse.getAccountCategories();
            }
        };
    }

    /**
     * Retrieves the menu of a given account.
     *
     * @param accountId The account id.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the menu of this account.
     * @return The pending operation handle.
     */
    public static PMConnection getMenu(final String accountId, PMConnectionListener<GetMenuResponse> listener) {
        return new PMConnection<GetMenuResponse>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/menu/"+accountId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected GetMenuResponse convertHttpResponse(iM3HttpResponse response) {
                return GetMenuResponse.fromJson(response.getBody());
            }
        };
    }

    /**
     * Retrieves the hours of operation for an account.
     *
     * @param accountId The account id.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain hours of operation for this account.
     * @return The pending operation handle.
     */
    public static PMConnection getHours(final String accountId, PMConnectionListener<PMHoursOfOperation> listener) {
        return new PMConnection<PMHoursOfOperation>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/menu/"+accountId+"/hours", ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMHoursOfOperation convertHttpResponse(iM3HttpResponse response) {
                return PMHoursOfOperation.fromJson(response.getBody());
            }
        };
    }

    /**
     * Retrieves all consumer messages issued by the merchant and belonging to the agency.
     * An optional filter may be used on the messages to fetch by the agency id
     * of the merchant's agreement with PassMarket if applicable.
     *
     * @param agencyId Optional Agency ID.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain a list of the merchant messages.
     * @return The pending operation handle.
     */
    public static PMConnection getMessages(final String agencyId, PMConnectionListener<PMConsumerMessage[]> listener) {
        return new PMConnection<PMConsumerMessage[]>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                String url = sServer.getApiUrl()+"/consumer/messages";
                if (!TextUtils.isEmpty(agencyId)) {
                    url += "?agencyId=" + agencyId;
                }
                return iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMConsumerMessage[] convertHttpResponse(iM3HttpResponse response) {
                GetMessagesResponse getMessagesResponse =  GetMessagesResponse.fromJson(response.getBody());
                return getMessagesResponse.getMessages();
            }
        };
    }

    /**
     * Sets a read flag on the user's message indicating that this particular message has been opened by the consumer.
     * This should be called each time a message is opened on the device. (Only the first request has any effect,
     * after that, calling repeatedly has no effect.)
     *
     * @param messageId The message id.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection readMessage(final int messageId, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // PUT with an empty body. Only the path says which message is marked read.
                return iM3HttpClient.put(sServer.getApiUrl()+"/consumer/messages/"+messageId+"/read", "", ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Deletes a user's message.
     * This call should be boud to the Delete function on the device (not an Archive).
     *
     * @param messageId The message id.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection deleteMessage(final int messageId, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.delete(sServer.getApiUrl()+"/consumer/messages/"+messageId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Retrieves a list of favorite account ids.
     * This account list can be filtered using the optional agencyId parameter.
     *
     * @param agencyId Optional Agency ID.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain a list of account ids.
     * @return The pending operation handle.
     */
    public static PMConnection getFavoriteAccountIds(final String agencyId, PMConnectionListener<String[]> listener) {
        return new PMConnection<String[]>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                String url = sServer.getApiUrl()+"/consumer/accounts";
                if (!TextUtils.isEmpty(agencyId)) {
                    url += "?agencyId=" + agencyId;
                }
                return iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected String[] convertHttpResponse(iM3HttpResponse response) {
                GetFavoriteAccountIdsResponse getFavoriteAccountIdsResponse = GetFavoriteAccountIdsResponse.fromJson(response.getBody());
                return getFavoriteAccountIdsResponse.getAccountIds();
            }
        };
    }

    /**
     * Retrieves a list of favorite accounts.
     * This account list can be filtered using the optional agencyId parameter.
     *
     * @param agencyId Optional Agency ID.
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain a list of accounts.
     * @return The pending operation handle.
     */
    public static PMConnection getFavoriteAccounts(final String agencyId, PMConnectionListener<PMAccount[]> listener) {
        return new PMConnection<PMAccount[]>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                String url = sServer.getApiUrl()+"/consumer/accounts/details";
                if (!TextUtils.isEmpty(agencyId)) {
                    url += "?agencyId=" + agencyId;
                }
                return iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMAccount[] convertHttpResponse(iM3HttpResponse response) {
                GetFavoriteAccountsResponse getFavoriteAccountsResponse = GetFavoriteAccountsResponse.fromJson(response.getBody());
                return getFavoriteAccountsResponse.getAccounts();
            }
        };
    }

    /**
     * Marks an account as favorite on behalf of the consumer.
     *
     * @param accountId The account id.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection favoriteAccount(final String accountId, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // The body is the account id wrapped in double quotes, a JSON string literal. For
                // example, id 42 is sent as "42" including the quotes.
                return iM3HttpClient.post(sServer.getApiUrl()+"/consumer/accounts", "\""+accountId+"\"", ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Removes an account as favorite on behalf of the consumer.
     *
     * @param accountId The account id.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection unfavoriteAccount(final String accountId, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.delete(sServer.getApiUrl()+"/consumer/accounts/"+accountId, ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Fetches the details of the consumer.
     *
     * @param listener The handler that will be invoked once the operation completes.  Upon success, this will contain the consumer details.
     * @return The pending operation handle.
     */
    public static PMConnection getConsumer(PMConnectionListener<PMConsumer> listener) {
        return new PMConnection<PMConsumer>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.get(sServer.getApiUrl()+"/consumer/profile", ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected PMConsumer convertHttpResponse(iM3HttpResponse response) {
                GetConsumerResponse getConsumerResponse = GetConsumerResponse.fromJson(response.getBody());
                return getConsumerResponse.getConsumer();
            }
        };
    }

    /**
     * Updates the consumer details.
     *
     * @param consumer The logged in consumer object with updated fields.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection updateConsumer(final PMConsumer consumer, final PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                return iM3HttpClient.put(sServer.getApiUrl()+"/consumer/profile", consumer.toJson(), ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Checks a consumer in to an account on the business level.
     *
     * @param accountId The account id.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection checkIn(final String accountId, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // POST with an empty body. The account is identified only by the path.
                return iM3HttpClient.post(sServer.getApiUrl()+"/consumer/checkin/"+accountId, "", ContentType.JSON, getAuthHeaders(true));
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Sets the Net Promoter Score for the consumer for the given transaction id.
     *
     * @param transactionId The transaction id.
     * @param score The score to set.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection performNps(final int transactionId, final int score, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                String url = sServer.getApiUrl()+"/consumer/nps/"+transactionId;
                HashMap<String, String> headers = getAuthHeaders(true);
                // Sets Content-Type and Accept explicitly, in addition to the JSON content type
                // passed to put.
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The score is sent as a bare JSON number. For example, a score of 9 gives the
                // body "9".
                return iM3HttpClient.put(url, String.valueOf(score), ContentType.JSON, headers);
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }

    /**
     * Redeems a pass coupon based on its reference id.
     *
     * @param referenceId The pass reference id.
     * @param listener The handler that will be invoked once the operation completes.
     * @return The pending operation handle.
     */
    public static PMConnection redeemPass(final String referenceId, PMConnectionListener<Void> listener) {
        return new PMConnection<Void>(listener) {

            @Override
            protected iM3HttpResponse doWebCall() {
                // This uses the site URL, not the API URL, and sends no API key, signature or user
                // token.
                String url = getServer().getSiteUrl()+"/pass/redeem/"+referenceId;
                HashMap<String, String> headers = new HashMap<>();
                // A fresh process id is generated for each request, the same way getAuthHeaders
                // does.
                headers.put("X-Pass-ProcessId", UUID.randomUUID().toString());
                return iM3HttpClient.get(url, headers);
            }

            @Override
            protected Void convertHttpResponse(iM3HttpResponse response) {
                // No response to convert
                return null;
            }
        };
    }


    // ----------------------------------------
    // Helper Methods

    /**
     * Constructs the HTTP request headers to include PassMarket API key information.
     *
     * @param userAuthorize Indicates if user authorization should be included.
     * @return A HashMap of the HTTP headers required for connecting to the PassMarket REST API endpint.
     */
    /*package*/ static HashMap<String, String> getAuthHeaders(boolean userAuthorize) {
        // A single millisecond timestamp feeds both the signed payload and the X-Pass-Timestamp
        // header. If the two came from separate System.currentTimeMillis() calls they could differ
        // and the signature would no longer match the header.
        final String timestamp = Long.toString(System.currentTimeMillis());
        final String hash = getPayloadHash(timestamp);

        HashMap<String, String> headers = new HashMap<String, String>();
        // Builds the header "Pass <apiKey>:<hex HMAC>". If hashing failed, hash is null and the
        // literal text "null" ends up after the colon.
        headers.put("Authorization", "Pass " + sApiKey + ":" + hash);
        // This must be the same sDeviceUuid that went into the signed payload. init has to run
        // first, otherwise this line throws on a null UUID.
        headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
        headers.put("X-Pass-Timestamp", timestamp);
        headers.put("X-Pass-ProcessId", UUID.randomUUID().toString());
        if (userAuthorize) {
            // The user token is sent only when the caller asks for it and the stored token has not
            // expired. Otherwise the header is left out entirely rather than sent empty.
            if (isAuthenticated()) {
                headers.put("X-Pass-UserAuthorizationToken", sAuthorizationToken);
            }
        }

        // Every other header is written to the log on each request.
        for (String key : headers.keySet()) {
            // Credentials are kept out of the log
            if (!"Authorization".equals(key) && !"X-Pass-UserAuthorizationToken".equals(key)) {
                iM3Logger.verbose(key+" = "+headers.get(key));
            }
        }
        return headers;
    }

    /**
     * Hashes the timestamp using the device id and api secret key
     *
     * @param timestamp The timestamp of the request.
     * @return The hashed string.
     */
    private static String getPayloadHash(String timestamp) {
        // Builds the string that gets signed, "deviceIdentifier=<uuid>&timestamp=<ms>".
        // UUID.toString gives the lowercase hyphenated form. For example, a device UUID of
        // 123e4567-e89b-12d3-a456-426614174000 and a timestamp of 1500000000000 give
        // "deviceIdentifier=123e4567-e89b-12d3-a456-426614174000&timestamp=1500000000000". The
        // receiving side can only verify the hash if it builds the same string, so the field
        // names, their order and the separators are part of the protocol.
        String payload = "deviceIdentifier="+sDeviceUuid+"&timestamp="+timestamp;
        iM3Logger.verbose(payload);

        String hash;
        try {
            // Signs the payload with the API secret key, so the key and secret from init must
            // match the selected server.
            hash = PassMarketConsumerAPI.getSha256Hash(sApiSecretKey, payload);
        } catch (SignatureException e) {
            iM3Logger.verbose(e);
            // On failure the hash becomes null and the request is still built, with "null" in the
            // Authorization header.
            hash = null;
        }
        return hash;
    }

    /**
     * Hashes the key using the algorithm specified for this class.
     *
     * @param key The key to hash, typically the api secret key.
     * @param message The message to hash, typically the timestamp denoted in methodcall parameters.
     * @return The hashed string.
     * @throws SignatureException If creating a hashed value for this appears to be invalid for this device.
     */
    private static String getSha256Hash(String key, String message) throws SignatureException {
        try {
            // String.getBytes() with no argument uses the platform default charset, which is UTF-8
            // on Android. The key bytes and the message bytes are encoded the same way.
            Key signingKey = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            // HmacSHA256 produces 32 bytes, which are rendered as hex.
            return toHexString(mac.doFinal(message.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            iM3Logger.verbose(e);
            throw new SignatureException("Error building signature, no " + HASH_ALGORITHM + " algorithm in device");
        } catch (InvalidKeyException e) {
            iM3Logger.verbose(e);
            throw new SignatureException("Error building signature, invalid key: " + HASH_ALGORITHM);
        }
    }

    /**
     * Encodes an array of bytes to a hexadecimal string.
     *
     * @param bytes The array of bytes to encode.
     * @return The hex-encoded string.
     */
    private static String toHexString(byte[] bytes) {
        // The capacity assumes two hex characters per byte.
        Formatter formatter = new Formatter(new StringBuilder(bytes.length * 2));
        for (byte b : bytes) {
            // %02x on a byte formats it as unsigned and zero-padded. For example, (byte) 0xAB,
            // which is -85, becomes "ab", and 5 becomes "05".
            formatter.format("%02x", b);
        }
        String hex = formatter.out().toString();
        formatter.close();

        return hex;
    }
}

/*
 * Exercises PassMarketConsumerAPI against the server that ServerTest starts. It covers sign-in,
 * parcelling of referral info, account and pass-template searches, pass creation, token expiry,
 * search path building and the category cache. Each call goes through ServerTest.call, which
 * starts the connection and pumps the main looper until the listener reports an outcome. A call
 * therefore hands back either its value or a PMError. The plain Application named in @Config makes
 * Robolectric run these tests under the framework's own Application class rather than the one in
 * the manifest.
 */
package com.selbetia.passconnect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.provider.Settings;

import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The API calls against the replacement server. */
@Config(application = Application.class)
public class PassMarketConsumerAPITest extends ServerTest {

    /**
     * Runs before each test so that every test starts from an initialised, signed-out API with an
     * empty category cache. Without logOut, a sign-in from an earlier test would leave
     * isAuthenticated true. Without the clear, a tree cached by an earlier test would answer
     * instead of the server.
     */
    @Before
    public void setUp() {
        // Robolectric's device has neither IMEI nor ANDROID_ID; a device has the latter
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PassMarketConsumerAPI.init(RuntimeEnvironment.getApplication(), PassMarketConsumerAPI.Server.STAGE, "pc-app-key", "pc-app-secret");
        PassMarketConsumerAPI.logOut();
        // The cache is a static map, so it outlives a single test in the same class loader;
        // clearing it here keeps category tests independent of their order.
        PassMarketConsumerAPI.sGetAccountCategoryResponseCache.clear();
    }

    /**
     * Builds the request by hand instead of using ServerTest.signIn so the password can vary. It
     * returns whatever call returns: a PMConsumer on success, or the PMError on failure.
     */
    private static Object logIn(String password) throws InterruptedException {
        PMConsumerLoginRequest request = new PMConsumerLoginRequest();
        request.setPrimaryPhone("5551234567");
        request.setPassword(password);
        return call(l -> PassMarketConsumerAPI.logIn(request, l));
    }

    /**
     * Reads the status code from the failed call's HTTP response and maps it to HttpStatusCode. If
     * the call succeeded instead, the cast to PMError throws ClassCastException and the test
     * fails.
     */
    private static HttpStatusCode status(Object error) {
        return HttpStatusCode.getByStatusCode(((PMError) error).getHttpResponse().getStatusCode());
    }

    @Test
    public void signInChecksThePassword() throws Exception {
        // A wrong password must come back as 401 and must leave the API signed out, so the second,
        // correct sign-in starts from the unauthenticated state.
        assertEquals(HttpStatusCode.UNAUTHORIZED, status(logIn("wrong1")));
        assertFalse(PassMarketConsumerAPI.isAuthenticated());

        PMConsumer consumer = (PMConsumer) logIn("secret1");
        assertEquals("5551234567", consumer.getPrimaryPhone());
        assertEquals("Dana", consumer.getFirstName());
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void referralInfoWithoutCountsParcels() {
        // Writes a PMReferralInfo on which nothing was set, then reads it back. The assert checks
        // that a join count never set comes back as null rather than as a number such as 0.
        Parcel parcel = Parcel.obtain();
        new PMReferralInfo().writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data; rewinding to 0 is what lets
        // createFromParcel read the fields just written.
        parcel.setDataPosition(0);
        assertNull(PMReferralInfo.CREATOR.createFromParcel(parcel).getReferralJoinCount());
    }

    @Test
    public void searchesByKeywordAndByCentre() throws Exception {
        PMSearchRequest byKeyword = new PMSearchRequest().setKeyword("coffee").setAgencyId("agency-1");
        // The keyword search is narrowed to agency-1, and exactly one account must match it.
        PMAccount[] accounts = ((PMSearchAccountResponse) call(l -> PassMarketConsumerAPI.searchForAccounts(byKeyword, l))).getResults();
        assertEquals(1, accounts.length);
        assertEquals("Bean There Coffee", accounts[0].getAccountName());

        // Near downtown San Francisco: the two city merchants' coupons, nearest first; not Sacramento's
        PMSearchRequest byCentre = new PMSearchRequest().setLatitude(37.79).setLongitude(-122.40).setHasCouponTemplate(true);
        // The ids are compared as an ordered list, so the server's nearest-first ordering is part
        // of what is checked. The total count must also agree with the two results returned.
        PMSearchPassTemplateResponse templates = (PMSearchPassTemplateResponse) call(l -> PassMarketConsumerAPI.searchForPassTemplates(byCentre, l));
        List<String> ids = new ArrayList<>();
        for (PMSearchPassTemplate template : templates.getResults()) {
            ids.add(template.getPassTemplateId());
        }
        assertEquals(List.of("tpl-coupon-1", "tpl-coupon-2"), ids);
        assertEquals(2, templates.getTotalResultCount());
    }

    @Test
    public void createdPassIsAmongThePasses() throws Exception {
        logIn("secret1");
        // createPass relies on the sign-in above. The pass it returns must then be found among the
        // agency-1 passes, matched by pass id.
        PMConsumerPass created = (PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-coupon-3", l));
        assertEquals("Green Leaf Books", created.getAccountName());

        PMConsumerPass[] passes = (PMConsumerPass[]) call(l -> PassMarketConsumerAPI.getPasses("agency-1", l));
        boolean found = false;
        for (PMConsumerPass pass : passes) {
            // The |= keeps found true once any pass has matched, so the loop needs no break.
            found |= pass.getPassId().equals(created.getPassId());
        }
        assertTrue(found);
    }

    @Test
    public void expiredTokenIsUnauthorized() throws Exception {
        logIn("secret1");
        // expireTokens invalidates the token from the sign-in while the API still holds it, so the
        // next authenticated call is refused with 401.
        server.expireTokens();
        assertEquals(HttpStatusCode.UNAUTHORIZED, status(call(l -> PassMarketConsumerAPI.getPasses(null, l))));
    }

    @Test
    public void buildSearchPathTakesTheFirstFormThatFits() {
        // The keyword is trimmed and loses its punctuation, "  Joe's Cafe! " becoming Joes Cafe
        // with its space encoded as %20. Coordinates are printed with six decimals. With both a
        // keyword and a point set, the /pc form is chosen and the account id set here does not
        // appear.
        assertEquals("/pc/Joes%20Cafe/37.500000/-122.250000",
                PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setKeyword("  Joe's Cafe! ").setLatitude(37.5).setLongitude(-122.25).setAccountId("a")));
        // A keyword of only punctuation reduces to nothing, so the point-only /c form is chosen
        // instead of /pc.
        assertEquals("/c/37.500000/-122.250000",
                PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setKeyword("!!").setLatitude(37.5).setLongitude(-122.25)));
        PMSearchRequest region = new PMSearchRequest().setTopLeftLatitude(38).setTopLeftLongitude(-123).setBottomRightLatitude(37).setBottomRightLongitude(-122);
        // The four region corners give the /r form; once the keyword is added to the same request,
        // the /pr form is chosen instead.
        assertEquals("/r/38.000000/-123.000000/37.000000/-122.000000", PassMarketConsumerAPI.buildSearchPath(region));
        assertEquals("/pr/pizza/38.000000/-123.000000/37.000000/-122.000000", PassMarketConsumerAPI.buildSearchPath(region.setKeyword("pizza")));
        // With only a keyword, the /p form carries the other filters as a query string. Flags are
        // written as 1 and numbers as they are, so a pageSize of 0 is still included.
        assertEquals("/p/pizza?agencyId=agency-1&orderingEnabled=1&hasGiftTemplate=1&page=2&pageSize=0",
                PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setKeyword("pizza").setAgencyId("agency-1")
                        .setOrderingEnabled(true).setHasGiftTemplate(true).setPage(2).setPageSize(0)));
        // An account id alone gives /account/ followed by the id, with its template flags as query
        // parameters.
        assertEquals("/account/acct-1?hasLoyaltyTemplate=1&hasCouponTemplate=1",
                PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setAccountId("acct-1").setHasLoyaltyTemplate(true).setHasCouponTemplate(true)));
        // A latitude without a longitude fits none of the forms, so the method returns null rather
        // than a partial path.
        assertNull(PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setLatitude(37.5).setAgencyId("agency-1")));
    }

    @Test
    public void categoriesAreATreeCachedForAnHour() throws Exception {
        // The tree must come back in order: Food & Drink, then Shopping. Food & Drink holds Coffee
        // and Pizza, and Coffee holds Espresso Bars, which makes three levels.
        PMAccountCategory[] top = (PMAccountCategory[]) call(l -> PassMarketConsumerAPI.getAccountCategories("agency-1", l));
        assertEquals("Food & Drink", top[0].getName());
        assertEquals("Shopping", top[1].getName());
        assertEquals(2, top.length);
        PMAccountCategory coffee = top[0].getSubcategories()[0];
        assertEquals("Coffee", coffee.getName());
        assertEquals("Pizza", top[0].getSubcategories()[1].getName());
        assertEquals("Espresso Bars", coffee.getSubcategories()[0].getName());

        // Within the hour the cache answers, even with the server gone
        System.setProperty("passconnect.server", "http://127.0.0.1:1");
        // The finally block restores the origin even if an assert fails, so later tests in this
        // class still reach the one shared server.
        try {
            assertEquals(2, ((PMAccountCategory[]) call(l -> PassMarketConsumerAPI.getAccountCategories("agency-1", l))).length);
            // Backdating the stored timestamp by 60 * 60 * 1000 + 1 = 3,600,001 ms makes the entry
            // one millisecond older than an hour. The API then goes to the unreachable port and
            // reports CONNECTION_ERROR, which pins the cache lifetime at exactly one hour.
            PassMarketConsumerAPI.sGetAccountCategoryResponseCacheTimestamps.put("agency-1", System.currentTimeMillis() - 60 * 60 * 1000 - 1);
            assertEquals(HttpStatusCode.CONNECTION_ERROR, status(call(l -> PassMarketConsumerAPI.getAccountCategories("agency-1", l))));
        } finally {
            System.setProperty("passconnect.server", server.getOrigin());
        }
    }
}

/*
 * Exercises the account manager against the test server: authentication, profile refresh and
 * metadata updates, link codes, linking the device and third-party providers, web and Huawei
 * login, persistence across a restart, and token renewal. Each asynchronous call reports to a
 * Heard listener, and the test blocks on its first result, so every test reads top to bottom. link
 * routes a provider keyword to the matching AccountManager method. otherAccountByLinkCode builds
 * the two-account state several tests share, and server request counters then show which calls
 * reached the server.
 */
package net.belnetec.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.accounts.GetLinkCodeTaskResult;
import net.belnetec.androidsdk.accounts.LinkAccountTaskResult;
import net.belnetec.androidsdk.accounts.Provider;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.inapp.InAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AccountManagerTest extends AccountsTestBase {

    /**
     * Keeps the account's provider order, so the list comparisons below check order as well as
     * membership.
     */
    private static List<String> providers(Account account) {
        List<String> names = new ArrayList<>();
        for (Provider provider : account.getProviders())
            names.add(provider.getName());
        return names;
    }

    /**
     * Blocks until the code arrives; value() fails the test if the server reported an error.
     */
    private static String linkCode(UUID accountId) {
        Heard<GetLinkCodeTaskResult> code = new Heard<>();
        SdkMain.getAccountManager().getAccountLinkCode(accountId, code);
        return code.value().getLinkCode();
    }

    /**
     * value is the provider credential and is ignored for "device"; "gpg" adds the fixed "client"
     * argument and "kongregate" adds "game-auth". Any keyword not listed, such as "oauth", goes to
     * linkOauthToAccount.
     */
    private static LinkAccountTaskResult link(String what, UUID id, String value, boolean relink) {
        AccountManager accounts = SdkMain.getAccountManager();
        Heard<LinkAccountTaskResult> heard = new Heard<>();
        switch (what) {
            case "code": accounts.linkAccountWithCode(id, value, relink, heard); break;
            case "device": accounts.linkDeviceToAccount(id, relink, heard); break;
            case "facebook": accounts.linkFacebookToAccount(id, value, relink, heard); break;
            case "google": accounts.linkGoogleToAccount(id, value, relink, heard); break;
            case "gpg": accounts.linkGooglePlayGamesToAccount(id, "client", value, relink, heard); break;
            case "kongregate": accounts.linkKongregateToAccount(id, value, "game-auth", relink, heard); break;
            case "huawei": accounts.linkHuaweiToAccount(id, value, relink, heard); break;
            default: accounts.linkOauthToAccount(id, value, relink, heard); break;
        }
        return heard.value();
    }

    /** The first install's account becomes a stored second account of a new install, by its link code. */
    private UUID otherAccountByLinkCode() throws Exception {
        // The first install registers and issues a link code. newInstall then clears the stored
        // prefs, so the second authentication creates a new device and account that redeems the
        // code.
        authenticateAndWait();
        UUID first = mainId();
        String code = linkCode(first);
        newInstall();
        authenticateAndWait();
        LinkAccountTaskResult result = link("code", mainId(), code, false);
        // The redeeming account stays main, and the code's owner comes back as the other account.
        assertEquals(mainId(), result.getAccount().getId());
        assertEquals(first, result.getOtherAccount().getId());
        return first;
    }

    @Test
    public void profileIsRefreshedUpdatedAndGivesALinkCode() throws Exception {
        AccountManager accounts = SdkMain.getAccountManager();
        assertFalse(accounts.isAuthenticated());
        authenticateAndWait();
        Account main = accounts.getMainAccount();

        Heard<Account> refreshed = new Heard<>();
        accounts.refreshAccount(main.getId(), refreshed);
        // The refresh hands back the very Account object that getMainAccount returned, not a copy.
        assertSame(main, refreshed.value());
        assertEquals(Arrays.asList("device"), providers(main));
        // The count is 1 after authentication plus the refresh, so authentication itself does not
        // fetch the profile.
        assertEquals(1, server.count("GET", "/api/v3/profile"));

        Heard<Account> updated = new Heard<>();
        accounts.updateAccountMetadata(main.getId(), "{\"coins\":5}", updated);
        assertEquals(main.getId(), updated.value().getId());
        // The metadata reaches the server as a JSON string, not as a nested object.
        assertEquals("{\"coins\":5}", server.received("PATCH", "/api/v3/profile").get(0).getString("metadata"));

        Heard<GetLinkCodeTaskResult> code = new Heard<>();
        accounts.getAccountLinkCode(main.getId(), code);
        assertFalse(code.value().getLinkCode().isEmpty());
        // The expiry must parse through DateHelper and lie in the future.
        assertTrue(DateHelper.dateFromString(code.value().getExpiringAt()).after(new Date()));
    }

    @Test
    public void theDeviceSwitchesToAnotherAccountOnlyWithRelink() throws Exception {
        UUID first = otherAccountByLinkCode();
        UUID second = mainId();
        Account stored = SdkMain.getAccountManager().getAccount(first);
        // The stored other account keeps its own token, though it is not the main account.
        assertNotNull(stored.getAuthToken());
        List<Account> changes = new ArrayList<>();
        SdkInternal.getAccountManager().addMainAccountChangedListener(changes::add);

        // Without relink the device stays with the second account. The result names that account
        // as the other one, and neither the client nor the server changes owner.
        LinkAccountTaskResult kept = link("device", first, null, false);
        assertEquals(second, kept.getOtherAccount().getId());
        assertEquals(second, mainId());
        assertEquals(second, server.deviceOwner(SdkMain.getDeviceId()));
        // Index 0 is the link by code made during setup, so index 1 is this request, which carries
        // no strategy field.
        assertFalse(server.received("POST", "/api/v3/profile/link").get(1).has("strategy"));

        LinkAccountTaskResult switched = link("device", first, null, true);
        assertEquals(first, switched.getAccount().getId());
        assertEquals(first, mainId());
        assertEquals(first, changes.get(changes.size() - 1).getId());
        assertEquals(first, server.deviceOwner(SdkMain.getDeviceId()));
        // Index 2 is the relink request, the only one sent with strategy "relink".
        assertEquals("relink", server.received("POST", "/api/v3/profile/link").get(2).getString("strategy"));
    }

    @Test
    public void providerLinksJoinTheAccountAndMoveOnlyWithRelink() throws Exception {
        authenticateAndWait();
        UUID first = mainId();
        // Each provider is new to the server, so linking it to the first account without relink
        // reports no other account.
        for (String[] credentials : new String[][] {{"facebook", "fb-1"}, {"google", "g-1"}, {"gpg", "gpg-1"},
                {"kongregate", "kong-1"}, {"huawei", "hw-1"}, {"oauth", "provider=vk|code=c-1"}})
            assertFalse(link(credentials[0], first, credentials[1], false).hasOtherAccount());
        // Providers appear in link order. "gpg" shows up as google_play_games, and the oauth
        // credential "provider=vk|code=c-1" adds "vk".
        assertEquals(Arrays.asList("device", "facebook", "google", "google_play_games", "kongregate", "huawei", "vk"),
                providers(SdkMain.getAccountManager().getMainAccount()));

        newInstall();
        authenticateAndWait();
        // On a fresh install fb-1 already belongs to the first account, so a plain link names that
        // account and leaves facebook off the new one.
        LinkAccountTaskResult taken = link("facebook", mainId(), "fb-1", false);
        assertEquals(first, taken.getOtherAccount().getId());
        assertFalse(providers(taken.getAccount()).contains("facebook"));
        // With relink the provider moves: the new account gains facebook and the stored first
        // account loses it.
        LinkAccountTaskResult moved = link("facebook", mainId(), "fb-1", true);
        assertTrue(providers(moved.getAccount()).contains("facebook"));
        assertFalse(providers(SdkMain.getAccountManager().getAccount(first)).contains("facebook"));
    }

    @Test
    public void webLoginReportsTheRedirectThatThePageReaches() throws Exception {
        String page = server.url() + "/oauth/authorize?client=game";
        Heard<String> heard = new Heard<>();
        SdkMain.getAccountManager().loginOauth(page, "app://oauth", heard);

        // loginOauth starts InAppActivity from the host activity, which then starts WebActivity
        // for a result.
        Intent inAppIntent = shadowOf(activity).getNextStartedActivity();
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, inAppIntent).setup().get();
        ShadowActivity.IntentForResult web = shadowOf(inApp).getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), web.intent.getComponent().getClassName());
        WebActivity webActivity = Robolectric.buildActivity(WebActivity.class, web.intent).setup().get();
        WebView view = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The web view loads the authorize page exactly as passed.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // The page goes on to another page of its own, then reaches the redirect.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/oauth/consent"));
        assertFalse(webActivity.isFinishing());
        // The redirect URL is intercepted, and the activity finishes with it as its result.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://oauth?code=abc"));
        assertTrue(webActivity.isFinishing());

        // The test hands WebActivity's result to InAppActivity itself, because the two activities
        // were built separately.
        shadowOf(inApp).receiveResult(web.intent, shadowOf(webActivity).getResultCode(),
                shadowOf(webActivity).getResultIntent());
        // The listener gets the full redirect, query included.
        assertEquals("app://oauth?code=abc", heard.value());
        assertTrue(inApp.isFinishing());
    }

    @Test
    public void huaweiLoginReportsThatTheUserIsNotSignedIn() throws Exception {
        Heard<String> heard = new Heard<>();
        SdkMain.getAccountManager().loginHuaweiServices(heard);

        Intent inAppIntent = shadowOf(activity).getNextStartedActivity();
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, inAppIntent).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(inApp).getNextStartedActivityForResult();
        // The sign-in is launched with the HMS auth request code.
        assertEquals(InAppActivity.ACTIVITY_CODE_HMS_AUTH, signIn.requestCode);

        // A cancelled sign-in that returns no data.
        shadowOf(inApp).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // The listener's error is the string "2001", and InAppActivity finishes.
        assertEquals("2001", heard.error());
        assertTrue(inApp.isFinishing());
    }

    @Test
    public void accountsAndDeviceCredentialsSurviveARestart() throws Exception {
        UUID first = otherAccountByLinkCode();
        UUID second = mainId();
        link("facebook", second, "fb-2", false);
        UUID device = SdkMain.getDeviceId();
        // The stored prefs entry for the account must not hold its id in plain text.
        String stored = ClientConfig.getSharedPrefs(activity).getString(AccountImpl.AccountKey + second, null);
        assertFalse(stored.contains(second.toString()));
        // Token requests so far, used after the restart to show that none are repeated.
        int tokens = server.count("POST", "/api/v3/profile");

        restartSdk();
        assertEquals(second, mainId());
        assertEquals(device, SdkMain.getDeviceId());
        assertEquals(Arrays.asList("device", "facebook"), providers(SdkMain.getAccountManager().getMainAccount()));
        Account other = SdkMain.getAccountManager().getAccount(first);
        assertEquals(Arrays.asList("device"), providers(other));
        assertNotNull(other.getAuthToken());

        // Authenticating again after the restart uses the stored credentials. The register count
        // stays at one per install, and no token request is made.
        authenticateAndWait();
        assertEquals(2, server.count("POST", "/api/v3/profile/register"));
        assertEquals(tokens, server.count("POST", "/api/v3/profile"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndAnUnknownDeviceRegisteredAnew() throws Exception {
        authenticateAndWait();
        UUID id = mainId();
        UUID oldDevice = SdkMain.getDeviceId();
        // The server invalidates every token and forgets every device, so the next call must
        // recover on both counts.
        server.expireTokens();
        server.forgetDevices();

        Heard<Account> refreshed = new Heard<>();
        SdkMain.getAccountManager().refreshAccount(id, refreshed);
        assertEquals(id, refreshed.value().getId());
        // GET 401, token POST 400, register, token POST, GET again.
        assertEquals(2, server.count("GET", "/api/v3/profile"));
        // Three token POSTs: the original authentication, the rejected renewal, and the one after
        // registering again.
        assertEquals(3, server.count("POST", "/api/v3/profile"));
        assertEquals(2, server.count("POST", "/api/v3/profile/register"));
        // The re-registered device gets a new id, but the server ties it to the same account.
        assertNotEquals(oldDevice, SdkMain.getDeviceId());
        assertEquals(id, server.deviceOwner(SdkMain.getDeviceId()));
    }

    @Test
    public void callsForAnUnknownAccountFail() throws Exception {
        authenticateAndWait();
        UUID unknown = UUID.randomUUID();
        Heard<Account> refreshed = new Heard<>();
        SdkMain.getAccountManager().refreshAccount(unknown, refreshed);
        // Only the failure is checked; its message is not.
        refreshed.error();
        Heard<LinkAccountTaskResult> linked = new Heard<>();
        SdkMain.getAccountManager().linkDeviceToAccount(unknown, true, linked);
        // The link is refused on the client: no link POST is sent and the main account is
        // unchanged.
        assertEquals("Unknown account", linked.error());
        assertEquals(mainId(), SdkMain.getAccountManager().getMainAccount().getId());
        assertEquals(0, server.count("POST", "/api/v3/profile/link"));
    }
}

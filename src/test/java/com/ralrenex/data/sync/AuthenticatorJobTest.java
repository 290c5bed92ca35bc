/*
 * Tests the app's account authenticator under Robolectric. setUp binds AccountAuthenticatorService
 * only to check that it returns a binder, then builds its own LaunchAccountAuthenticator on the
 * app context for the tests to call. The first test follows addAccount to the login Intent, drives
 * AuthActivity for a registered user and captures the Bundle its response callback receives. The
 * second reads tokens through getAuthToken: a cached token comes back unchanged, an invalidated
 * one is replaced by a new sign-in the server accepts, and a password the server rejects yields
 * the login Intent instead of a token.
 */
package com.ralrenex.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ralrenex.Device;
import com.ralrenex.activities.AuthActivity;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Set;

/** Issue 8: the system's account authenticator (AccountAuthenticatorService → LaunchAccountAuthenticator). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorJobTest {

    /**
     * The account type, also passed as the auth token type in every call.
     */
    private static final String TYPE = "com.ralrenex.android.account";
    private LaunchAccountAuthenticator authenticator;

    @Before
    public void setUp() {
        Device.setUp();
        // Binding with the authenticator action only proves that the service answers; the tests
        // never use this binder.
        IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertNotNull(binder);
        authenticator = new LaunchAccountAuthenticator(Device.app());
    }

    @Test
    public void addAccountOpensTheLoginScreenWhichAnswersTheCaller() {
        NetworkUtilities.register("i8-ida@example.com", "pw-ida", "solo", Device.app());
        // A one-slot array lets the anonymous callback store the result, which the test reads
        // after the login is submitted.
        Bundle[] answer = new Bundle[1];
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse() {
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }

            public IBinder asBinder() {
                return null;
            }
        });

        // addAccount makes no account itself; it returns the login screen's Intent under
        // KEY_INTENT, and the response passed here is what that screen answers later.
        Intent login = authenticator.addAccount(response, TYPE, TYPE, null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, login).setup().get();
        Device.submit(auth, "i8-ida@example.com", "pw-ida", null);

        // The caller (another process for the system's "Add account") gets plain strings only.
        Set<String> keys = Set.of(AccountManager.KEY_ACCOUNT_NAME, AccountManager.KEY_ACCOUNT_TYPE,
                AccountManager.KEY_AUTHTOKEN);
        // Comparing the whole key set means no extra entry, such as a parcelable, may reach the
        // caller besides name, type and token.
        assertEquals(keys, answer[0].keySet());
        assertEquals("i8-ida@example.com", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void getAuthTokenGivesTheStoredTokenOrSignsInAgain() throws Exception {
        Device.signedIn("i8-gus@example.com");
        AccountManager am = AccountManager.get(Device.app());
        Account account = am.getAccountsByType(TYPE)[0];
        String stored = am.peekAuthToken(account, TYPE);
        // With a token cached in the AccountManager, getAuthToken returns it as it is.
        assertEquals(stored, authenticator.getAuthToken(null, account, TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));

        // Once invalidated, nothing is cached, so getAuthToken must sign in again with the stored
        // password, which gives a different, non-empty token.
        am.invalidateAuthToken(TYPE, stored);
        String fresh = authenticator.getAuthToken(null, account, TYPE, null).getString(AccountManager.KEY_AUTHTOKEN);
        assertFalse(fresh.isEmpty());
        assertNotEquals(stored, fresh);
        // The server's stats endpoint answering 200 for the new token shows it came from a real
        // sign-in.
        HttpPost stats = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/users/stats/");
        stats.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("token", fresh))));
        assertEquals(200, new DefaultHttpClient().execute(stats).getStatusLine().getStatusCode());

        // A stored password the server rejects: the login screen is handed back instead.
        am.setPassword(account, "not-the-password");
        Bundle prompt = authenticator.getAuthToken(null, account, TYPE, null);
        // On a failed sign-in the Bundle carries no token key at all, only the Intent.
        assertNull(prompt.getString(AccountManager.KEY_AUTHTOKEN));
        Intent login = prompt.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
    }
}

/*
 * Drives MainActivity, its expiry dialog and PrefsActivity under Robolectric against the shared
 * local API server. Each test registers a user on the server, sets that user's plan and expiry
 * there with setPlan, and signs in through AuthActivity. It then runs the app's queued services
 * with Device.runServices() so that fetched data reaches the screen. Account state is read back
 * through AccountManager, and synced projects through LaunchProvider.
 */
package com.ralrenex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.ralrenex.Device;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.sync.NetworkUtilities;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Issue 8: the expiry gate, settings and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Account type the app stores its accounts under; also used as the auth token type when
     * peeking tokens.
     */
    private static final String TYPE = "com.ralrenex.android.account";
    /**
     * In seconds, because now() and the expiries given to setPlan are whole seconds.
     */
    private static final long HOUR = 3600;

    @Before
    public void setUp() {
        Device.setUp();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Signs in through the login screen and returns the main screen the app starts. */
    private static MainActivity logIn(String email, String password) {
        // setup() runs create through resume, so the form is visible before Device.submit fills
        // and submits it; the app then starts MainActivity, which nextActivity() returns.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Device.submit(auth, email, password, null);
        return (MainActivity) Device.nextActivity();
    }

    private static DialogFragment expired(MainActivity main) {
        // Null when MainActivity has not shown the expiry dialog or has since removed it.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("account_expired");
    }

    private static AccountManager accounts() {
        return AccountManager.get(Device.app());
    }

    private static void removeAccounts() {
        // Removes every account of the app's type, so the next login leaves exactly one and
        // getAccountsByType(TYPE)[0] is that user.
        for (Account a : accounts().getAccountsByType(TYPE)) {
            accounts().removeAccountExplicitly(a);
        }
    }

    private static int projects() {
        // Counts the rows LaunchProvider returns for this path, which the sync fills from the
        // server and logout empties.
        Cursor c = Device.app().getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + "/101"),
                new String[]{"_id"}, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static void click(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        // Runs what the click posted, such as dismissing the dialog or starting an activity,
        // before the caller checks.
        Device.idle();
    }

    @Test
    public void expiredAccountWaitsForFreshDataAndGoesWhenRenewed() {
        String email = "i8-eve@example.com";
        NetworkUtilities.register(email, "pw-eve", "pro", Device.app());
        // A few seconds past is past: whole seconds are compared.
        LocalServer.get().setPlan(email, "pro", now() - 5);
        MainActivity main = logIn(email, "pw-eve");

        // The gate shows its dialog right after login, based on the stored expiry, and the back
        // button cannot cancel it. It first says the validity is being checked, and only after the
        // queued services have fetched fresh data does it say the account has expired.
        DialogFragment dialog = expired(main);
        assertFalse(dialog.isCancelable());
        TextView msg = dialog.getDialog().findViewById(R.id.msg);
        assertEquals(main.getString(R.string.checking_validity), msg.getText().toString());
        Device.runServices();
        assertEquals(main.getString(R.string.account_expired), msg.getText().toString());
        assertTrue(dialog.getDialog().isShowing());

        // Renewed on the server: the next users/stats (707) brings the new expiry and the dialog goes.
        LocalServer.get().setPlan(email, "pro", now() + 30 * 24 * HOUR);
        // startInitialSync() queues the fetch again; the renewed expiry, 30 days ahead, removes
        // the dialog once the services run.
        main.startInitialSync();
        Device.runServices();
        assertNull(expired(main));
    }

    @Test
    public void gateStopsPlansOtherThanSoloWithAPastOrMissingExpiry() {
        NetworkUtilities.register("i8-sol@example.com", "pw", "solo", Device.app());
        LocalServer.get().setPlan("i8-sol@example.com", "solo", now() - HOUR);
        // A solo plan passes the gate even with an expiry an hour in the past.
        assertNull(expired(logIn("i8-sol@example.com", "pw")));
        removeAccounts();

        NetworkUtilities.register("i8-pat@example.com", "pw", "pro", Device.app());
        LocalServer.get().setPlan("i8-pat@example.com", "pro", null);
        // A pro plan with no expiry on the server passes too.
        assertNull(expired(logIn("i8-pat@example.com", "pw")));
        Account pat = accounts().getAccountsByType(TYPE)[0];
        // With the stored expiry cleared, a freshly built MainActivity shows the dialog before any
        // data arrives; a missing expiry counts as past until users/stats says otherwise.
        accounts().setUserData(pat, "user_expires_at", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(expired(main).getDialog().isShowing());
        // users/stats says the plan has no expiry (-1): the dialog goes.
        Device.runServices();
        assertNull(expired(main));
    }

    @Test
    public void closeOnTheExpiredDialogSignsOut() {
        String email = "i8-cal@example.com";
        NetworkUtilities.register(email, "pw-cal", "pro", Device.app());
        LocalServer.get().setPlan(email, "pro", now() - HOUR);
        MainActivity main = logIn(email, "pw-cal");
        // Lets the fresh data arrive, so the dialog is in its expired state before its button is
        // pressed.
        Device.runServices();

        // The positive button removes the account and returns to the login screen.
        click(expired(main), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
        assertTrue(Device.nextActivity() instanceof AuthActivity);
    }

    @Test
    public void settingsFromTheDrawer() throws Exception {
        String email = "i8-sam@example.com";
        MainActivity main = Device.signedIn(email);
        // Adds a project straight on the server with the account's token, so only the sync run
        // below can bring it into LaunchProvider.
        HttpPost add = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/add/");
        add.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("name", "Sam's app"),
                new BasicNameValuePair("token", accounts().peekAuthToken(accounts().getAccountsByType(TYPE)[0], TYPE)))));
        assertEquals(200, new DefaultHttpClient().execute(add).getStatusLine().getStatusCode());
        Device.runServices();
        assertEquals(1, projects());

        main.findViewById(R.id.settings_btn).performClick();
        PrefsActivity prefs = (PrefsActivity) Device.nextActivity();
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(R.id.prefs);
        Preference logout = fragment.findPreference("logout");
        assertEquals(prefs.getString(R.string.logged_as, email), logout.getSummary().toString());

        // The upgrade entry of a solo plan: its summary, and a click that views the app's web site.
        Preference upgrade = fragment.findPreference("upgrade");
        assertEquals(prefs.getString(R.string.account_type_solo), upgrade.getSummary().toString());
        // A solo account's upgrade entry opens the web site through ACTION_VIEW.
        upgrade.performClick(fragment.getPreferenceScreen());
        Intent site = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://app.ralrenex.com/", site.getDataString());

        fragment.findPreference("feedback").performClick(fragment.getPreferenceScreen());
        // Feedback goes through a chooser whose EXTRA_INTENT is the mailto SENDTO intent carrying
        // the subject.
        Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(prefs.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        fragment.findPreference("licences").performClick(fragment.getPreferenceScreen());
        LibsInfoActivity libs = (LibsInfoActivity) Device.nextActivity();
        assertTrue(Device.shown(libs, R.id.libsinfo));

        // Logout asks first: cancel keeps everything, confirm signs out.
        logout.performClick(fragment.getPreferenceScreen());
        // The confirmation is a DialogFragment added by a transaction; running pending
        // transactions makes it findable by its tag before its button is clicked.
        prefs.getFragmentManager().executePendingTransactions();
        click((DialogFragment) prefs.getFragmentManager().findFragmentByTag("logout_confirm"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, accounts().getAccountsByType(TYPE).length);
        assertEquals(1, projects());
        // Confirming removes both the account and the synced projects, then starts the login
        // screen.
        logout.performClick(fragment.getPreferenceScreen());
        prefs.getFragmentManager().executePendingTransactions();
        click((DialogFragment) prefs.getFragmentManager().findFragmentByTag("logout_confirm"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
        assertEquals(0, projects());
        assertTrue(Device.nextActivity() instanceof AuthActivity);
    }

    @Test
    public void upgradeEntryOfAPaidPlanOnlySaysSo() {
        NetworkUtilities.register("i8-pro@example.com", "pw", "pro", Device.app());
        LocalServer.get().setPlan("i8-pro@example.com", "pro", null);
        logIn("i8-pro@example.com", "pw");
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Preference upgrade = ((PreferenceFragment) prefs.getFragmentManager().findFragmentById(R.id.prefs))
                .findPreference("upgrade");
        assertEquals(prefs.getString(R.string.account_type_unlimited), upgrade.getTitle().toString());
        assertNull(upgrade.getOnPreferenceClickListener());
    }
}

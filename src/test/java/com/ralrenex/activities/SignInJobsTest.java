/*
 * Walks the login screen's paths under Robolectric against the shared local API server. start()
 * builds MainActivity without an account, which finishes and starts AuthActivity, and
 * Device.submit then fills and submits the form. Outcomes are read back from AccountManager user
 * data, field errors, toasts, started activities and dialog fragments found by tag. Where a test
 * needs an existing user, it creates one first with NetworkUtilities.register.
 */
package com.ralrenex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrenex.Device;
import com.ralrenex.R;
import com.ralrenex.data.sync.NetworkUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Issue 8: the login screen's jobs, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Account type the app stores accounts under; also the auth token type.
     */
    private static final String TYPE = "com.ralrenex.android.account";
    // Two passwords of the same length in Cyrillic letters.
    private static final String PAROL = "\u043f\u0430\u0440\u043e\u043b\u044c";
    private static final String SEKRET = "\u0441\u0435\u043a\u0440\u0435\u0442";

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** The launcher activity without an account: it finishes and the login form comes up. */
    private static AuthActivity start() {
        // An activity that finishes in onCreate goes straight to onDestroy, as on a device.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // Without an account, MainActivity finishes in onCreate and starts AuthActivity.
        assertTrue(main.get().isFinishing());
        main.destroy();
        AuthActivity auth = (AuthActivity) Device.nextActivity();
        // The form starts in login mode: only the email and password fields are shown, not the
        // repeat password or plan fields.
        assertTrue(Device.shown(auth, R.id.username) && Device.shown(auth, R.id.password));
        assertFalse(Device.shown(auth, R.id.repeat_password) || Device.shown(auth, R.id.account_type));
        return auth;
    }

    private static AccountManager accounts() {
        return AccountManager.get(Device.app());
    }

    private static Account account(String email) {
        // Matches the name exactly, case included; returns null when no account of the app's type
        // has that name.
        for (Account a : accounts().getAccountsByType(TYPE)) {
            if (a.name.equals(email)) {
                return a;
            }
        }
        return null;
    }

    private static CharSequence error(AuthActivity auth, int field) {
        return ((TextView) auth.findViewById(field)).getError();
    }

    @Test
    public void logInWithTheButtonOrTheKeyboard() {
        NetworkUtilities.register("i8-lia@example.com", "pw-lia", "solo", Device.app());
        NetworkUtilities.register("i8-max@example.com", "pw-max", "solo", Device.app());

        AuthActivity auth = start();
        Device.submit(auth, "I8-Lia@Example.com", "pw-lia", null);
        // The server accepts the address in other letter case, and the account is named as it was
        // typed.
        Account lia = account("I8-Lia@Example.com");
        assertNotNull(lia);
        assertTrue(auth.isFinishing());
        assertTrue(Device.nextActivity() instanceof MainActivity);
        // All six user data keys are filled on login; a solo plan stores -1 as its expiry.
        for (String key : new String[]{"user_id", "user_name", "user_account_type", "user_storage", "user_icon",
                "user_expires_at"}) {
            assertNotNull(key, accounts().getUserData(lia, key));
        }
        assertEquals("solo", accounts().getUserData(lia, "user_account_type"));
        assertEquals("-1", accounts().getUserData(lia, "user_expires_at"));
        // The password is stored with the account, and a non-empty auth token is cached for the
        // app's type.
        assertEquals("pw-lia", accounts().getPassword(lia));
        String token = accounts().peekAuthToken(lia, TYPE);
        assertFalse(token.isEmpty());

        // The keyboard's action on the password field submits too.
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((TextView) auth.findViewById(R.id.username)).setText("i8-max@example.com");
        TextView password = auth.findViewById(R.id.password);
        password.setText("pw-max");
        // IME_ACTION_GO on the password field submits the form just like the button.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        Device.idle();
        assertNotNull(account("i8-max@example.com"));
        assertTrue(Device.nextActivity() instanceof MainActivity);
    }

    @Test
    public void loginMistakesAreShownAndDoNotSignIn() {
        NetworkUtilities.register("i8-kim@example.com", PAROL, "solo", Device.app());
        AuthActivity auth = start();

        // An empty email or password puts its error on that field.
        Device.submit(auth, "", PAROL, null);
        assertEquals(auth.getString(R.string.error_no_username), error(auth, R.id.username).toString());
        Device.submit(auth, "i8-kim@example.com", "", null);
        assertEquals(auth.getString(R.string.error_no_password), error(auth, R.id.password).toString());

        ConnectivityManager cm = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, submitting shows the no-connection toast; the saved network info
        // is restored afterwards so later submits reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.submit(auth, "i8-kim@example.com", PAROL, null);
        assertEquals(auth.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        // The server's error reply carries no result object: still read as wrong credentials. A
        // password of other letters outside Latin-1 is another password.
        Device.submit(auth, "i8-kim@example.com", SEKRET, null);
        assertEquals(auth.getString(R.string.error_wrong_credentials), ShadowToast.getTextOfLatestToast());
        // A failed login adds no account, keeps the screen open and starts nothing.
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        // The form is free again after an error.
        Device.submit(auth, "i8-kim@example.com", PAROL, null);
        assertNotNull(account("i8-kim@example.com"));
    }

    @Test
    public void registerShowsTheTeaserThenTheMainScreen() {
        AuthActivity auth = start();
        // Submitting with a plan registers a new user: afterwards the register fields are shown,
        // and the account has that plan and a token.
        Device.submit(auth, "i8-pia@example.com", "pw-pia", "pro");
        assertTrue(Device.shown(auth, R.id.repeat_password) && Device.shown(auth, R.id.account_type));
        Account pia = account("i8-pia@example.com");
        assertEquals("pro", accounts().getUserData(pia, "user_account_type"));
        assertFalse(accounts().peekAuthToken(pia, TYPE).isEmpty());

        DialogFragment teaser = (DialogFragment) auth.getFragmentManager()
                .findFragmentByTag(ProTeaserDialogFragment.class.getSimpleName());
        assertTrue(teaser.getDialog().isShowing());
        ((AlertDialog) teaser.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(auth.isFinishing());

        // The pro plan is an unpaid trial that is over: the expiry gate stops it at once.
        MainActivity main = (MainActivity) Device.nextActivity();
        DialogFragment expired = (DialogFragment) main.getFragmentManager().findFragmentByTag("account_expired");
        assertTrue(expired.getDialog().isShowing());
        Device.runServices();
        assertEquals(main.getString(R.string.account_expired),
                ((TextView) expired.getDialog().findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void registerMistakesAreShownOnTheirFields() {
        // The address is registered first so the form can show its taken-address error.
        NetworkUtilities.register("i8-taken@example.com", "pw", "solo", Device.app());
        AuthActivity auth = start();
        auth.findViewById(R.id.toggle_login_register).performClick();

        ((TextView) auth.findViewById(R.id.repeat_password)).setText("other");
        ((TextView) auth.findViewById(R.id.username)).setText("i8-new@example.com");
        ((TextView) auth.findViewById(R.id.password)).setText("pw");
        // A repeat password that differs gets its error on the repeat field.
        auth.findViewById(R.id.btn_submit).performClick();
        Device.idle();
        assertEquals(auth.getString(R.string.error_password_dont_match), error(auth, R.id.repeat_password).toString());
        ((TextView) auth.findViewById(R.id.repeat_password)).setText("pw");

        // An address the form rejects, then one the server already has, each set their error on
        // the email field; neither makes an account or shows the teaser.
        Device.submit(auth, "i8-no-address", "pw", null);
        assertEquals(auth.getString(R.string.error_wrong_username), error(auth, R.id.username).toString());
        Device.submit(auth, "i8-taken@example.com", "pw", null);
        assertEquals(auth.getString(R.string.error_username_already_used), error(auth, R.id.username).toString());
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
        assertNull(auth.getFragmentManager().findFragmentByTag(ProTeaserDialogFragment.class.getSimpleName()));

        // The toggle goes back to login.
        auth.findViewById(R.id.toggle_login_register).performClick();
        assertFalse(Device.shown(auth, R.id.repeat_password) || Device.shown(auth, R.id.account_type));
    }

    @Test
    public void sneakPeekOpensTheAppWithoutAnAccount() {
        AuthActivity auth = start();
        auth.findViewById(R.id.btn_sneak_peek).performClick();
        // Sneak peek finishes the login screen and records its use in the default shared
        // preferences.
        assertTrue(auth.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(auth).getBoolean("launched_sneak_peek", false));

        // MainActivity is built from the intent the login screen started, and this time it stays
        // open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        assertFalse(main.isFinishing());
        DialogFragment peek = (DialogFragment) main.getFragmentManager().findFragmentByTag("sneak_peek");
        assertTrue(peek.getDialog().isShowing());
        Device.runServices();
        // Running the services starts no activity, so no login screen is forced.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        TextView name = main.findViewById(R.id.username);
        assertEquals(main.getString(R.string.login), name.getText().toString());
        // Without an account, the drawer shows the login label in place of a name, hides settings
        // and shows the empty-projects message.
        assertFalse(Device.shown(main, R.id.settings_btn));
        assertEquals(main.getString(R.string.no_projects_yet), ((TextView) main.findViewById(R.id.msg)).getText());

        // Its login button opens the login screen; the dialog is shown once, not again on recreation.
        ((AlertDialog) peek.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(Device.nextActivity() instanceof AuthActivity);
        main = controller.recreate().get();
        assertNull(main.getFragmentManager().findFragmentByTag("sneak_peek"));
    }

    @Test
    public void videoPlaysTheAppsVideo() throws Exception {
        // The login screen's background player is let go when the screen pauses, and a new one made on resume.
        ActivityController<AuthActivity> login = Robolectric.buildActivity(AuthActivity.class).setup();
        // The private videoPlayer field is read by reflection before the pause, so the old player
        // can still be checked after it is replaced.
        MediaPlayer background = ReflectionHelpers.getField(login.get(), "videoPlayer");
        login.pause().resume();
        // END means the old player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(background).getState());

        AuthActivity auth = start();
        auth.findViewById(R.id.btn_video).performClick();
        VideoActivity video = (VideoActivity) Device.nextActivity();
        VideoView view = video.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(view);
        // The video starts as soon as the screen comes up.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        byte[] asset;
        // The file at the view's video path must hold the same bytes as login_movie.mov, so the
        // activity plays a copy of the asset.
        try (InputStream in = video.getAssets().open("login_movie.mov")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(shadow.getVideoPath()).toPath()));
        // The progress bar shows until the player reports prepared, which is simulated here with a
        // null player.
        assertEquals(View.VISIBLE, video.findViewById(R.id.progress_bar).getVisibility());
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, video.findViewById(R.id.progress_bar).getVisibility());
    }
}

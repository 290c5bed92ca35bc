/*
 * Static helpers for Robolectric tests. setUp resets shared state and sets up the host. idle and
 * waitFor drive the main looper. runServices and nextActivity carry out the services and
 * activities the app asked to start. submit, signedIn and post act as the user and as a remote
 * client. A test calls setUp first, then alternates app actions with idle or runServices so that
 * queued work actually runs; nothing here happens unless a helper is called.
 */
package com.ralrenex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrenex.activities.AuthActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.DatabaseHelper;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.sync.NetworkUtilities;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part in tests: the server stand-in, AsyncTasks run at once, the IntentServices
 * the app starts run to the end, and the activities it starts brought up in turn.
 */
public final class Device {

    private Device() {
    }

    /**
     * Call first in each test: points the app at the server and gives it an empty database, and a
     * content provider of this test's application.
     */
    public static void setUp() {
        LocalServer.get();
        // Runs each AsyncTask's background work on the calling thread, inside execute; its
        // onPostExecute then runs at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // The helper singleton would keep the previous test's application and database.
            Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting a static field ignores the target object, hence the null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A load the previous test left on a loader thread can query between two tests, and the
        // host then makes the provider with that test's application (and its account).
        Robolectric.setupContentProvider(LaunchProvider.class);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main thread, and what the delayed starts (SyncObserver) wait for. */
    public static void idle() {
        // Example: SyncObserver's 500 ms post falls inside the one second advanced here, so its
        // UploadService start is queued by the time idle returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for work on other threads (the support library's loaders) while idling the main thread. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds, each with a sleep of at least 10 ms, give roughly five seconds or more
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            // Checked after idling, so a result the main thread delivers in that pass counts.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Runs the IntentServices the app started, and those they start in turn; returns their intents. */
    public static List<Intent> runServices() {
        List<Intent> run = new ArrayList<>();
        Intent next;
        idle();
        // getNextStartedService removes the intent it returns, so each start runs once, and
        // services started during a run are picked up by the same loop.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                // create() runs onCreate, which gives the service a context. onStartCommand is
                // skipped, so no worker thread is involved and the work runs right here.
                IntentService service = Robolectric.buildIntentService(cls, next).create().get();
                // getDeclaredMethod looks only at the class itself, so every started service must
                // declare onHandleIntent rather than inherit it.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            run.add(next);
            // Idles after each service, so the posts and delayed starts it triggered are queued
            // before the next intent is read.
            idle();
        }
        return run;
    }

    /** Brings up the activity of the next intent the app started, or null when there is none. */
    public static Activity nextActivity() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the activity comes
            // back with its views laid out.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fills the login screen and presses its button: mode 2 registers with the given plan. */
    public static void submit(AuthActivity auth, String email, String password, String plan) {
        if (plan != null) {
            // Flips the mode through AuthModeClickListener before the extra fields are filled;
            // this assumes the screen starts in login mode.
            auth.findViewById(R.id.toggle_login_register).performClick();
            ((TextView) auth.findViewById(R.id.repeat_password)).setText(password);
            // Any plan other than pro, an unknown one included, picks solo.
            auth.findViewById("pro".equals(plan) ? R.id.plan_pro : R.id.plan_solo).performClick();
        }
        ((TextView) auth.findViewById(R.id.username)).setText(email);
        ((TextView) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.btn_submit).performClick();
        // Delivers LoginTask's result, so on success finishAccountSetup has run by the time submit
        // returns.
        idle();
    }

    /** A new user registered through the login screen (solo plan), then the launcher's main screen. */
    public static MainActivity signedIn(String email) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Registers with a fixed password, so a test that logs in again must use secret1.
        submit(auth, email, "secret1", "solo");
        // Built directly rather than taken from nextActivity, so any activity AuthActivity started
        // stays queued for the test to inspect.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A plain request to the server stand-in, as another device with the token would make it; returns the reply. */
    public static String post(String token, String path, String... fields) throws Exception {
        List<BasicNameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("token", token));
        // fields must hold name and value pairs: ("name", "Demo") adds name=Demo. An odd count
        // throws on the last index.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        HttpPost post = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/" + path);
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        // The reply body is returned whatever the HTTP status, so callers check its content
        // themselves.
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also requires the view to be attached and every ancestor to be visible, so a
        // view hidden by its parent counts as not shown.
        return view != null && view.isShown();
    }
}

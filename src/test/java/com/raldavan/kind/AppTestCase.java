package com.raldavan.kind;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindSplashActivity;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.MagazineServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the server stand-in, the app started from its launcher, waiting, navigation. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static MagazineServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port, so each test gets its own server; the property
        // hands its address to the app before any test starts the splash screen.
        server = MagazineServer.start(0);
        System.setProperty("kind.initserver", server.base());
        // A static field set by one test would otherwise carry over into the next test.
        FusionField.userPassword = ""; // each test is a new app process; Robolectric keeps static fields
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and lets background requests finish) until done, at most ten seconds. */
    protected static void waitFor(BooleanSupplier done) {
        // There are 500 rounds: 500 × 20 ms is about ten seconds of real sleep, plus 500 × 50 ms
        // of looper time. The real sleep is what lets background threads progress, since idleFor
        // only advances the paused main looper.
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails instead of returning, so callers can rely on the condition holding after waitFor
        // returns.
        throw new AssertionError("condition not reached");
    }

    /** Lets pending requests answer and the looper settle, for steps that end in "nothing happens". */
    protected static void settle() {
        // This is 25 rounds, about 0.5 s real and 1.25 s looper time, with no condition. It never
        // fails, so the caller's assertions afterwards do the checking.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the app from its launcher, as Android does, and returns the main screen once its wall is loaded. */
    protected RaldavanKindActivity startApp() {
        // The splash activity is not kept; the main screen is reached through the intent the
        // splash starts.
        Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
        RaldavanKindActivity main = next(RaldavanKindActivity.class);
        // The wall counts as loaded once the grid has an adapter.
        waitFor(() -> ((android.widget.GridView) main.findViewById(R.id.pullgridview))
                .getAdapter() != null);
        return main;
    }

    /** The next activity that the app started, waited for, checked to be of the class, and brought up. */
    protected static <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent();
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent nextIntent() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is captured in the same call
        // that tests it; the array lets the lambda store it.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in on the app's login screen and waits for it to close. */
    protected static void logIn(RaldavanKindLoginActivity login, String user, String password) {
        type(login, R.id.login_et_usrname, user);
        type(login, R.id.login_et_usrpasswd, password);
        click(login, R.id.login_btn_login);
        waitFor(login::isFinishing);
    }

    /** The address of a loopback port that nothing listens on. */
    protected static String closedServer() throws IOException {
        // Closing the socket when the try block ends frees the port, so nothing listens there
        // unless another process takes it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick returns false when no listener is set, so this catches a tap that would do
        // nothing. The idle below then runs whatever the click posted.
        assertTrue("not clickable: " + a.getResources().getResourceEntryName(id), v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

/*
 * Starts the local MagazineServer, points the app at it through a system property, builds the
 * splash screen, then builds the main screen from the intent the splash starts. Once the issue
 * grid has items, it prints the year list, the magazine count text and the issue names in the
 * grid. Each wait goes through waitFor, which advances Robolectric's main looper so that server
 * answers and the UI updates they post can arrive.
 */
package com.raldavan.kind;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindSplashActivity;
import com.raldavan.kind.model.YearContextItemModel;
import com.raldavan.kind84_15.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.MagazineServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Pstart test): the server stand-in on a free loopback port, the app pointed at it,
 * the launcher started as Android would, and the magazine wall printed once it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MagazineServer server = MagazineServer.start(0);
        // Set before the splash is built so that the splash finds this address. Port 0 leaves the
        // real port unknown until base() reports it.
        System.setProperty("kind.initserver", server.base());
        System.out.println("server stand-in at " + server.base());
        Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
        // A one-element array is used because the lambda can only capture effectively final
        // locals. getNextStartedActivity removes the intent it returns, so the first non-null one
        // has to be kept here.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Activity main = Robolectric.buildActivity(RaldavanKindActivity.class, next[0]).setup().get();
        GridView grid = main.findViewById(R.id.raldavan_refresh_grid).findViewById(R.id.pullgridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        Adapter years = ((ListView) main.findViewById(R.id.raldavan_listview)).getAdapter();
        StringBuilder out = new StringBuilder("years:");
        for (int i = 0; i < years.getCount(); i++) {
            out.append(' ').append(years.getItem(i));
        }
        out.append("\nmagazines: ").append(((TextView) main.findViewById(R.id.raldavan_magazine_tick)).getText());
        out.append("\nissues of ").append(years.getItem(0)).append(':');
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.append("\n  ").append(((YearContextItemModel) grid.getAdapter().getItem(i)).issuename);
        }
        System.out.println(out);
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds, each moving the main looper 50 ms ahead and sleeping 20 ms of
        // real time for background threads. That is at most 25 s of looper time and about 10 s of
        // wall time. On timeout it returns quietly, so the caller's next assertion is what fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}

/*
 * Covers the main screen's year list and issue wall, the portrait and landscape readers, the
 * catalog and sharing, all against the test server. Each test builds screens through startApp or
 * the splash, then moves through them by tapping, swiping and clicking while waiting for
 * background loads. Reading positions and issue downloads are tracked in static maps on
 * FusionField, which a @Before method clears for every test. Page checks rebuild the same image
 * URL the reader requests, using hashjni.filehash with the current challenge code, and look for it
 * in ImageLoader's disk cache.
 */
package com.raldavan.kind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavan.apputils.resHash.hashjni;
import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindCatalogActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindReaderMainActivity;
import com.raldavan.kind.activity.RaldavanKindReaderMainLandscapeActivity;
import com.raldavan.kind.activity.RaldavanKindSettingActivity;
import com.raldavan.kind.activity.RaldavanKindSplashActivity;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDBHelper;
import com.raldavan.kind.db.RaldavanDPYearContextUtil;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.YearContextItemModel;
import com.raldavan.kind.model.YearContextResponeModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DateTimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WallReaderTest extends AppTestCase {

    @Before
    public void freshReadingPlaces() {
        // These static maps outlive the activities that fill them, so without this a test could
        // start at another test's page or find its download already marked.
        FusionField.gMapIndexPager.clear();
        FusionField.gMapDownloadIssue.clear();
    }

    /** Years from the server, the chosen year's issues with names, free marks and covers; refresh and another year reload. */
    @Test
    public void wallShowsIssuesByYear() {
        RaldavanKindActivity main = startApp();
        GridView grid = main.findViewById(R.id.pullgridview);
        ListView years = main.findViewById(R.id.raldavan_listview);
        // Both adapters must be filled before the items are compared, because years and issues
        // arrive in separate answers.
        waitFor(() -> grid.getAdapter().getCount() == 3 && years.getAdapter().getCount() == 2);
        assertEquals(2014, years.getAdapter().getItem(1));
        assertEquals("5", text(main, R.id.raldavan_magazine_tick));
        assertEquals("2015年第3期", issueName(grid, 0));
        // Only the first issue of the year carries the free mark.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.item_free).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.item_free).getVisibility());
        ImageView cover = grid.getChildAt(0).findViewById(R.id.item_year_convert);
        // width returns -1 until a bitmap is set, so 60 means the cover image actually loaded.
        waitFor(() -> width(cover) == 60);

        tapItem(years, 1);
        waitFor(() -> grid.getAdapter().getCount() == 2 && "2014年第12期".equals(issueName(grid, 0)));
        // A one-element array lets the observer set a flag that the lambda below can read.
        boolean[] reloaded = {false};
        // Registered after the year switch, so only the pull refresh can set the flag.
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        View pull = main.findViewById(R.id.raldavan_refresh_grid);
        long t = SystemClock.uptimeMillis();
        // Simulates a pull: the finger goes down at y 20, moves ten steps of 40 px to y 420 and
        // lifts at t+110 ms. The gradual steps give the pull view a drag it can measure.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 20 + 40 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 420, 0));
        waitFor(() -> reloaded[0]);
        // The refresh reloads the chosen year, not the first year.
        assertEquals("2014年第12期", issueName(grid, 0));
        tapItem(years, 0);
        waitFor(() -> grid.getAdapter().getCount() == 3);
    }

    /** Wall rule: a new main screen starts on the first year, whose issues it shows and in which another year can be chosen. */
    @Test
    public void newWallStartsOnFirstYear() {
        RaldavanKindActivity before = startApp();
        GridView shown = before.findViewById(R.id.pullgridview);
        ListView first = before.findViewById(R.id.raldavan_listview);
        // Waits for laid-out rows, not just adapter items, because tapItem needs the child view.
        waitFor(() -> first.getChildCount() == 2);
        tapItem(first, 1);
        waitFor(() -> "2014年第12期".equals(issueName(shown, 0)));
        // A second main screen built after the first chose another year.
        RaldavanKindActivity main = startApp();
        GridView grid = main.findViewById(R.id.pullgridview);
        ListView years = main.findViewById(R.id.raldavan_listview);
        waitFor(() -> grid.getAdapter().getCount() == 3 && years.getChildCount() == 2);
        // The line marker on row 0 shows that the new screen marks the first year as chosen.
        assertEquals(View.VISIBLE, years.getChildAt(0).findViewById(R.id.item_year_line).getVisibility());
        tapItem(years, 1);
        waitFor(() -> grid.getAdapter().getCount() == 2 && "2014年第12期".equals(issueName(grid, 0)));
    }

    /** Wall rule: with the server down the wall takes the years stored by the last run and the current year's stored issues from the local store. */
    @Test
    public void wallFallsBackToStoredYearsWhenServerDown() throws Exception {
        // The first run stores the years and lets the app set up its local store, which the
        // fallback reads later.
        startApp();
        String dead = closedServer();
        // Both the init address and the business server point at a closed port, so the splash and
        // the wall both fail to reach a server.
        System.setProperty("kind.initserver", dead);
        FusionField.setbusiness_server(dead);
        YearContextResponeModel stored = new YearContextResponeModel();
        stored.data.add(new YearContextItemModel());
        stored.data.get(0).issuename = "本年第1期";
        stored.data.get(0).path = DateTimeUtil.getYear();
        // Inserts one issue for the current year under the ids the wall looks up, so the fallback
        // has something to show.
        RaldavanDPYearContextUtil.getInstance().DBInsertYearContext(stored, 84, "", Integer.parseInt(DateTimeUtil.getYear()));
        try {
            Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
            RaldavanKindActivity main = next(RaldavanKindActivity.class);
            assertEquals("本年第1期", issueName(main.findViewById(R.id.pullgridview), 0));
            ListView years = main.findViewById(R.id.raldavan_listview);
            waitFor(() -> years.getAdapter().getCount() == 2);
            assertEquals(2015, years.getAdapter().getItem(0));
            assertEquals(2014, years.getAdapter().getItem(1));
            assertEquals("服务器数据异常", ShadowToast.getTextOfLatestToast());
        } finally {
            // Puts the business server back for later tests, since FusionField keeps it
            // statically.
            FusionField.setbusiness_server(server.base());
        }
    }

    /** Wall rule: a wall closed while another year loads takes no late answer, so the app does not crash. */
    @Test
    public void closedWallIgnoresLateAnswer() {
        // Built directly instead of through startApp so that the test holds the main screen's
        // controller and can destroy it.
        Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
        ActivityController<RaldavanKindActivity> wall = Robolectric.buildActivity(RaldavanKindActivity.class, nextIntent()).setup();
        GridView grid = wall.get().findViewById(R.id.pullgridview);
        ListView years = wall.get().findViewById(R.id.raldavan_listview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3 && years.getChildCount() == 2);
        // Starts loading the second year, then destroys the screen before that answer can arrive.
        years.performItemClick(years.getChildAt(1), 1, 1);
        wall.pause().stop().destroy();
        // The test passes if the late answer is processed without throwing.
        settle();
    }

    /** A wall issue opens the portrait reader, which loads each page small then big by its hash, counts pages and toggles its bars. */
    @Test
    public void readerPagesThroughIssue() {
        RaldavanKindReaderMainActivity reader = openIssue(startApp(), 0, RaldavanKindReaderMainActivity.class);
        ViewPager pager = reader.findViewById(R.id.reader_pager);
        assertEquals(7, pager.getAdapter().getCount());
        // Starts at 1 of 7 on opening.
        assertEquals("1/7", counter(reader, R.id.reader_item_process_container));
        ImageView page = (ImageView) currentPage(pager);
        // 120 is the width of the big image, so small and big have both been loaded by now.
        waitFor(() -> width(page) == 120);
        assertTrue(cached(pageUrl(1503, 1, "small")) && cached(pageUrl(1503, 1, "big")));

        View top = reader.findViewById(R.id.reader_top_container);
        View bottom = reader.findViewById(R.id.reader_bottom_container);
        // One tap shows both bars and a second tap hides them again.
        tap(page);
        waitFor(() -> top.getVisibility() == View.VISIBLE && bottom.getVisibility() == View.VISIBLE);
        tap(page);
        waitFor(() -> top.getVisibility() == View.GONE && bottom.getVisibility() == View.GONE);

        swipe(pager, 1);
        assertEquals("2/7", counter(reader, R.id.reader_item_process_container));
        ImageView second = (ImageView) currentPage(pager);
        waitFor(() -> width(second) == 120 && cached(pageUrl(1503, 2, "big")));
    }

    /** Reader rule: a toll issue gives a guest its free pages and the login prompt; a logged-in non-VIP gets the buy prompt. */
    @Test
    public void tollPagesPromptGuestThenOrdinaryUser() {
        RaldavanKindReaderMainActivity reader = openIssue(startApp(), 1, RaldavanKindReaderMainActivity.class);
        ViewPager pager = reader.findViewById(R.id.reader_pager);
        // A guest sees only the issue's free pages, two here.
        assertEquals(2, pager.getAdapter().getCount());
        // Reaching the last free page brings up the login prompt.
        swipe(pager, 1);
        loginFromPrompt(reader, "xiaoming", "abc123");
        // Swiping away and back lets the logged-in user reach the gate page again, where the
        // result for the new account is shown.
        swipe(pager, -1);
        swipe(pager, 1);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.reader_payinfo_title), dialogText(buy, R.id.clear_cache_dialog_title));
        assertEquals(reader.getString(R.string.reader_payinfo_context), dialogText(buy, R.id.clear_cache_dialog_notice));
        // A logged-in user without VIP still sees only the free pages and is offered the buy
        // prompt.
        assertEquals(2, pager.getAdapter().getCount());
    }

    /** Reader rule: a VIP logged in from the reader's prompt reads past the free pages. */
    @Test
    public void vipReadsPastFreePages() {
        RaldavanKindReaderMainActivity reader = openIssue(startApp(), 1, RaldavanKindReaderMainActivity.class);
        ViewPager pager = reader.findViewById(R.id.reader_pager);
        swipe(pager, 1);
        loginFromPrompt(reader, "vipmama", "vip123");
        swipe(pager, -1);
        swipe(pager, 1);
        // After the VIP login the pager holds all 8 pages.
        assertEquals(8, pager.getAdapter().getCount());
        swipe(pager, 1);
        // reader_index counts from 1, so after moving to position 2 it reads 3.
        assertEquals("3", text(reader, R.id.reader_index));
        ImageView page = (ImageView) currentPage(pager);
        waitFor(() -> width(page) == 120 && cached(pageUrl(1502, 3, "big")));
    }

    /** A double tap, or the landscape setting on a landscape screen, opens the landscape reader with two pages a screen, the odd issue's last screen too;
     *  an issue without pages shows one screen; a VIP paging past the free pages starts no download. */
    @Test
    public void landscapeReaderShowsTwoPages() {
        RaldavanKindReaderMainActivity reader = openIssue(startApp(), 0, RaldavanKindReaderMainActivity.class);
        ViewPager portrait = reader.findViewById(R.id.reader_pager);
        // Waits until both of the first pages have loaded, so the double tap lands on a real page.
        waitFor(() -> width((ImageView) portrait.getChildAt(0)) == 120 && width((ImageView) portrait.getChildAt(1)) == 120);
        View page = currentPage(portrait);
        long t = SystemClock.uptimeMillis();
        // Two taps, each 50 ms long and 100 ms apart, count as a double tap.
        touch(page, t, t, MotionEvent.ACTION_DOWN);
        touch(page, t, t + 50, MotionEvent.ACTION_UP);
        touch(page, t + 100, t + 100, MotionEvent.ACTION_DOWN);
        touch(page, t + 100, t + 150, MotionEvent.ACTION_UP);
        RaldavanKindReaderMainLandscapeActivity land = next(RaldavanKindReaderMainLandscapeActivity.class);
        assertTrue(reader.isFinishing());
        ViewPager pager = land.findViewById(R.id.reader_pager_landscape);
        // Seven pages give 4 screens. The trace below shows page 2 on screen 1 and page 6 on
        // screen 3, so screen 0 holds page 1 and screens 1 to 3 hold pages 2 and 3, 4 and 5, and 6
        // and 7.
        assertEquals(4, pager.getAdapter().getCount());
        swipe(pager, 1);
        assertEquals("2/7", counter(land, R.id.reader_item_process_land_container));
        screenShowsPages(pager, 2);
        swipe(pager, 1);
        swipe(pager, 1);
        screenShowsPages(pager, 6);

        // From here the device is in landscape, so together with the setting switch the wall opens
        // the landscape reader directly.
        RuntimeEnvironment.setQualifiers("+land");
        RaldavanKindSettingActivity settings = Robolectric.buildActivity(RaldavanKindSettingActivity.class).setup().get();
        click(settings, R.id.setting_readerland_switch);
        RaldavanKindActivity main = startApp();
        Intent intent = openIssue(main, 0, RaldavanKindReaderMainLandscapeActivity.class).getIntent();
        ClassContextItemModel empty = intent.getParcelableExtra("classitem");
        // Same intent with a page count of 0. The new landscape reader must still produce one
        // screen.
        empty.count = 0;
        ViewPager none = Robolectric.buildActivity(RaldavanKindReaderMainLandscapeActivity.class, intent.putExtra("classitem", empty))
                .setup().get().findViewById(R.id.reader_pager_landscape);
        waitFor(() -> none.getChildCount() == 1);

        click(main, R.id.left_user_logo);
        logIn(next(RaldavanKindLoginActivity.class), "vipmama", "vip123");
        swipe(openIssue(main, 1, RaldavanKindReaderMainLandscapeActivity.class).findViewById(R.id.reader_pager_landscape), 1);
        // The VIP paged past the free pages of issue 1502, and since @Before cleared the map, a
        // missing key means no download was started.
        assertFalse(FusionField.gMapDownloadIssue.containsKey(1502));
    }

    /** The reader's catalog lists the stored sections and articles; an article returns to the reader at its page. */
    @Test
    public void catalogJumpsToArticlePage() {
        RaldavanKindReaderMainActivity reader = openIssue(startApp(), 0, RaldavanKindReaderMainActivity.class);
        // The catalog screen reads sections from the local store, so the test waits until the
        // reader has stored them.
        waitFor(() -> catalogStored(1503));
        click(reader, R.id.item_reader_bottom_catalog_container);
        RaldavanKindCatalogActivity catalog = next(RaldavanKindCatalogActivity.class);
        ListView list = catalog.findViewById(R.id.activity_menu_listview);
        waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() == 5);
        assertEquals("春天来了", ((TextView) list.getChildAt(0).findViewById(R.id.item_menu_content)).getText().toString());
        // The four leading spaces mark an article under a section, whereas row 0 is a section.
        assertEquals("    柳树发芽", ((TextView) list.getChildAt(2).findViewById(R.id.item_menu_content)).getText().toString());
        tapItem(list, 2);
        assertTrue(catalog.isFinishing());
        // Robolectric does not pass results between separately built activities, so the catalog's
        // result is handed to the reader here.
        shadowOf(reader).receiveResult(catalog.getIntent(), shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
        assertEquals("3", text(reader, R.id.reader_index));
        // The tapped article starts at page 3, which is pager position 2.
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.reader_pager)).getCurrentItem());
    }

    /** The share button hands the share SDK the title, the article the page is in and a URL with the hashes of the shared pages, up to the issue's end. */
    @Test
    public void sharePageSendsArticleAndPageHashes() {
        RaldavanKindReaderMainActivity reader = openIssue(startApp(), 0, RaldavanKindReaderMainActivity.class);
        ViewPager pager = reader.findViewById(R.id.reader_pager);
        waitFor(() -> catalogStored(1503));
        swipe(pager, 1);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.item_reader_bottom_share_container).getVisibility());
        // The share URL is fixed except for the device id and the comma-separated hashes after d=.
        String url = FusionField.getShare_server() + "?p1=84&p2=1503&p3=2015&p4=0&p5=" + FusionField.getDeviceId() + "&d=";
        // On page 2 the shared article covers pages 2 to 4, so three hashes follow.
        assertEquals("小燕子回家\n" + url + hash(1503, 2) + "," + hash(1503, 3) + "," + hash(1503, 4), sharedText(reader));
        for (int page = 3; page <= 7; page++) {
            swipe(pager, 1);
        }
        // After five more swipes the reader is on page 7. The last article is cut at the issue's
        // end, so only page 7's hash follows.
        assertEquals("折一只纸风筝\n" + url + hash(1503, 7), sharedText(reader));
    }

    private static String sharedText(RaldavanKindReaderMainActivity reader) {
        click(reader, R.id.item_reader_bottom_share_container);
        // The share button starts a chooser, and the send intent the SDK built is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(reader.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static <T extends Activity> T openIssue(RaldavanKindActivity main, int position, Class<T> reader) {
        GridView grid = main.findViewById(R.id.pullgridview);
        // The grid needs a child at the position, not just an adapter item, because tapItem clicks
        // the child view.
        waitFor(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() > position);
        tapItem(grid, position);
        return next(reader);
    }

    private static void loginFromPrompt(Activity reader, String user, String password) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.reader_login_title), dialogText(prompt, R.id.clear_cache_dialog_title));
        assertTrue(prompt.findViewById(R.id.clear_cache_dialog_confirm).performClick());
        RaldavanKindLoginActivity login = next(RaldavanKindLoginActivity.class);
        type(login, R.id.login_et_usrname, user);
        type(login, R.id.login_et_usrpasswd, password);
        click(login, R.id.login_btn_login);
        // The login screen finishes once the login succeeds. Its result is then handed to the
        // reader, which is not routed there by itself.
        waitFor(login::isFinishing);
        shadowOf(reader).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The landscape screen shown holds the left page and the one after it, both visible and loaded. */
    private static void screenShowsPages(ViewPager pager, int left) {
        View screen = currentPage(pager);
        ImageView leftPage = screen.findViewById(R.id.item_reader_land_left);
        ImageView rightPage = screen.findViewById(R.id.item_reader_land_right);
        // Checks that the right page is visible, so that the last screen shows two pages as well.
        assertEquals(View.VISIBLE, rightPage.getVisibility());
        waitFor(() -> width(leftPage) == 120 && width(rightPage) == 120);
        assertTrue(cached(pageUrl(1503, left, "big")) && cached(pageUrl(1503, left + 1, "big")));
    }

    /** The page counter as the reader shows it: the texts of its progress bar's labels, joined. */
    private static String counter(Activity reader, int container) {
        ViewGroup bar = reader.findViewById(container);
        StringBuilder shown = new StringBuilder();
        // Joins the texts of the TextView children in child order and skips any other views.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                shown.append(((TextView) bar.getChildAt(i)).getText());
            }
        }
        return shown.toString();
    }

    private static void swipe(ViewPager pager, int direction) {
        int target = pager.getCurrentItem() + direction;
        float w = pager.getWidth();
        // A forward swipe starts at 90% of the width, a back swipe at 10%. Eight moves of 10% each
        // follow, and the finger lifts 80% away. For a width of 480 going forward, that is from
        // 432 to 48.
        float from = direction > 0 ? w * 0.9f : w * 0.1f;
        long t = SystemClock.uptimeMillis();
        touch(pager, t, t, MotionEvent.ACTION_DOWN, from);
        for (int i = 1; i <= 8; i++) {
            touch(pager, t, t + 10 * i, MotionEvent.ACTION_MOVE, from - direction * i * w * 0.1f);
        }
        touch(pager, t, t + 90, MotionEvent.ACTION_UP, from - direction * w * 0.8f);
        // The page index changes as soon as the finger lifts, before the scroll animation ends.
        assertEquals(target, pager.getCurrentItem());
        // Calls computeScroll by hand each round until the scroll rests exactly on the target
        // page's offset.
        waitFor(() -> {
            pager.computeScroll();
            return pager.getScrollX() == target * pager.getWidth();
        });
        pager.computeScroll();
        // Gives the page loads that are posted after settling 100 ms of looper time to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN);
        touch(view, t, t + 50, MotionEvent.ACTION_UP);
    }

    private static void touch(View view, long down, long at, int action) {
        touch(view, down, at, action, view.getWidth() / 2f);
    }

    private static void touch(View view, long down, long at, int action, float x) {
        // Uses the view's vertical centre. recycle returns the event to MotionEvent's pool after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager lays its pages side by side at multiples of its width, so the page whose
            // left edge equals the current offset is the one shown. If none matches, the method
            // throws.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static void tapItem(AdapterView<?> view, int position) {
        // Child indexes count from the first visible row, so the position is shifted by it. The
        // assertion fails if that row is not laid out.
        View child = view.getChildAt(position - view.getFirstVisiblePosition());
        assertNotNull(child);
        view.performItemClick(child, position, view.getItemIdAtPosition(position));
        // Runs the work posted by the click handler before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String issueName(GridView grid, int position) {
        return ((YearContextItemModel) grid.getAdapter().getItem(position)).issuename;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int width(ImageView view) {
        // Gives -1 while the view has no BitmapDrawable, for example a placeholder or nothing at
        // all.
        return view.getDrawable() instanceof BitmapDrawable ? view.getDrawable().getIntrinsicWidth() : -1;
    }

    private static String hash(int issue, int page) {
        // The hash includes the current challenge code, so it only matches the URLs the reader
        // requests in the same session.
        return hashjni.filehash(String.valueOf(issue), "84", page, FusionField.getChallengcode());
    }

    private static String pageUrl(int issue, int page, String size) {
        // Rebuilds the reader's page URL: page server, year 2015, magazine 84, then the issue and
        // the page hash with its size suffix.
        return FusionField.getpage_server() + "2015/84/84-" + issue + "/" + hash(issue, page) + "_" + size + ".mg";
    }

    private static boolean cached(String url) {
        return ImageLoader.getInstance().getDiskCache().get(url).exists();
    }

    private static boolean catalogStored(int issue) {
        // try-with-resources closes the cursor. moveToFirst is true when at least one catalog row
        // exists for the issue.
        try (Cursor c = RaldavanDBHelper.getDB().rawQuery("SELECT 1 FROM catalog WHERE issueid=?", new String[] {String.valueOf(issue)})) {
            return c.moveToFirst();
        }
    }
}

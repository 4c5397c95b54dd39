/*
 * Drives the app end to end under Robolectric against the MagazineServer from AppTestCase,
 * covering favourites, recent reading, whole-issue downloads, connectivity handling and the VIP
 * gate on downloading. Each test starts the app, opens issues from the main wall grid through
 * openIssue, and then checks three layers together: on-screen text and toasts, rows in the app's
 * SQLite tables read through RaldavanDBHelper, and files under the download storage directory.
 * Loading and downloading finish on background threads and only show after the main looper idles,
 * so the helpers wait on grid counts, decoded page images or stored progress. In these tests wall
 * position 0 is issue 1503 and position 1 is issue 1502, each of seven pages.
 */
package com.raldavan.kind;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.TextView;

import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.kind.activity.MagookkindVipStoreActivity;
import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindCollectionActivity;
import com.raldavan.kind.activity.RaldavanKindDownloadActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindReadRecordActivity;
import com.raldavan.kind.activity.RaldavanKindReaderMainActivity;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDBHelper;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind84_15.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends AppTestCase {

    /** The reader's collect button toggles and persists; the collection list opens and deletes favourites. */
    @Test
    public void favouritesToggleAndCollectionListOpensAndDeletes() {
        RaldavanKindActivity main = startApp();
        RaldavanKindReaderMainActivity reader = openIssue(main, 0);
        // The first tap adds the issue to the collection and the second removes it, so after two
        // taps the collection table is back to zero rows.
        click(reader, R.id.item_reader_bottom_collection_container);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        click(reader, R.id.item_reader_bottom_collection_container);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("collection"));
        // A third tap collects again; backing out and opening position 0 in a new reader shows the
        // label is read back from storage, not kept on the old instance.
        click(reader, R.id.item_reader_bottom_collection_container);
        assertEquals("已收藏", text(reader, R.id.item_reader_bottom_collection));
        click(reader, R.id.item_reader_op_back_container);
        assertEquals("已收藏", text(openIssue(main, 0), R.id.item_reader_bottom_collection));
        // Still one row: reopening the reader does not add a duplicate favourite.
        assertEquals(1, rows("collection"));

        click(main, R.id.collectionBtnLayout);
        RaldavanKindCollectionActivity list = next(RaldavanKindCollectionActivity.class);
        GridView grid = list.findViewById(R.id.collection_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1503, ((ClassContextItemModel) grid.getAdapter().getItem(0)).issueid);
        // Outside edit mode a click opens the reader for the item, already marked as collected.
        grid.performItemClick(null, 0, 0);
        assertEquals("已收藏", text(next(RaldavanKindReaderMainActivity.class), R.id.item_reader_bottom_collection));
        // base_tv_config switches the list into edit mode, where the click selects the item
        // instead of opening it; pressing base_tv_config again leads to the delete confirmation,
        // whose button sits outside the activity's views and is found through clickInWindow.
        click(list, R.id.base_tv_config);
        grid.performItemClick(null, 0, 0);
        click(list, R.id.base_tv_config);
        clickInWindow(R.id.item_reader_delete_sure);
        // Deleting updates both the adapter and the table.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, rows("collection"));
    }

    /** Issues opened in the reader are listed newest first, once each; one opens; clear all empties the list. */
    @Test
    public void recentlyReadListsOpenedIssuesOpensAndClears() {
        RaldavanKindActivity main = startApp();
        // Opens positions 0, 1, 0 and backs out each time; the second visit to 0 moves it to the
        // front rather than adding an entry, so the list has two items with 1503 first.
        for (int position : new int[] {0, 1, 0}) {
            click(openIssue(main, position), R.id.item_reader_op_back_container);
        }
        click(main, R.id.recentReadBtnLayout);
        RaldavanKindReadRecordActivity list = next(RaldavanKindReadRecordActivity.class);
        GridView grid = list.findViewById(R.id.recnet_read_record_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1503, ((ClassContextItemModel) grid.getAdapter().getItem(0)).issueid);
        assertEquals(1502, ((ClassContextItemModel) grid.getAdapter().getItem(1)).issueid);
        // Only the intent is checked: the issue travels as the classitem parcelable, and the
        // reader itself is not brought up.
        grid.performItemClick(null, 1, 1);
        assertEquals("2015年第2期", ((ClassContextItemModel) nextIntent().getParcelableExtra("classitem")).issuename);

        // Here base_tv_config asks to clear everything, through an ordinary Dialog rather than a
        // separate window.
        click(list, R.id.base_tv_config);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要清空最近阅读记录吗？", ((TextView) confirm.findViewById(R.id.clear_cache_dialog_notice)).getText().toString());
        confirm.findViewById(R.id.clear_cache_dialog_confirm).performClick();
        // Clearing completes asynchronously, so the adapter count is waited on before the
        // readrecord table is checked.
        waitFor(() -> grid.getAdapter().getCount() == 0);
        assertEquals(0, rows("readrecord"));
        assertEquals("最近阅读记录已清空", ShadowToast.getTextOfLatestToast());
    }

    /** A VIP downloads two issues' pages to storage; the download list shows them newest first, opens one offline, deletes the selected one. */
    @Test
    public void vipDownloadsIssueAndDownloadListOpensOfflineAndDeletes() {
        RaldavanKindActivity main = startApp();
        // Downloading a whole issue needs a VIP, so vipmama logs in first.
        login(main, "vipmama", "vip123");
        for (int position : new int[] {0, 1}) {
            // The download button is pressed only after the reader has displayed decoded pages.
            RaldavanKindReaderMainActivity reader = shown(openIssue(main, position));
            click(reader, R.id.item_reader_botom_opop_container);
            View done = reader.findViewById(R.id.item_reader_botom_opdone_container);
            // The done container turns visible once every page of the issue is saved.
            waitFor(() -> done.getVisibility() == View.VISIBLE);
            click(reader, R.id.item_reader_op_back_container);
        }
        // Pages of an issue are stored in a folder named by its id; seven files is the whole
        // issue, and group_concat giving just "100" shows one download row for 1503, at full
        // progress.
        File dir = new File(RaldavanDownLoadManager.getStorageDirectory() + "/1503");
        assertEquals(7, dir.list().length);
        assertEquals("100", DatabaseUtils.stringForQuery(RaldavanDBHelper.getDB(), "SELECT group_concat(progress) FROM download WHERE issueid=1503", null));

        // Null removes the active network, so everything below runs offline.
        network(null);
        click(main, R.id.downloadBtnLayout);
        RaldavanKindDownloadActivity list = next(RaldavanKindDownloadActivity.class);
        GridView grid = list.findViewById(R.id.downloadGridview);
        // Newest first: the issue from position 1, downloaded last, is listed before 1503.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("2015年第2期", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_download_name)).getText().toString());
        assertEquals("2015年第3期", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_download_name)).getText().toString());
        assertEquals("已下载100%", shownProgress(grid));
        // The toast log is cleared so the later assertNull proves the offline reader raised no
        // toast at all.
        ShadowToast.reset();
        grid.performItemClick(null, 1, 1);
        Intent open = nextIntent();
        // from=1 tells the reader it was opened from the download list.
        assertEquals(1, open.getIntExtra("from", 0));
        // The page server is pointed at a loopback port the test does not serve, so the two
        // decoded pages that shown waits for can only come from storage.
        FusionField.setpage_server("http://127.0.0.1:1/page/");
        RaldavanKindReaderMainActivity offline = shown(Robolectric.buildActivity(RaldavanKindReaderMainActivity.class, open).setup().get());
        // The count label shows the seven stored pages.
        assertEquals("/7", text(offline, R.id.reader_count));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Edit mode, select position 1 (issue 1503), then confirm the delete.
        click(list, R.id.base_tv_config);
        grid.performItemClick(null, 1, 1);
        click(list, R.id.base_tv_config);
        clickInWindow(R.id.item_reader_delete_sure);
        // One row remains for the other issue and the list screen closes; the folder is emptied in
        // the background, hence the wait on its file count.
        assertEquals(1, rows("download"));
        assertTrue(list.isFinishing());
        waitFor(() -> dir.list().length == 0);
    }

    /** Connectivity broadcasts keep isNetworkConnect; the reader warns off Wi-Fi and refuses to download offline. */
    @Test
    public void networkBroadcastKeepsStateAndReaderWarnsOrRefuses() {
        RaldavanKindActivity main = startApp();
        login(main, "vipmama", "vip123");
        // Reset first so the toast checked is the one raised when the reader opens on a network
        // that is not Wi-Fi.
        ShadowToast.reset();
        RaldavanKindReaderMainActivity reader = openIssue(main, 0);
        assertEquals("当前不是WiFi网络，请注意流量", ShadowToast.getTextOfLatestToast());
        // The broadcast is handled within network's looper idle, so the flag is already false when
        // checked.
        network(null);
        assertFalse(FusionField.isNetworkConnect);
        click(reader, R.id.item_reader_botom_opop_container);
        assertEquals("网络未连接，无法下载", ShadowToast.getTextOfLatestToast());
        // settle gives any stray download request time to run before checking that no row and no
        // folder exist.
        settle();
        assertEquals(0, rows("download"));
        assertFalse(new File(RaldavanDownLoadManager.getStorageDirectory() + "/1503").exists());

        // A connected Wi-Fi NetworkInfo sets the flag again, and reopening the issue now raises no
        // warning toast.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(FusionField.isNetworkConnect);
        ShadowToast.reset();
        click(reader, R.id.item_reader_op_back_container);
        openIssue(main, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a paused download stops saving pages, its stored progress shows as the percentage (beside a finished one), and resume completes it. */
    @Test
    public void downloadPausesWithStoredProgressAndResumes() throws Exception {
        // Issue 1502 is downloaded fully first, so the list later shows a finished item beside the
        // paused one.
        RaldavanKindActivity main = startApp();
        login(main, "vipmama", "vip123");
        RaldavanKindReaderMainActivity first = shown(openIssue(main, 1));
        click(first, R.id.item_reader_botom_opop_container);
        waitFor(() -> first.findViewById(R.id.item_reader_botom_opdone_container).getVisibility() == View.VISIBLE);
        click(first, R.id.item_reader_op_back_container);
        // Requests for pages 3 to 7 of issue 1503 block on this semaphore, so only pages 1 and 2
        // can be stored before the pause.
        Semaphore release = new Semaphore(0);
        Set<String> held = new HashSet<>();
        for (int page = 3; page <= 7; page++) {
            // Builds the file names the app requests, from gReshash.filehash of issue, app type
            // id, page and challenge code plus _big.mg, so the gate can recognise held pages.
            held.add(FusionField.gReshash.filehash("1503", String.valueOf(AppHelper.getAppTypeId()), page, FusionField.getChallengcode()) + "_big.mg");
        }
        String pages = FusionField.getpage_server();
        // A pass-through HTTP server on a free loopback port: each request is fetched from the
        // MagazineServer at the same path and relayed, except that held pages first wait for a
        // permit; the cached thread pool lets held requests block without stalling others.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", ex -> {
            String path = ex.getRequestURI().getRawPath();
            if (held.contains(path.substring(path.lastIndexOf('/') + 1))) {
                release.acquireUninterruptibly();
            }
            byte[] body;
            try (InputStream in = new URL(server.base() + path).openStream()) {
                body = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gate.start();
        try {
            // Only the page server is redirected through the gate; the other servers still point
            // at the MagazineServer.
            FusionField.setpage_server(pages.replace(server.base(), "http://127.0.0.1:" + gate.getAddress().getPort()));
            RaldavanKindReaderMainActivity reader = shown(openIssue(main, 0));
            click(reader, R.id.item_reader_botom_opop_container);
            // 2 of 7 pages stored gives 200/7 = 28 after rounding down, while the label still
            // reads as downloading.
            waitFor(() -> progress() == 28 && text(reader, R.id.item_reader_bottom_download_text).equals("下载中"));
            // A second press pauses, and the label changes to the resume text.
            click(reader, R.id.item_reader_botom_opop_container);
            assertEquals("继续下载", text(reader, R.id.item_reader_bottom_download_text));
            // After the release one more page is saved and no others: 3 of 7 gives 300/7 = 42, and
            // after settle the folder still holds three files and progress stays at 42.
            release.release(10);
            waitFor(() -> progress() == 42);
            settle();
            File dir = new File(RaldavanDownLoadManager.getStorageDirectory() + "/1503");
            assertEquals(3, dir.list().length);
            assertEquals(42, progress());

            click(main, R.id.downloadBtnLayout);
            RaldavanKindDownloadActivity list = next(RaldavanKindDownloadActivity.class);
            GridView grid = list.findViewById(R.id.downloadGridview);
            assertEquals("已下载42%", shownProgress(grid));
            // getView(0, finished, grid) recycles the view built for the finished item, checking
            // that the adapter turns the downloading overlay back on.
            View finished = grid.getAdapter().getView(1, null, grid);
            assertEquals(View.VISIBLE, grid.getAdapter().getView(0, finished, grid).findViewById(R.id.item_downloading_bg).getVisibility());
            // Resume from the reader, which is still alive behind the list.
            click(reader, R.id.item_reader_botom_opop_container);
            assertEquals("下载中", text(reader, R.id.item_reader_bottom_download_text));
            // Completion reaches 100 with all seven files and still one row per issue, and the
            // open list now shows the full percentage.
            waitFor(() -> progress() == 100);
            assertEquals(7, dir.list().length);
            assertEquals(2, rows("download"));
            assertEquals("已下载100%", shownProgress(grid));
        } finally {
            // Extra permits free any gate thread still blocked; the gate is stopped and the page
            // server restored, because FusionField state is static and survives into later tests.
            release.release(10);
            gate.stop(0);
            FusionField.setpage_server(pages);
        }
    }

    /** Rule: the reader's download button asks a guest to log in and a logged-in non-VIP to buy VIP. */
    @Test
    public void downloadButtonAsksGuestToLogInAndNonVipToBuy() {
        RaldavanKindActivity main = startApp();
        RaldavanKindReaderMainActivity reader = openIssue(main, 0);
        // As a guest the button shows a dialog whose confirm opens the login screen; logIn waits
        // for it to finish, returning to the same reader.
        click(reader, R.id.item_reader_botom_opop_container);
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_cache_dialog_confirm).performClick();
        logIn(next(RaldavanKindLoginActivity.class), "xiaoming", "abc123");

        // xiaoming is logged in but not a VIP, so the same button now offers VIP; confirming
        // starts the VIP store with vipfrom=1.
        click(reader, R.id.item_reader_botom_opop_container);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals("下载整期杂志需要VIP会员，现在开通VIP吗？", ((TextView) buy.findViewById(R.id.clear_cache_dialog_notice)).getText().toString());
        buy.findViewById(R.id.clear_cache_dialog_confirm).performClick();
        Intent store = nextIntent();
        assertEquals(MagookkindVipStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(1, store.getIntExtra("vipfrom", 0));
    }

    /**
     * Waits until the wall holds its three issues, clicks the position and returns the reader that
     * the click started.
     */
    private static RaldavanKindReaderMainActivity openIssue(RaldavanKindActivity main, int position) {
        GridView grid = main.findViewById(R.id.pullgridview);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        grid.performItemClick(null, position, position);
        return next(RaldavanKindReaderMainActivity.class);
    }

    /**
     * Waits until the pager has two ImageView children, each showing a decoded bitmap 120 pixels
     * wide, as the test pages are, so the reader has really displayed pages and not placeholders.
     */
    private static RaldavanKindReaderMainActivity shown(RaldavanKindReaderMainActivity reader) {
        ViewGroup pager = reader.findViewById(R.id.reader_pager);
        waitFor(() -> pager.getChildCount() == 2 && IntStream.range(0, 2).mapToObj(i -> ((ImageView) pager.getChildAt(i)).getDrawable())
                .allMatch(d -> d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 120));
        return reader;
    }

    /**
     * Login is reached from the main screen's user logo.
     */
    private static void login(RaldavanKindActivity main, String user, String password) {
        click(main, R.id.left_user_logo);
        logIn(next(RaldavanKindLoginActivity.class), user, password);
    }

    /**
     * Sets the shadow ConnectivityManager's active network (null for none), sends
     * CONNECTIVITY_ACTION and idles the main looper, so receivers have run before the caller
     * checks state.
     */
    private static void network(NetworkInfo info) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches attached windows from the most recently added back, since the delete confirmation
     * is not in the activity's view tree; fails when no window has the id.
     */
    private static void clickInWindow(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null) {
                assertTrue(v.performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no window shows " + id);
    }

    /**
     * Progress text of the first grid item, from a view the adapter builds fresh on each call.
     */
    private static String shownProgress(GridView grid) {
        return ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.downloading_progress_tv)).getText().toString();
    }

    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(RaldavanDBHelper.getDB(), table);
    }

    /**
     * Largest stored progress of issue 1503 in percent, 0 while no download row exists.
     */
    private static int progress() {
        return (int) DatabaseUtils.longForQuery(RaldavanDBHelper.getDB(), "SELECT ifnull(max(progress), 0) FROM download WHERE issueid=1503", null);
    }
}

/*
 * Drives the settings screen and what is reached from it under Robolectric against the
 * MagazineServer: the landscape reader switch, cache clearing, update check, the about and
 * agreement web pages, feedback posting, usage log upload and the back-to-exit rule. Tests reach
 * settings through openSettings from the main screen, then check widget text, toasts, the latest
 * Dialog, files on disk and what the server recorded. Tests that point FusionField servers or the
 * kind.initserver property elsewhere set them back, because static state survives between tests.
 * The usage log tests compare the log table, read through RaldavanDBHelper, with the uploads the
 * server received.
 */
package com.raldavan.kind;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.raldavan.kind.activity.MagookkindAboutActivity;
import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindFeedBackActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindRegisterActivity;
import com.raldavan.kind.activity.RaldavanKindSettingActivity;
import com.raldavan.kind.activity.RaldavanKindSplashActivity;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.Constants;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDBHelper;
import com.raldavan.kind.model.LogModel;
import com.raldavan.kind84_15.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /** Landscape switch on and off persists, cache size shown and cleared once, update check, about, six title taps. */
    @Test
    public void settingsFromSideMenu() throws Exception {
        RaldavanKindActivity main = startApp();
        // Waits until every wall cover is in the image cache, then plants a one-byte file so
        // clearing has a known file to delete.
        File cache = coversCached(main);
        File planted = new File(cache, "planted");
        Files.write(planted.toPath(), new byte[1]);
        RaldavanKindSettingActivity settings = openSettings(main);
        // The cache label starts as the placeholder string and is replaced when the size has been
        // computed in the background; that size is kept for the success toast.
        waitFor(() -> !text(settings, R.id.setting_clear_tick).equals(settings.getString(R.string.settings_cache_size)));
        String size = text(settings, R.id.setting_clear_tick);

        // Both taps go to the same settings screen; a fresh settings screen opened after each
        // shows that the stored flag decides the switch image.
        click(settings, R.id.setting_readerland_switch);
        assertTrue(FusionField.getReaderLandFlag());
        assertEquals(R.drawable.btn_switch_open, switchImage(openSettings(main)));
        click(settings, R.id.setting_readerland_switch);
        assertFalse(FusionField.getReaderLandFlag());
        assertEquals(R.drawable.btn_switch_close, switchImage(openSettings(main)));

        // Confirming deletes the cache, planted file included, resets the label to the placeholder
        // and toasts the size that was freed.
        click(settings, R.id.setting_clear_cache_container);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.clear_cache_dialog_confirm).performClick();
        waitFor(() -> text(settings, R.id.setting_clear_tick).equals(settings.getString(R.string.settings_cache_size)));
        assertEquals(settings.getString(R.string.clear_cache_success, size), ShadowToast.getTextOfLatestToast());
        assertFalse(planted.exists());
        // A second clear with nothing cached opens no new dialog and only toasts that the cache is
        // empty.
        Dialog cleared = ShadowDialog.getLatestDialog();
        click(settings, R.id.setting_clear_cache_container);
        assertSame(cleared, ShadowDialog.getLatestDialog());
        assertEquals(settings.getString(R.string.clear_cache_null), ShadowToast.getTextOfLatestToast());

        click(settings, R.id.setting_about_container);
        next(MagookkindAboutActivity.class);
        click(settings, R.id.setting_check_update_container);
        // The update message appears in the dialog captured after clearing, the same instance,
        // until the server answers that no update is needed.
        assertEquals(settings.getString(R.string.update_message), text(cleared, R.id.id_progressdialog_textview));
        waitFor(() -> settings.getString(R.string.update_noneed).equals(ShadowToast.getTextOfLatestToast()));

        click(settings, R.id.setting_about_container);
        Intent about = nextIntent();
        assertEquals(MagookkindAboutActivity.class.getName(), about.getComponent().getClassName());
        // The about intent carries userbehaviour 512.
        assertEquals(512, about.getIntExtra("userbehaviour", 0));

        // Five title taps change nothing; the sixth opens a dialog with the clear-download prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 5; i++) {
            click(settings, R.id.base_tv_title);
        }
        assertSame(before, ShadowDialog.getLatestDialog());
        click(settings, R.id.base_tv_title);
        assertEquals(settings.getString(R.string.clear_down_dialog_content),
                text(ShadowDialog.getLatestDialog(), R.id.clear_cache_dialog_notice));
    }

    /** Settings "about" and the register screen's agreement link load their pages in the web view. */
    @Test
    public void aboutAndAgreementPages() {
        RaldavanKindActivity main = startApp();
        click(openSettings(main), R.id.setting_about_container);
        MagookkindAboutActivity about = next(MagookkindAboutActivity.class);
        assertEquals(about.getString(R.string.about), text(about, R.id.base_tv_title));
        // The about URL is built from the server base, the app type id and .html, while the
        // agreement below has a fixed path.
        assertEquals(server.base() + "/html/about/about_" + AppHelper.getAppTypeId() + ".html", loadedUrl(about));

        // The agreement is reached through login, register and the register screen's attention
        // link, and reuses the about activity with another title.
        click(main, R.id.left_user_logo);
        RaldavanKindLoginActivity login = next(RaldavanKindLoginActivity.class);
        click(login, R.id.login_tv_register);
        RaldavanKindRegisterActivity register = next(RaldavanKindRegisterActivity.class);
        click(register, R.id.register_tv_attention);
        MagookkindAboutActivity agreement = next(MagookkindAboutActivity.class);
        assertEquals(agreement.getString(R.string.protocol), text(agreement, R.id.base_tv_title));
        assertEquals(server.base() + "/html/useragreement/index.html", loadedUrl(agreement));
    }

    /** Settings' feedback row opens the registered feedback screen, which posts the text and, on success, shows it. */
    @Test
    public void feedbackIsSent() throws Exception {
        RaldavanKindFeedBackActivity fb = openFeedback(startApp());
        // The nanoTime suffix makes the text unique, so the last feedback the server recorded can
        // be matched to this test.
        String said = "希望多一些恐龙故事 " + System.nanoTime();
        // Surrounding spaces are added to check that the text is trimmed before it is sent and
        // shown.
        type(fb, R.id.feedback_context, "  " + said + " ");
        click(fb, R.id.feedback_btn_commit);
        waitFor(() -> fb.findViewById(R.id.feedback_success_notice).getVisibility() == View.VISIBLE);
        assertEquals(said, text(fb, R.id.feedback_success_notice));
        // On success the input area is hidden and the sent text is shown in its place.
        assertEquals(View.GONE, fb.findViewById(R.id.feedback_context_container).getVisibility());
        assertEquals(fb.getString(R.string.feedback_notice_commit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(said, server.feedbacks().get(server.feedbacks().size() - 1));
    }

    /** Feedback rules: blank text is not sent; unreachable server and a refusal each show their message. */
    @Test
    public void feedbackBlankUnreachableOrRefused() throws Exception {
        RaldavanKindActivity main = startApp();
        // The business server is saved here and set back in finally, since FusionField keeps it in
        // static state.
        String business = FusionField.getbusiness_server();
        try {
            RaldavanKindFeedBackActivity fb = openFeedback(main);
            int sent = server.feedbacks().size();
            // Whitespace only: settle gives any request time to arrive, yet the server count is
            // unchanged and the input stays visible.
            type(fb, R.id.feedback_context, "   ");
            click(fb, R.id.feedback_btn_commit);
            settle();
            assertEquals(sent, server.feedbacks().size());
            assertEquals(View.VISIBLE, fb.findViewById(R.id.feedback_context_container).getVisibility());

            // A loopback port with nothing listening makes the post fail to connect, giving the
            // net_error toast.
            FusionField.setbusiness_server(closedServer());
            type(fb, R.id.feedback_context, "离线反馈");
            click(fb, R.id.feedback_btn_commit);
            waitFor(() -> fb.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));

            // A path the server does not handle lets the post reach the server without being
            // accepted: failure toast, no success notice and no feedback stored.
            FusionField.setbusiness_server(server.base() + "/missing");
            click(fb, R.id.feedback_btn_commit);
            waitFor(() -> fb.getString(R.string.feedback_notice_commit_failure)
                    .equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, fb.findViewById(R.id.feedback_success_notice).getVisibility());
            assertEquals(sent, server.feedbacks().size());
        } finally {
            FusionField.setbusiness_server(business);
        }
    }

    /** Screens record usage; the next start writes the records to the log file, uploads them and clears records and file. */
    @Test
    public void usageLogUploadedAtNextStart() throws Exception {
        // Returns only after the start's own upload, so the records checked next come from this
        // run.
        RaldavanKindActivity main = startAndUpload();
        openSettings(main);
        // Opening settings writes a record containing |27|In| to the log table.
        assertTrue(logs().toString(), logs().stream().anyMatch(l -> l.contains("|27|In|")));

        int uploads = server.logUploads().size();
        Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
        // Waiting also until no |27| record remains shows the table is emptied after upload, and
        // the file at Constants.LOG_SAVE_PATH is deleted too.
        waitFor(() -> server.logUploads().size() > uploads && logs().stream().noneMatch(l -> l.contains("|27|")));
        String uploaded = server.logUploads().get(uploads);
        assertTrue(uploaded, uploaded.contains("|27|In|"));
        assertFalse(new File(Constants.LOG_SAVE_PATH).exists());
    }

    /** Usage log rule: a start with the server unreachable keeps the records; the next good start uploads them. */
    @Test
    public void usageLogKeptWhenServerUnreachable() throws Exception {
        RaldavanKindActivity main = startAndUpload();
        openSettings(main);
        int uploads = server.logUploads().size();
        // App start is pointed at a closed port: the splash still starts the next screen and
        // toasts net_error, and after settle no upload has arrived and the record is kept.
        System.setProperty("kind.initserver", closedServer());
        Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
        nextIntent();
        assertEquals(main.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(uploads, server.logUploads().size());
        assertTrue(logs().stream().anyMatch(l -> l.contains("|27|In|")));

        // With the property pointing back at the server, the next start uploads the kept record.
        System.setProperty("kind.initserver", server.base());
        Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
        waitFor(() -> server.logUploads().size() > uploads && logs().stream().noneMatch(l -> l.contains("|27|")));
        assertTrue(server.logUploads().get(uploads).contains("|27|In|"));
    }

    /** Back on the main screen asks to press again; the second press finishes the app. */
    @Test
    public void backTwiceExits() {
        RaldavanKindActivity main = startApp();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press calls System.exit; this SecurityManager turns exit into a
        // SecurityException the test can catch, lets every other permission check pass, and is
        // swapped back out in finally.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("the second press did not exit");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The exception stopped everything after exit, so finish must have been called before it.
        assertTrue(main.isFinishing());
    }

    private static RaldavanKindSettingActivity openSettings(RaldavanKindActivity main) {
        click(main, R.id.settingBtnLayout);
        return next(RaldavanKindSettingActivity.class);
    }

    /**
     * Covers are cached under magookcache in the app's own cache directory; waits for one file per
     * wall item and no .tmp file, so every write is complete.
     */
    private static File coversCached(RaldavanKindActivity main) {
        File cache = StorageUtils.getOwnCacheDirectory(AppHelper.appContext, "/magookcache");
        int covers = ((GridView) main.findViewById(R.id.pullgridview)).getAdapter().getCount();
        waitFor(() -> cache.list() != null && cache.list().length == covers
                && Arrays.stream(cache.list()).noneMatch(n -> n.endsWith(".tmp")));
        return cache;
    }

    /**
     * The resource id the switch drawable was created from tells the open and closed images apart.
     */
    private static int switchImage(RaldavanKindSettingActivity settings) {
        return shadowOf(((ImageView) settings.findViewById(R.id.setting_readerland_switch)).getDrawable())
                .getCreatedFromResId();
    }

    private static String loadedUrl(MagookkindAboutActivity about) {
        WebView web = (WebView) ((ViewGroup) about.findViewById(R.id.about_scroller_container)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * getActivityInfo throws NameNotFoundException when the feedback activity is not declared, so
     * registration is checked before navigating to it.
     */
    private static RaldavanKindFeedBackActivity openFeedback(RaldavanKindActivity main) throws Exception {
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), RaldavanKindFeedBackActivity.class), 0));
        click(openSettings(main), R.id.setting_feedback_container);
        return next(RaldavanKindFeedBackActivity.class);
    }

    /**
     * Waits for the upload made by this start and for its |1|In| record to leave the table, so
     * later counts start from an emptied log.
     */
    private RaldavanKindActivity startAndUpload() {
        int uploads = server.logUploads().size();
        RaldavanKindActivity main = startApp();
        waitFor(() -> server.logUploads().size() > uploads && logs().stream().noneMatch(l -> l.contains("|1|In|")));
        return main;
    }

    /**
     * Each row's json column is read as a LogModel and kept in its string form, in id order.
     */
    private static List<String> logs() {
        List<String> out = new ArrayList<String>();
        for (LogModel m : RaldavanDBHelper.queryList("SELECT json FROM log ORDER BY id", null, LogModel.class)) {
            out.add(m.toString());
        }
        return out;
    }

    /**
     * Reads text from a view in a dialog, as the inherited text does for activities.
     */
    private static String text(Dialog d, int id) {
        return ((android.widget.TextView) d.findViewById(id)).getText().toString();
    }
}

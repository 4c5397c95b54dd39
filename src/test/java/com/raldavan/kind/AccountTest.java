/*
 * Drives the account screens end to end under Robolectric: register, password reset and change,
 * login, mobile binding, profile edits and logout, plus the checks each screen makes on its input.
 * Tests tap views and type into fields, then read error lines, toasts and stored preferences. The
 * main field keeps the main screen between fromHead calls within a test. Helpers chain as
 * register, verify, enterCode and setPassword, each taking up the activity the previous tap
 * started. Screens started for a result are built by hand from the started intent, and their
 * result is handed back with receiveResult.
 */
package com.raldavan.kind;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindModifyPasswordActivity;
import com.raldavan.kind.activity.RaldavanKindNickActivity;
import com.raldavan.kind.activity.RaldavanKindRegisterActivity;
import com.raldavan.kind.activity.RaldavanKindSetPasswordActivity;
import com.raldavan.kind.activity.RaldavanKindSplashActivity;
import com.raldavan.kind.activity.RaldavanKindUserInfoActivity;
import com.raldavan.kind.activity.RaldavanKindVerifyMobileActivity;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;
import com.raldavan.util.MD5;
import com.raldavan.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /**
     * Null at the start of every test, because JUnit makes a new instance per test method.
     * fromHead builds it once and resumes it on later calls.
     */
    private ActivityController<RaldavanKindActivity> main;

    /** Register from the login screen; the login screen comes back filled with the new account. */
    @Test
    public void registerEndsOnPrefilledLogin() {
        // A new random 139 number per test, so registering does not hit a number already taken by
        // an earlier test or by the fixed 138 numbers the other tests use.
        String mobile = newMobile();
        RaldavanKindLoginActivity login = register(fromHead(RaldavanKindLoginActivity.class), mobile, "kid123");
        assertEquals(mobile, text(login, R.id.login_et_usrname));
        assertEquals("kid123", text(login, R.id.login_et_usrpasswd));
        assertEquals(str(R.string.register_success), ShadowToast.getTextOfLatestToast());
    }

    /** "Forgot password" resets it with reason reset, and the new password logs in. */
    @Test
    public void resetPasswordThenNewOneLogsIn() {
        String mobile = newMobile();
        RaldavanKindLoginActivity login = register(fromHead(RaldavanKindLoginActivity.class), mobile, "old111");
        click(login, R.id.login_tv_forget_pwd);
        RaldavanKindRegisterActivity find = next(RaldavanKindRegisterActivity.class);
        // The register screen's title, inside its included title bar, shows which mode the
        // forgot-password tap opened.
        assertEquals(str(R.string.password_find), text(find.findViewById(R.id.register_title), R.id.base_tv_title));
        verify(find, mobile);
        login = setPassword("new222");
        assertEquals(str(R.string.find_pwd_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new222", text(login, R.id.login_et_usrpasswd));
        logIn(login, mobile, "new222");
        assertTrue(FusionField.getIsLogined());
    }

    /** Log in from the side menu head; the user and VIP date are stored, the menu shows nick and VIP mark. */
    @Test
    public void loginStoresUserAndMenuShowsNickAndVip() {
        logIn(fromHead(RaldavanKindLoginActivity.class), "vipmama", "vip123");
        assertTrue(FusionField.getIsLogined());
        // These values belong to the vipmama account: id 1001, phone 13800000001, and VIP end date
        // 20991231 in yyyyMMdd form.
        assertEquals(1001, PreferenceUtils.getInt("userid", 0));
        assertEquals("13800000001", PreferenceUtils.getString("phonenum", ""));
        // Only inequality is checked here. passwordChecks stores MD5.md5 of a password under this
        // key, and the change-password screen compares against that.
        assertNotEquals("vip123", PreferenceUtils.getString("userpassword", ""));
        assertEquals(20991231, FusionField.getUserRoleEndtate());
        // Resuming lets the main screen redraw its side menu for the new login. Idling the main
        // looper runs anything it posted before the views are read.
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("贝贝妈妈", text(main.get(), R.id.left_username));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.left_vip).getVisibility());
    }

    /** An account without mobile is sent to binding (reason bundle, with its user id), then logs in. */
    @Test
    public void accountWithoutMobileBindsOneThenLogsIn() {
        String mobile = newMobile();
        RaldavanKindLoginActivity login = fromHead(RaldavanKindLoginActivity.class);
        type(login, R.id.login_et_usrname, "nomobile");
        type(login, R.id.login_et_usrpasswd, "pass123");
        // The account has no mobile, so the login tap opens the register screen in binding mode
        // instead of logging in.
        click(login, R.id.login_btn_login);
        RaldavanKindRegisterActivity bind = next(RaldavanKindRegisterActivity.class);
        assertEquals(str(R.string.fix_mobile), text(bind.findViewById(R.id.register_title), R.id.base_tv_title));
        // The error line also serves as a notice that carries the account name.
        assertTrue(text(bind, R.id.register_error_content).contains("nomobile"));
        verify(bind, mobile);
        login = next(RaldavanKindLoginActivity.class);
        assertEquals(str(R.string.bundle_mobile_success), ShadowToast.getTextOfLatestToast());
        assertEquals(mobile, text(login, R.id.login_et_usrname));
        // There is no typing here: the login goes through only if the screen already holds the
        // bound mobile and the password.
        click(login, R.id.login_btn_login);
        waitFor(login::isFinishing);
        assertEquals(mobile, PreferenceUtils.getString("phonenum", ""));
        // The id is still 1003, so logging in with the new mobile reaches the account that was
        // bound, not a new one.
        assertEquals(1003, PreferenceUtils.getInt("userid", 0));
    }

    /** User info shows the account; nick, email and sex are posted, a refused one is not kept; logout clears the login. */
    @Test
    public void userInfoEditsProfileAndLogsOut() throws Exception {
        String mobile = newMobile();
        RaldavanKindUserInfoActivity info = registeredAndLoggedIn(mobile, "pw1234");
        assertEquals(mobile, text(info, R.id.userinfo_username));
        assertEquals(mobile, text(info, R.id.userinfo_tv_mobile));
        // A freshly registered account has no email, so the placeholder text shows.
        assertEquals(str(R.string.userinfo_email_undefine), text(info, R.id.userinfo_tv_email));
        edit(info, R.id.userinfo_nick_container, "小兔", str(R.string.userinfo_commit_success));
        assertEquals("小兔", text(info, R.id.userinfo_tv_nick));
        String ids = FusionField.getids_server();
        // A closed server makes the next post fail with net_error. The original setting is put
        // back right after, so the email and sex posts succeed.
        FusionField.setids_server(closedServer());
        edit(info, R.id.userinfo_nick_container, "大熊", str(R.string.net_error));
        FusionField.setids_server(ids);
        // Both the label and the stored nick keep the last accepted value, 小兔, after 大熊 is
        // refused.
        assertEquals("小兔", text(info, R.id.userinfo_tv_nick));
        assertEquals("小兔", PreferenceUtils.getString("nick", ""));
        edit(info, R.id.userinfo_email_container, "tu@example.com", str(R.string.userinfo_commit_success));
        assertEquals("tu@example.com", text(info, R.id.userinfo_tv_email));
        // Clears the success toast left by the email edit; otherwise the wait below could pass
        // before the sex post gets its answer.
        ShadowToast.reset();
        click(info, R.id.userinfo_sex_container);
        // The sex picker is a dialog, so it is found as the latest dialog rather than through the
        // activity's views.
        ShadowDialog.getLatestDialog().findViewById(R.id.item_dialog_sex_female_container).performClick();
        waitFor(() -> str(R.string.userinfo_commit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(str(R.string.userinfo_sex_female), text(info, R.id.userinfo_tv_sex));
        RaldavanKindLoginActivity login = logout(info);
        assertFalse(FusionField.getIsLogined());
        assertFalse(PreferenceUtils.isContainKey("userpassword"));
        // Logging in again fetches the profile back: nick, email, and sex stored as 2 after female
        // was picked.
        logIn(login, mobile, "pw1234");
        assertEquals("小兔", PreferenceUtils.getString("nick", ""));
        assertEquals("tu@example.com", PreferenceUtils.getString("email", ""));
        assertEquals(2, PreferenceUtils.getInt("sex", 0));
    }

    /** Change password from user info (reason change), twice in one session; the newest password logs in, the first one no more. */
    @Test
    public void changePasswordThenNewOneLogsIn() {
        String mobile = newMobile();
        RaldavanKindUserInfoActivity info = registeredAndLoggedIn(mobile, "first1");
        String[] passwords = {"first1", "second2", "third3"};
        // Rounds i = 1 and i = 2 change first1 to second2, then second2 to third3, each typing the
        // previous password as the old one.
        for (int i = 1; i < passwords.length; i++) {
            click(info, R.id.userinfo_modify_pwd_container);
            RaldavanKindModifyPasswordActivity modify = next(RaldavanKindModifyPasswordActivity.class);
            type(modify, R.id.modify_password_et_old_pwd, passwords[i - 1]);
            type(modify, R.id.modify_password_et_new_pwd, passwords[i]);
            type(modify, R.id.modify_password_et_new_pwd_confirm, passwords[i]);
            click(modify, R.id.modify_password_btn_confirm);
            // The modify screen finishes itself on success, and the wait looks for that before
            // reading the toast.
            waitFor(modify::isFinishing);
            assertEquals(str(R.string.modify_pwd_success), ShadowToast.getTextOfLatestToast());
        }
        RaldavanKindLoginActivity login = logout(info);
        type(login, R.id.login_et_usrname, mobile);
        type(login, R.id.login_et_usrpasswd, "first1");
        click(login, R.id.login_btn_login);
        // This text is the server's answer, not a string resource. The original password no longer
        // works after two changes.
        waitFor(() -> "用户名或密码错误".equals(text(login, R.id.login_error_content)));
        logIn(login, mobile, "third3");
        assertTrue(FusionField.getIsLogined());
    }

    /** Rule: the login screen refuses empty fields, shows the server's message for a wrong password and its own when unreachable. */
    @Test
    public void loginRefusals() throws Exception {
        RaldavanKindLoginActivity login = fromHead(RaldavanKindLoginActivity.class);
        type(login, R.id.login_et_usrname, "vipmama");
        // Only the user name is filled in, so the empty-field rule fires.
        click(login, R.id.login_btn_login);
        assertEquals(str(R.string.login_usr_passwd_null), text(login, R.id.login_error_content));
        type(login, R.id.login_et_usrpasswd, "vip999");
        click(login, R.id.login_btn_login);
        // The wrong password vip999 gets the server's own message in the error line.
        waitFor(() -> "用户名或密码错误".equals(text(login, R.id.login_error_content)));
        String ids = FusionField.getids_server();
        FusionField.setids_server(closedServer());
        // finally puts the server setting back even if the wait fails, so the assertions after it
        // see the original server.
        try {
            type(login, R.id.login_et_usrpasswd, "vip123");
            click(login, R.id.login_btn_login);
            waitFor(() -> str(R.string.net_error).equals(text(login, R.id.login_error_content)));
        } finally {
            FusionField.setids_server(ids);
        }
        assertFalse(FusionField.getIsLogined());
        assertFalse(login.isFinishing());
    }

    /** Rule: the register screen takes only 11 digits starting with 1; binding shows its notice again afterwards. */
    @Test
    public void mobileNumberCheck() {
        Activity reg = Robolectric.buildActivity(RaldavanKindRegisterActivity.class,
                new Intent().putExtra("userbehaviour", 2)).setup().get();
        // The cases are empty, 10 digits, 12 digits, and 11 digits starting with 2. Each must show
        // the error and start nothing.
        for (String bad : new String[] {"", "1380000000", "138000000011", "23800000001"}) {
            type(reg, R.id.register_et_mobile, bad);
            click(reg, R.id.register_next_step);
            assertEquals(str(R.string.register_mobile_error), text(reg, R.id.register_error_content));
            // getNextStartedActivity also removes the intent from the queue, so a later check sees
            // only newer starts.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        Activity bind = Robolectric.buildActivity(RaldavanKindRegisterActivity.class,
                new Intent().putExtra("userbehaviour", 8).putExtra("userName", "someone")).setup().get();
        type(bind, R.id.register_et_mobile, "1380000000");
        click(bind, R.id.register_next_step);
        assertEquals(str(R.string.register_mobile_error), text(bind, R.id.register_error_content));
        // The mobile error first replaces the notice. The wait then needs the screen to bring back
        // the text naming someone without any further input.
        waitFor(() -> text(bind, R.id.register_error_content).contains("someone"));
        // Back on the first screen, the earlier refusals do not block a valid number: it starts
        // the verify screen with the number in registerMobile.
        type(reg, R.id.register_et_mobile, "13912345678");
        click(reg, R.id.register_next_step);
        Intent verify = nextIntent();
        assertEquals(RaldavanKindVerifyMobileActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("13912345678", verify.getStringExtra("registerMobile"));
    }

    /** Rule: set password and change password refuse empty and unequal passwords, and a wrong old one. */
    @Test
    public void passwordChecks() {
        Activity set = Robolectric.buildActivity(RaldavanKindSetPasswordActivity.class, new Intent()
                .putExtra("userbehaviour", 2).putExtra("registerMobile", "13912345678")).setup().get();
        // Each case holds the password, the confirmation and the name of the expected string,
        // which str(String) looks up.
        String[][] setCases = {{"", "abc", "set_password_notice_null"}, {"abc", "", "set_password_notice_null"},
                {"abc", "abd", "set_password_different"}};
        for (String[] c : setCases) {
            type(set, R.id.set_password_et_pwd, c[0]);
            type(set, R.id.set_password_confirm_et_pwd, c[1]);
            click(set, R.id.set_password_btn_accomplish);
            assertEquals(str(c[2]), text(set, R.id.set_password_error_content));
        }
        // The modify screen checks the old password against this stored hash. So cur124 is refused
        // with modify_pwd_currentpwd_error, while cur123 passes on to the new-password checks.
        PreferenceUtils.commitString("userpassword", MD5.md5("cur123"));
        Activity modify = Robolectric.buildActivity(RaldavanKindModifyPasswordActivity.class).setup().get();
        String[][] modifyCases = {{"", "n1", "n1", "modify_pwd_null"}, {"cur124", "n1", "n1", "modify_pwd_currentpwd_error"},
                {"cur123", "", "", "modify_pwd_null"}, {"cur123", "n1", "n2", "modify_pwd_difference"}};
        for (String[] c : modifyCases) {
            type(modify, R.id.modify_password_et_old_pwd, c[0]);
            type(modify, R.id.modify_password_et_new_pwd, c[1]);
            type(modify, R.id.modify_password_et_new_pwd_confirm, c[2]);
            click(modify, R.id.modify_password_btn_confirm);
            assertEquals(str(c[3]), text(modify, R.id.modify_password_error_content));
        }
        settle();
        assertFalse(set.isFinishing() || modify.isFinishing());
    }

    /** Rule: the nick screen refuses an empty nick and an address that is not an email. */
    @Test
    public void nickAndEmailChecks() {
        // Nothing is typed before saving, so the nick field is empty.
        Activity nick = Robolectric.buildActivity(RaldavanKindNickActivity.class,
                new Intent().putExtra("userbehaviour", 128)).setup().get();
        click(nick, R.id.nick_btn_save);
        assertEquals(str(R.string.nick_null), text(nick, R.id.nick_error_content));
        Activity email = Robolectric.buildActivity(RaldavanKindNickActivity.class,
                new Intent().putExtra("userbehaviour", 256)).setup().get();
        // Empty, no @, and nothing after @ all get email_null, the same message as an empty field.
        for (String bad : new String[] {"", "tu.example.com", "tu@"}) {
            type(email, R.id.nick_et_mobile, bad);
            click(email, R.id.nick_btn_save);
            assertEquals(str(R.string.email_null), text(email, R.id.nick_error_content));
        }
        assertFalse(nick.isFinishing() || email.isFinishing());
    }

    /** Rule: verify codes: a wrong code is refused by the app, a used number and a reused code by the server. */
    @Test
    public void verifyCodeRefusals() {
        startApp();
        Activity reg = Robolectric.buildActivity(RaldavanKindRegisterActivity.class,
                new Intent().putExtra("userbehaviour", 2)).setup().get();
        // 13800000001 already belongs to vipmama, so this is the used number.
        type(reg, R.id.register_et_mobile, "13800000001");
        click(reg, R.id.register_next_step);
        Intent verifyIntent = nextIntent();
        Activity verify = Robolectric.buildActivity(RaldavanKindVerifyMobileActivity.class, verifyIntent).setup().get();
        // The verify screen closes by itself here. Its result is then given to reg by hand, as
        // onActivityResult would receive it.
        waitFor(verify::isFinishing);
        shadowOf(reg).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertEquals(str(R.string.verify_code_error), text(reg, R.id.register_error_content));
        // After the refusal, the register screen also clears the mobile field.
        assertEquals("", text(reg, R.id.register_et_mobile));

        Activity find = Robolectric.buildActivity(RaldavanKindRegisterActivity.class,
                new Intent().putExtra("userbehaviour", 32)).setup().get();
        type(find, R.id.register_et_mobile, "13800000002");
        // The number may already hold a code from earlier, so the wait below needs a code that is
        // present and differs from this one. before may be null.
        String before = server.lastSmsCode("13800000002");
        click(find, R.id.register_next_step);
        Activity reset = next(RaldavanKindVerifyMobileActivity.class);
        waitFor(() -> server.lastSmsCode("13800000002") != null && !server.lastSmsCode("13800000002").equals(before));
        settle();
        // Appending one digit makes the code wrong, and it must be refused with nothing started.
        type(reset, R.id.verify_mobile_et_mobile, server.lastSmsCode("13800000002") + "1");
        click(reset, R.id.verify_mobile_next_step);
        assertEquals(str(R.string.verify_mobile_error), text(reset, R.id.verify_mobile_error_content));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        enterCode(reset, "13800000002");
        Intent setIntent = nextIntent();
        // The first use of this intent succeeds and finishes the screen.
        Activity first = Robolectric.buildActivity(RaldavanKindSetPasswordActivity.class, setIntent).setup().get();
        type(first, R.id.set_password_et_pwd, "abc123");
        type(first, R.id.set_password_confirm_et_pwd, "abc123");
        click(first, R.id.set_password_btn_accomplish);
        waitFor(first::isFinishing);
        // Using the same intent again reuses the code, which is refused with 验证码错误 shown on the
        // screen.
        Activity again = Robolectric.buildActivity(RaldavanKindSetPasswordActivity.class, setIntent).setup().get();
        type(again, R.id.set_password_et_pwd, "abc123");
        type(again, R.id.set_password_confirm_et_pwd, "abc123");
        click(again, R.id.set_password_btn_accomplish);
        waitFor(() -> "验证码错误".equals(text(again, R.id.set_password_error_content)));
    }

    private static String newMobile() {
        // nextInt(100000000) gives 0 to 99999999, padded to eight digits, so the result is always
        // 11 digits; for example, 42 gives 13900000042.
        return String.format("139%08d", new Random().nextInt(100000000));
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String str(String name) {
        // Looks the string up by resource name. An unknown name gives id 0, and getString(0) then
        // throws Resources.NotFoundException.
        return str(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName()));
    }

    private static String text(View v, int id) {
        // Reads a TextView inside any view, for example the title bar included in a screen. It
        // throws ClassCastException if id is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Starts the app at its launcher (keeping the main screen) on first use, then taps the side menu head. */
    private <T extends Activity> T fromHead(Class<T> cls) {
        // On the first call, runs the splash screen and then builds the main screen from the
        // intent it started, so the app goes through its launch path.
        if (main == null) {
            Robolectric.buildActivity(RaldavanKindSplashActivity.class).setup();
            main = Robolectric.buildActivity(RaldavanKindActivity.class, nextIntent()).setup();
        } else {
            main.resume();
        }
        click(main.get(), R.id.left_user_logo);
        // Pausing leaves the main screen as it would be behind the opened page, so the resume on
        // the next call is a valid lifecycle step.
        main.pause();
        return next(cls);
    }

    /** Login screen "register", the mobile, the code from the SMS stand-in, the password: ends on the login screen. */
    private RaldavanKindLoginActivity register(RaldavanKindLoginActivity login, String mobile, String password) {
        // The register link on the login screen opens the register screen, which verify then
        // drives with this mobile.
        click(login, R.id.login_tv_register);
        verify(next(RaldavanKindRegisterActivity.class), mobile);
        return setPassword(password);
    }

    /** Types the mobile on the register screen and enters the code it is then sent. */
    private static void verify(RaldavanKindRegisterActivity reg, String mobile) {
        type(reg, R.id.register_et_mobile, mobile);
        click(reg, R.id.register_next_step);
        RaldavanKindVerifyMobileActivity verify = next(RaldavanKindVerifyMobileActivity.class);
        enterCode(verify, mobile);
    }

    /** Types the SMS stand-in's latest code and taps "next" until the app accepts it (it has the server's answer). */
    private static void enterCode(Activity verify, String mobile) {
        TextView error = verify.findViewById(R.id.verify_mobile_error_content);
        waitFor(() -> {
            // Cleared before every try, so a message from an earlier try does not make this one
            // look refused. An empty line after the tap means the code was accepted.
            error.setText("");
            // String.valueOf turns a null code into the text null instead of throwing.
            type(verify, R.id.verify_mobile_et_mobile, String.valueOf(server.lastSmsCode(mobile)));
            verify.findViewById(R.id.verify_mobile_next_step).performClick();
            return error.length() == 0;
        });
    }

    /**
     * Static because it only needs the set-password screen the previous tap started. It types the
     * same password twice and returns the login screen that follows.
     */
    private static RaldavanKindLoginActivity setPassword(String password) {
        RaldavanKindSetPasswordActivity set = next(RaldavanKindSetPasswordActivity.class);
        type(set, R.id.set_password_et_pwd, password);
        type(set, R.id.set_password_confirm_et_pwd, password);
        click(set, R.id.set_password_btn_accomplish);
        return next(RaldavanKindLoginActivity.class);
    }

    /** Registers the mobile from the side menu head, logs in, and opens user info from the head again. */
    private RaldavanKindUserInfoActivity registeredAndLoggedIn(String mobile, String password) {
        RaldavanKindLoginActivity login = register(fromHead(RaldavanKindLoginActivity.class), mobile, password);
        // The register flow has already filled the fields, so the tap alone logs in; the login
        // screen finishing marks success.
        click(login, R.id.login_btn_login);
        waitFor(login::isFinishing);
        return fromHead(RaldavanKindUserInfoActivity.class);
    }

    /** Taps a user info row that opens the nick screen, saves the value there, hands the result back and waits for the toast. */
    private static void edit(RaldavanKindUserInfoActivity info, int row, String value, String toast) {
        // Reset first, because the same success toast can already be the latest one, as when the
        // email edit follows the nick edit.
        ShadowToast.reset();
        click(info, row);
        Intent intent = nextIntent();
        Activity nick = Robolectric.buildActivity(RaldavanKindNickActivity.class, intent).setup().get();
        type(nick, R.id.nick_et_mobile, value);
        click(nick, R.id.nick_btn_save);
        // The nick screen must finish right on save. The toast is awaited only after receiveResult
        // hands info the value.
        assertTrue(nick.isFinishing());
        shadowOf(info).receiveResult(intent, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps "exit" on user info and confirms in its pop-up; returns the login screen it opens. */
    private static RaldavanKindLoginActivity logout(RaldavanKindUserInfoActivity info) {
        click(info, R.id.userinfo_exit_container);
        // The exit confirmation is added as a window, not a dialog, so it is found among the
        // window manager's views; the last one is the newest.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(info.getWindowManager())).getViews();
        // performClick returns true only when a click listener ran, so this asserts that the
        // confirm button has one.
        assertTrue(windows.get(windows.size() - 1).findViewById(R.id.item_reader_delete_sure).performClick());
        assertTrue(info.isFinishing());
        return next(RaldavanKindLoginActivity.class);
    }
}

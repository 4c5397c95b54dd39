/*
 * Drives the VIP store, order, purchase record and push message screens through their real UI
 * against the test server. Each test calls startApp first and keeps the main screen in the main
 * field. The helpers logIn and store start from that field, and the other helpers work on
 * whichever screen they are handed. Payment results come from the static PayTask answer, which
 * every test that changes it resets to PayTask.UNPAID in a finally block. Most waits poll for a
 * view state, because server answers arrive on background threads.
 */
package com.raldavan.kind;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.raldavan.kind.activity.MagookkindCheckOrderActivity;
import com.raldavan.kind.activity.MagookkindMessageListActivity;
import com.raldavan.kind.activity.MagookkindVipStoreActivity;
import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.activity.RaldavanKindBuyRecordActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindMessageDetailActivity;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.model.MessageModel;
import com.raldavan.kind.model.OrderRecordModel;
import com.raldavan.kind84_15.R;
import com.raldavan.widget.PullToRefreshGridView;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoreTest extends AppTestCase {

    /**
     * Set by startApp at the start of each test. logIn and store click buttons on this screen, so
     * it must be assigned before either helper is called.
     */
    private RaldavanKindActivity main;

    /** The store lists the server's packages with prices, sends a guest to login, then shows the VIP end date. */
    @Test
    public void vipStoreListsPackagesAndShowsEndDateAfterLogin() {
        main = startApp();
        ActivityController<MagookkindVipStoreActivity> c = store();
        MagookkindVipStoreActivity store = c.get();
        // The empty container is shown while there is no VIP end date, which is the case for a
        // guest.
        assertEquals(View.VISIBLE, store.findViewById(R.id.vipstore_payinfo_null_container).getVisibility());
        // row joins the package name, current price and second price with single spaces. This pins
        // both the server's data and the order the item view shows it in.
        assertEquals("VIP包月 ￥6.0 ￥8.0", row(store, 0));
        assertEquals("VIP包年 ￥60.0 ￥96.0", row(store, 1));
        // As a guest, tapping a package leads to the login screen instead of the order screen.
        tap(store, 0);
        logIn(next(RaldavanKindLoginActivity.class), "vipmama", "vip123");
        // Pausing and resuming makes the store ask again for the now logged-in user's VIP data.
        c.pause().resume();
        waitFor(() -> store.findViewById(R.id.vipstore_payinfo_tipcontainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, store.findViewById(R.id.vipstore_payinfo_null_container).getVisibility());
        assertTrue(FusionField.getUserRoleEndtate() >= 20991231);
        // Checks the shown text against the end date from FusionField run through the store's own
        // format string, not against a fixed text.
        assertEquals(endDate(store, R.string.vipstore_datetime, FusionField.getUserRoleEndtate()),
                text(store, R.id.vipstore_payinfo_tip_text2));
        tap(store, 0);
        // getIntExtra falls back to 0, so reading 1 proves the store set the pay channel on the
        // order intent.
        assertEquals(1, nextIntent().getIntExtra("paychannel", 0));
    }

    /** A tapped package becomes a server order; an unpaid answer offers to pay again, a "wait" one is confirmed. */
    @Test
    public void orderUnpaidOffersRepayAndWaitAnswerIsConfirmed() {
        main = startApp();
        logIn("xiaoming", "abc123");
        MagookkindCheckOrderActivity order = order(store().get(), 0);
        assertEquals("VIP月卡", text(order, R.id.checkorder_payinfo_id_type));
        assertEquals("6.0元", text(order, R.id.checkorder_payinfo_id_money));
        // With the default unpaid answer, paying brings up the failure dialog with the pay-failed
        // notice.
        Dialog failed = pay(order);
        assertEquals(order.getString(R.string.order_pay_failed_info), text(failed, R.id.clear_cache_dialog_notice));
        // Lets any pending work finish, so the hidden date row proves that an unpaid answer never
        // shows a date.
        settle();
        assertEquals(View.GONE, order.findViewById(R.id.checkorder_payinfo_date_container).getVisibility());
        try {
            // Changes the static answer for the next payment only. The finally block restores the
            // default, because later tests share this state.
            PayTask.setAnswer("resultStatus={8000};memo={};result={}");
            // Confirming the failure dialog starts a second payment, which now gets the answer the
            // test expects to end as waiting.
            assertTrue(failed.findViewById(R.id.clear_cache_dialog_confirm).performClick());
            waitFor(() -> order.findViewById(R.id.checkorder_payinfo_date_container).getVisibility() == View.VISIBLE);
        } finally {
            PayTask.setAnswer(PayTask.UNPAID);
        }
        assertEquals(order.getString(R.string.vipstore_waitfor), text(order, R.id.checkorder_payinfo_date_text));
        assertEquals(View.GONE, order.findViewById(R.id.checkorder_payinfo_check_container).getVisibility());
    }

    /** The store's history lists the user's server orders with status; an unpaid one opens the order screen and is replaced. */
    @Test
    public void buyRecordsListOrdersAndUnpaidOneOpensOrder() {
        main = startApp();
        logIn("xiaoming", "abc123");
        ActivityController<MagookkindVipStoreActivity> c = store();
        MagookkindCheckOrderActivity order = order(c.get(), 0);
        // Cancelling the dialog leaves the server order unpaid, so it appears in the history.
        assertTrue(pay(order).findViewById(R.id.clear_cache_dialog_cancel).performClick());
        order.finish();
        c.pause().resume();
        ListView list = records(c.get());
        // The order number is read from the adapter's model, so the row check does not depend on
        // how the server numbers orders.
        String orderno = ((OrderRecordModel) list.getAdapter().getItem(0)).orderno;
        assertEquals("VIP包月 订单号：" + orderno + " 未支付", record(list, 0));
        // Clicking the unpaid record opens a new order screen for the same package.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MagookkindCheckOrderActivity repay = next(MagookkindCheckOrderActivity.class);
        assertEquals("6.0元", text(repay, R.id.checkorder_payinfo_id_money));
        pay(repay);
        ListView after = records(c.get());
        // After paying again, the old order has moved to index 1 as cancelled and a new unpaid one
        // sits at index 0, so the list puts the newest first.
        assertEquals("VIP包月 订单号：" + orderno + " 已取消", record(after, 1));
        assertTrue(record(after, 0).endsWith(" 未支付"));
    }

    /** A pushed message is stored and flagged on the title and menu; the list opens it, marks it read, clears all. */
    @Test
    public void pushedMessageIsFlaggedListedReadAndCleared() {
        UMessage msg = new UMessage();
        msg.title = "新刊上架";
        msg.text = "2015年第3期已经上架";
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The message is handled before the main screen exists, so the new-message flags are
            // already set when that screen reads them at start.
            PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
            main = startApp();
            View menuMark = main.findViewById(R.id.messageBtnLayout).findViewById(R.id.toolbox_title_new);
            assertEquals(View.VISIBLE, main.findViewById(R.id.item_title_info).getVisibility());
            assertEquals(View.VISIBLE, menuMark.getVisibility());
            // Opening the menu hides the title mark, while the menu's own mark stays until the
            // message button is used.
            click(main, R.id.ivTitleBtnLeft);
            assertEquals(View.GONE, main.findViewById(R.id.item_title_info).getVisibility());
            click(main, R.id.messageBtnLayout);
            assertEquals(View.GONE, menuMark.getVisibility());
            GridView grid = messages(next(MagookkindMessageListActivity.class));
            View row = grid.getAdapter().getView(0, null, grid);
            assertEquals(msg.title, ((TextView) row.findViewById(R.id.item_messagelist_title)).getText().toString());
            grid.performItemClick(row, 0, 0);
            RaldavanKindMessageDetailActivity detail = next(RaldavanKindMessageDetailActivity.class);
            assertEquals(msg.title, text(detail, R.id.catalog_title));
            assertEquals(msg.text, text(detail, R.id.activity_message_context));
            Robolectric.buildActivity(RaldavanKindMessageDetailActivity.class).setup();
            // A freshly built list reads the stored messages again, so status 1 shows that the
            // read state was saved and not only drawn.
            MagookkindMessageListActivity list = Robolectric.buildActivity(MagookkindMessageListActivity.class).setup().get();
            assertEquals(1, ((MessageModel) messages(list).getAdapter().getItem(0)).status);
            click(list, R.id.base_tv_config);
            // The config button opens a clear-all confirmation, and only its confirm button
            // deletes the messages.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.clear_cache_dialog_confirm).performClick());
            waitFor(() -> list.findViewById(R.id.messagelist_text_container).getVisibility() == View.VISIBLE);
            assertEquals(0, messages(list).getAdapter().getCount());
            // A third, new list instance also starts empty, which proves the messages were removed
            // from storage.
            assertEquals(0, Robolectric.buildActivity(MagookkindMessageListActivity.class).setup().get().mMessageList.size());
        } finally {
            // These flags are static and would otherwise leave a new-message mark on the main
            // screens of later tests.
            FusionField.setNewMessageFlag(false);
            FusionField.setMessageMain(false);
        }
    }

    /** Rule: a confirmed successful payment extends the VIP; order screen and store show the moved end date. */
    @Test
    public void successfulPaymentMovesVipEndDate() {
        main = startApp();
        logIn("vipmama", "vip123");
        ActivityController<MagookkindVipStoreActivity> c = store();
        MagookkindVipStoreActivity store = c.get();
        // The end date is only valid once the tip container is shown, because the VIP data loads
        // asynchronously.
        waitFor(() -> store.findViewById(R.id.vipstore_payinfo_tipcontainer).getVisibility() == View.VISIBLE);
        int before = FusionField.getUserRoleEndtate();
        // The end date is an int in BASIC_ISO_DATE form (yyyyMMdd). LocalDate adds the 31 days so
        // that month and year ends roll over, which adding 31 to the int would not do.
        int after = Integer.parseInt(LocalDate.parse(String.valueOf(before), DateTimeFormatter.BASIC_ISO_DATE)
                .plusDays(31).format(DateTimeFormatter.BASIC_ISO_DATE));
        MagookkindCheckOrderActivity order = order(store, 0);
        try {
            PayTask.setAnswer("resultStatus={9000};memo={};result={}");
            click(order, R.id.checkorder_payinfo_ok_container);
            waitFor(() -> order.findViewById(R.id.checkorder_payinfo_date_container).getVisibility() == View.VISIBLE);
        } finally {
            PayTask.setAnswer(PayTask.UNPAID);
        }
        // The order number is checked only for its prefix, because the server generates the rest.
        assertTrue(text(order, R.id.checkorder_payinfo_id_text).startsWith("KD"));
        assertEquals(endDate(order, R.string.order_datetime, after), text(order, R.id.checkorder_payinfo_date_text));
        order.finish();
        c.pause().resume();
        // The store is polled until it shows the new date, since the resume triggers a fresh
        // request.
        waitFor(() -> text(store, R.id.vipstore_payinfo_tip_text2).equals(endDate(store, R.string.vipstore_datetime, after)));
        assertEquals(after, FusionField.getUserRoleEndtate());
    }

    /** Rule: with the purchase server unreachable the store shows the packages stored at its last visit. */
    @Test
    public void storeFallsBackToStoredPackagesWhenServerFails() throws Exception {
        main = startApp();
        // Opening the store once and closing it lets it store the packages it received.
        store().get().finish();
        // Every purchase request after this goes to a server taken from closedServer, so the store
        // must use its stored packages.
        FusionField.setpurchase_server(closedServer() + "/x/");
        MagookkindVipStoreActivity store = store().get();
        assertEquals(store.getString(R.string.buy_payinfo_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("VIP包月 ￥6.0 ￥8.0", row(store, 0));
        tap(store, 0);
        logIn(next(RaldavanKindLoginActivity.class), "xiaoming", "abc123");
        // Even with stored packages, the order intent still carries pay channel 1.
        assertEquals(1, order(store, 0).getIntent().getIntExtra("paychannel", 0));
    }

    /** Rule: server refusals: the records show the server's message; a refused order offers to retry, which pays again. */
    @Test
    public void refusedOrderOffersRetryAndRecordsShowServerMessage() {
        main = startApp();
        logIn("xiaoming", "abc123");
        ActivityController<MagookkindVipStoreActivity> c = store();
        // The real challenge code is saved so it can be put back. The stale one makes the server
        // refuse both the records request and the next order check.
        String challenge = FusionField.getChallengcode();
        FusionField.setChallengcode("stale");
        click(c.get(), R.id.base_tv_config);
        next(RaldavanKindBuyRecordActivity.class);
        // The toast text is the server's refusal message, shown as the records screen received it.
        waitFor(() -> "用户校验失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // Position 1 is the yearly package, so this order differs from the one in the other tests.
        MagookkindCheckOrderActivity order = order(c.get(), 1);
        Dialog refused = pay(order);
        assertEquals(order.getString(R.string.order_checkpay_failed_info), text(refused, R.id.clear_cache_dialog_notice));
        // Restoring the code before the retry lets the second attempt pass the server's check. The
        // answer is then the plain unpaid one, whose notice is asserted below.
        FusionField.setChallengcode(challenge);
        assertTrue(refused.findViewById(R.id.clear_cache_dialog_confirm).performClick());
        waitFor(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(order.getString(R.string.order_pay_failed_info), text(ShadowDialog.getLatestDialog(), R.id.clear_cache_dialog_notice));
    }

    private void logIn(String user, String password) {
        click(main, R.id.left_user_logo);
        logIn(next(RaldavanKindLoginActivity.class), user, password);
    }

    /**
     * Opens the store from the main screen's menu button, checks where the intent points, and
     * builds the store from that same intent. It then waits until both server packages are listed.
     */
    private ActivityController<MagookkindVipStoreActivity> store() {
        click(main, R.id.vipstoreBtnLayout);
        Intent intent = nextIntent();
        assertEquals(MagookkindVipStoreActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MagookkindVipStoreActivity> c = Robolectric.buildActivity(MagookkindVipStoreActivity.class, intent).setup();
        ListView list = c.get().findViewById(R.id.vipstore_payinfo_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        if (FusionField.getIsLogined()) { // a logged-in user waits for the VIP date too, as the order screen takes the same answer
            waitFor(() -> c.get().findViewById(R.id.vipstore_payinfo_tipcontainer).getVisibility() == View.VISIBLE);
        }
        return c;
    }

    private static String row(MagookkindVipStoreActivity store, int pos) {
        ListView list = store.findViewById(R.id.vipstore_payinfo_listview);
        View v = list.getAdapter().getView(pos, null, list);
        return text(v, R.id.item_pay_info_package) + " " + text(v, R.id.item_pay_text) + " " + text(v, R.id.item_pay_info_text);
    }

    /**
     * Passes the list position as both the position and the id, matching how the store's click
     * handler receives them.
     */
    private static void tap(MagookkindVipStoreActivity store, int pos) {
        ListView list = store.findViewById(R.id.vipstore_payinfo_listview);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static MagookkindCheckOrderActivity order(MagookkindVipStoreActivity store, int pos) {
        tap(store, pos);
        return next(MagookkindCheckOrderActivity.class);
    }

    /** Taps pay and returns the dialog the answer brings up. */
    private static Dialog pay(MagookkindCheckOrderActivity order) {
        // The previous dialog is kept because getLatestDialog may still return an older dialog.
        // The wait only ends on a newer one that is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        click(order, R.id.checkorder_payinfo_ok_container);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // Every pay result checked here, whether unpaid or refused, uses the same dialog title.
        // Only the notice text tells them apart.
        assertEquals(order.getString(R.string.order_pay_failed), text(d, R.id.clear_cache_dialog_title));
        return d;
    }

    /**
     * Opens the purchase records from the store's config button and waits until at least one
     * record is listed.
     */
    private static ListView records(MagookkindVipStoreActivity store) {
        click(store, R.id.base_tv_config);
        ListView list = next(RaldavanKindBuyRecordActivity.class).findViewById(R.id.buy_record_listview);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static String record(ListView list, int pos) {
        View v = list.getAdapter().getView(pos, null, list);
        return text(v, R.id.buy_record_order_goods) + " " + text(v, R.id.buy_record_order_info) + " "
                + text(v, R.id.buy_record_order_status);
    }

    /**
     * The message list sits inside a pull-to-refresh wrapper, so the grid with the adapter is its
     * refreshable view.
     */
    private static GridView messages(MagookkindMessageListActivity list) {
        return ((PullToRefreshGridView) list.findViewById(R.id.messagelist_listview)).getRefreshableView();
    }

    /**
     * Splits the eight digits of the date at positions 4 and 6 and fills the three parts into the
     * given format resource in that order.
     */
    private static String endDate(Activity a, int format, int date) {
        String s = String.valueOf(date);
        return String.format(a.getString(format), s.substring(0, 4), s.substring(4, 6), s.substring(6, 8));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the charge tab, the standalone charge screen and the refund screen under Robolectric
 * against the test servers, checking that points and cash change only when the server reports it.
 * Each test starts from a freshly registered user, whose MainActivity setUp keeps. The charge test
 * presses purchase buttons and waits for each failure toast. The refund test walks the form's
 * checks in order before making a confirmed withdrawal. Assertions read both userManager and the
 * records the test API stored, so the server call and the local refresh must both finish before
 * they run.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.XmppPeer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChargeAndRefundTest {

    private MyApplication app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = (MainActivity) Screens.register("Quin", 0);
    }

    /**
     * Fragment transactions run asynchronously, so this polls until the fragment tagged "Charge"
     * exists and has inflated its view; reading the view straight after the click could return
     * null.
     */
    private View chargeTab() throws Exception {
        main.findViewById(R.id.navigation_charge).performClick();
        Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Charge") != null
                && main.getSupportFragmentManager().findFragmentByTag("Charge").getView() != null);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("Charge");
        return tab.getView();
    }

    /**
     * Only the latest toast counts, so an older toast with the same text does not match; calling
     * equals on text means a null toast gives false instead of throwing.
     */
    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void neitherAlipayNorWeChatPaysAndThePointsStay() throws Exception {
        // Captured before any purchase attempt, so the final check can show that neither failed
        // payment changed the balance.
        int points = app.userManager.point;
        View tab = chargeTab();
        // Waits until the tab shows the starting points before pressing anything, so the buttons
        // act on a loaded tab.
        Screens.waitFor(() -> ((TextView) tab.findViewById(R.id.tvPoint)).getText().toString().equals(String.valueOf(points)));

        tab.findViewById(R.id.btn_item1_purchase).performClick();
        // The purchase button opens a payment-method dialog, which is the latest dialog at this
        // point.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alipay).performClick();
        Screens.waitFor(() -> toasted("支付失败"));

        tab.findViewById(R.id.btn_item2_purchase).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wechat_pay).performClick();
        // Each payment method ends in its own toast; the wait fails the test if the expected text
        // never appears.
        Screens.waitFor(() -> toasted("WeChat앱을 설치하셔야 합니다."));

        // Fetches user info from the server again, so the comparison reflects server state rather
        // than only the screen; settle gives the reply time to land.
        main.refreshUserInfo(null);
        Screens.settle(500);
        assertEquals(points, app.userManager.point);
        // The last order record belongs to the latest purchase attempt, and it must stay unpaid.
        JSONArray orders = TestServers.api().records("order");
        assertFalse(orders.getJSONObject(orders.length() - 1).getBoolean("paid"));

        Activity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        charge.findViewById(R.id.rl_item3).performClick();
        Screens.waitFor(() -> toasted("支付失败"));
    }

    @Test
    public void paymentPushUpdatesThePointsShown() throws Exception {
        View tab = chargeTab();
        // The push's custom_content holds a JSON string whose data field is itself an escaped JSON
        // string carrying current_point 1300.
        Intent push = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
                .putExtra("custom_content", "{\"type\":\"4\",\"ticker\":\"\",\"title\":\"\",\"message\":\"\","
                        + "\"data\":\"{\\\"current_point\\\":1300,\\\"payment_type\\\":1,\\\"purchased_point\\\":1000}\"}");

        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(push);

        // The tab formats points with a thousands separator, so 1300 shows as "1,300", while
        // userManager holds the raw integer.
        Screens.waitFor(() -> ((TextView) tab.findViewById(R.id.tvPoint)).getText().toString().equals("1,300"));
        assertEquals(1300, app.userManager.point);
    }

    @Test
    public void refundChecksTheFormAsksAndWithdraws() throws Exception {
        Activity refund = Robolectric.buildActivity(RefundActivity.class).setup().get();
        refund.findViewById(R.id.btRefund).performClick();
        // With the new user's starting cash, the cash check fails before any form field is read.
        assertEquals(app.getString(R.string.cash_not_enough), ShadowToast.getTextOfLatestToast());

        // Gives the user 6000 cash on the server and refreshes until userManager sees it; only
        // then do the checks move on to the holder field.
        TestServers.api().setBalance(app.userManager.uid, app.userManager.point, 6000);
        main.refreshUserInfo(null);
        Screens.waitFor(() -> app.userManager.cash == 6000);
        refund.findViewById(R.id.btRefund).performClick();
        // With cash in place, the next failure is the empty holder field, so the form fields are
        // checked after cash.
        assertEquals("请您填写户名", ShadowToast.getTextOfLatestToast());

        ((EditText) refund.findViewById(R.id.etBankHolder)).setText("Quin Li");
        ((EditText) refund.findViewById(R.id.etPhoneNumber)).setText("13800000000");
        ((EditText) refund.findViewById(R.id.etCitizenId)).setText("110101199001011234");
        ((EditText) refund.findViewById(R.id.etAddress)).setText("1 Main St");
        ((EditText) refund.findViewById(R.id.etAccountNumber)).setText("6222000011112222");
        // Bank and withdrawal amount are picked from list dialogs; item 0 of the amount list
        // withdraws 5000, which the last refund record confirms.
        refund.findViewById(R.id.tvBank).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        refund.findViewById(R.id.tvWithdrawCash).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        refund.findViewById(R.id.btRefund).performClick();
        // The refund is sent only after this confirmation dialog's OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();

        // 6000 minus the 5000 withdrawn leaves 1000, which the toolbar's point item shows as
        // "1,000".
        Screens.waitFor(() -> app.userManager.cash == 1000);
        assertEquals(app.getString(R.string.refund_paypal_13), ShadowToast.getTextOfLatestToast());
        android.support.v7.widget.Toolbar bar = refund.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.action_point).getTitle().toString().contains("1,000"));
        JSONArray refunds = TestServers.api().records("refund");
        assertEquals(5000, refunds.getJSONObject(refunds.length() - 1).getInt("cash"));
    }
}

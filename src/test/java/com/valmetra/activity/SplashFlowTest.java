/*
 * Exercises the launch flow that starts at the splash screen: first registration, automatic login
 * on a known device, leaving with two back presses, the three kinds of update dialog, the
 * empty-nickname check on the register form, and a failed login. Each test gets its own device id,
 * so the server sees a new device unless the test registers on it. Update info set on the API
 * server is cleared after every test so that later launches show no dialog. updateDialog sets that
 * info, launches the splash and returns the dialog once it appears.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.api.ApiClient;
import com.valmetra.model.CurrentUser;
import com.valmetra.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {

    private MyApplication app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.api();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // System.nanoTime gives each test a distinct device id, so a device registered in one test
        // is unknown in the next.
        shadowOf(telephony).setDeviceId("device-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        server.clearUpdateInfo();
    }

    @Test
    public void firstLaunchRegistersAndOpensMain() throws Exception {
        Activity main = Screens.register("Ann", 1);

        assertTrue(main instanceof MainActivity);
        CurrentUser saved = CurrentUser.load(app);
        assertTrue(saved.uid > 0);
        assertEquals("Ann", saved.nickname);
        assertEquals(1, saved.sex);
        assertEquals(1995, saved.birth);
        assertTrue(saved.alarmVideo);
    }

    @Test
    public void nextLaunchOnTheSameDeviceLogsInToMain() throws Exception {
        Screens.register("Bea", 1).finish();
        // The uid is saved and the user manager replaced with an empty one. A matching uid and
        // nickname after relaunch therefore proves the splash logged in again rather than reusing
        // state in memory.
        int uid = app.userManager.uid;
        app.userManager = new CurrentUser();

        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity main = Screens.next();

        assertTrue(main instanceof MainActivity);
        assertEquals(uid, app.userManager.uid);
        assertEquals("Bea", app.userManager.nickname);
    }

    @Test
    public void backTwiceWhileLoggingInExitsWithoutOpeningAScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first back press only shows the exit prompt; the second one finishes the splash.
        splash.onBackPressed();
        assertEquals(app.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());

        // Running pending work for 2500 ms checks that no screen starts, even after the splash's
        // queued steps have had time to run.
        Screens.settle(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Holds the splash launched by the latest updateDialog call, so tests can check whether it
     * finished.
     */
    private Activity splash;

    /**
     * As the tests below use it, forceUpdate 0 gives an optional update with a decline button. A
     * value of 1 gives a forced update with only the store button, and 2 gives an alert whose
     * button just closes the splash.
     */
    private AlertDialog updateDialog(int forceUpdate) throws Exception {
        server.setUpdateInfo(forceUpdate, "com.valmetra", "Version 2 is out");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void optionalUpdateCanBeDeclinedAndThenLogsIn() throws Exception {
        AlertDialog dialog = updateDialog(0);
        assertEquals(app.getString(R.string.msg_software_update), shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // Declining continues to login, which opens registration for this unseen device id.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(Screens.next() instanceof RegisterActivity);
    }

    @Test
    public void forcedUpdateOffersOnlyTheStore() throws Exception {
        AlertDialog dialog = updateDialog(1);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's queued work run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(app).getNextStartedActivity();
        // The store link is built from the package name passed to setUpdateInfo.
        assertEquals("market://details?id=com.valmetra", store.getDataString());
    }

    @Test
    public void retiredVersionAlertOnlyCloses() throws Exception {
        AlertDialog dialog = updateDialog(2);
        assertEquals(app.getString(R.string.msg_software_alert), shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registerWithoutNicknameShowsTheFormsMessageAndSendsNothing() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity register = Screens.next();
        // The account count before and after the click must match, showing no registration request
        // reached the server.
        int accounts = server.accountCount();

        register.findViewById(R.id.btRegister).performClick();

        assertEquals(register.getString(R.string.profile_nickname_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(accounts, server.accountCount());
    }

    @Test
    public void failedLoginShowsTheMessageAndCloses() throws Exception {
        String reachable = ApiClient.apiBaseUrl;
        // Points the client at a local address where nothing is expected to answer, to produce a
        // network error. The finally block restores the reachable URL so later tests still reach
        // the server.
        ApiClient.apiBaseUrl = "http://127.0.0.1:1/api/";
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Screens.waitFor(splash::isFinishing);
            assertEquals(app.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            ApiClient.apiBaseUrl = reachable;
        }
    }
}

package com.valmetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valmetra.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app's screens as the system would: runs the main looper while requests come back, and
 * starts the activity that a screen asks for.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper, real time passing, until the condition holds (at most 15 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets the screen's own requests come back before the test goes on. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Starts the services that the app asked for, as the system would, and waits until the app's
     * XMPP connection is up and listening.
     */
    public static void startServices() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        waitFor(() -> app.xmppConnection.isConnected());
        settle(500);
    }

    /**
     * Opens Main's drawer and taps one of its items, as a user does. Robolectric draws no frames,
     * so the drawer's slide is ended at once, in both directions.
     */
    public static void tapDrawerItem(Activity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        main.findViewById(itemId).performClick();
        drawer.closeDrawer(Gravity.START, false);
    }

    /**
     * Answers the screen's gallery pick with a width x height image, then runs the crop screen
     * that the app opens for it and hands its result back. Returns the crop's output URI.
     */
    public static Uri pickImage(Activity activity, int width, int height) throws Exception {
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult crop = answerGalleryPick(activity, width, height);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        screen.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return shadowOf(cropper).getResultIntent().getData();
    }

    /** Answers the screen's gallery pick with a width x height image; returns the crop screen it opens. */
    public static ShadowActivity.IntentForResult answerGalleryPick(Activity activity, int width, int height) throws Exception {
        File source = new File(activity.getExternalFilesDir(null), "picked-" + System.nanoTime() + ".png");
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(source)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        return screen.getNextStartedActivityForResult();
    }

    /** Picks a gallery image, then leaves the crop screen with back. */
    public static void pickImageAndCancelTheCrop(Activity activity) throws Exception {
        shadowOf(activity).receiveResult(answerGalleryPick(activity, 80, 80).intent, Activity.RESULT_CANCELED, null);
    }

    /** Pulls a list down to refresh it, as a user's swipe does. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Waits for the next activity that the app starts, and starts it. */
    public static Activity next() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next[0]).setup();
        started.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<? extends Activity>> started = new HashMap<>();

    /** Closes a screen that next() started, as the system does after finish(). */
    public static void close(Activity activity) {
        started.remove(activity).pause().stop().destroy();
    }

    /** On a new device, from the splash through the registration form, as a new user does. */
    public static Activity register(String nickname, int sex) throws Exception {
        TestServers.api();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // What earlier screens opened.
        }
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("device-" + System.nanoTime());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity register = Screens.next();
        ((EditText) register.findViewById(R.id.etNickname)).setText(nickname);
        ((EditText) register.findViewById(R.id.tvMotto)).setText("Hello there");
        ((TextView) register.findViewById(R.id.tvAge)).setText("1995" + register.getString(R.string.common_year));
        ((RadioButton) register.findViewById(sex == 0 ? R.id.btSexMale : R.id.btSexFemale)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.swAlarmVideo)).setChecked(true);
        register.findViewById(R.id.btRegister).performClick();
        Activity main = Screens.next();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // The tutorial, which Main opens on a first launch.
        }
        return main;
    }
}

/*
 * Walks the app one screen at a time inside Robolectric. The loop starts from the splash activity
 * and settles the main looper. It then dumps the visible texts and a PNG of the activity, and of
 * any dialog still showing. Next it builds whichever activity that screen asked to start, and it
 * stops when none was asked for or the intent names no component. settle must run before show so
 * that replies from the API server are already on screen. The file names follow screen order, as
 * in "3-MainActivity.png" and "3-dialog.png".
 */
package com.valmetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valmetra.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's launcher, not a test: it brings up the replacement API server (TestServers),
 * starts the launcher activity, follows each screen
 * that the app itself opens, and prints every screen's visible texts and writes a PNG of it to
 * target/screens. Run it with {@code mvn test -Dtest=AppLauncher} (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        // show opens its files inside this folder, so the folder has to exist first; a folder left
        // from an earlier run is reused.
        screens.mkdirs();
        // The first call to api() starts prosody and the API server, so both are up before the
        // splash sends its first request.
        System.out.println("API server: " + TestServers.api().adminUrl());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            settle();
            show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), new File(screens, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            // isShowing leaves out a latest dialog that has already been dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("dialog", dialog.getWindow().getDecorView(), new File(screens, screen + "-dialog.png"));
            }
            // This takes the oldest start request not yet taken; any further requests stay queued
            // and are followed on later rounds.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The intent goes to the new activity, so it sees the same extras that the previous
            // screen put in.
            activity = next == null || next.getComponent() == null ? null
                    : (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Lets the app's requests come back and its delayed messages run. */
    private static void settle() throws InterruptedException {
        // 30 rounds of 200 ms of looper time and 100 ms of real sleep give 6 s of simulated clock
        // and about 3 s of wall time, so replies from network threads can reach the looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    private static void show(String name, View root, File png) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        // A view that is not yet laid out has zero size, and Bitmap.createBitmap rejects that, so
        // such a screen gets its texts printed but no PNG.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (" + png + ")");
        }
    }

    private static void printTexts(View view) {
        // Hiding a view hides its whole subtree, so nothing under an INVISIBLE or GONE view is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty EditText prints its hint in square brackets, so labelled fields still show
            // up in the dump.
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0) {
                System.out.println("   " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

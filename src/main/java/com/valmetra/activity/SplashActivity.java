/*
 * Shows a splash screen for at least one second while it checks for an app update and then logs
 * the device in. onCreate records the start time and calls checkForUpdate. A failed check or a
 * declined optional update leads to registerDevice, and its login result decides the next screen.
 * navigateAfterDelay posts a message to handler after whatever part of the second remains, and
 * handler opens MainActivity or RegisterActivity and then finishes the splash.
 */
package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.ExitConfirmHelper;

public class SplashActivity extends BaseActivity {
    /**
     * Minimum total splash time in milliseconds, counted from onCreate.
     */
    private final int delayMillis = 1000;
    /**
     * Holds the clock time from onCreate until navigateAfterDelay turns it into the remaining
     * wait.
     */
    private long startTime = 0;
    private ExitConfirmHelper exitHelper;
    private MyApplication app = null;

    /**
     * what == 1 goes to MainActivity, anything else to RegisterActivity. The splash always
     * finishes after starting the next screen; once it is finishing, e.g. after the user chose
     * to exit, it starts none.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            Intent intent;
            if (msg.what == 1) {
                intent = new Intent().setClass(SplashActivity.this, MainActivity.class);
            } else {
                intent = new Intent().setClass(SplashActivity.this, RegisterActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    /**
     * Function to wait splash delay and navigate activity
     */
    private void navigateAfterDelay(boolean isMain) {
        // Example: started at 10,000 ms and login done at 10,300 gives 1000 - 300 = 700 ms of
        // waiting; done at 11,500 gives -500, which is clamped to 0.
        startTime = delayMillis - (System.currentTimeMillis() - startTime);
        if (startTime < 0) startTime = 0;

        Log.d("SplashActivity", "waiting time: " + startTime);
        // Message what 1 leads to MainActivity and 0 to RegisterActivity.
        handler.sendEmptyMessageDelayed(isMain ? 1 : 0, startTime);
    }

    /**
     * Check for app update
     */
    private void checkForUpdate() {
        app.dataManager.getUpdateInfo(this, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String message) {
                registerDevice();
            }

            @Override
            public void onSuccess(ApiClient.ApiResult apiResult) {
                ApiClient.UpdateInfoResult updateInfo = (ApiClient.UpdateInfoResult) apiResult;
                final String packageName = updateInfo.packageName;
                final String updateMessage = updateInfo.updateMessage;

                // forceUpdate 0 offers Yes and No, 1 offers only Yes, and 2 shows an alert that
                // closes the app; for any other value no dialog is shown and registerDevice is not
                // reached from here.
                if (updateInfo.forceUpdate == 0 || updateInfo.forceUpdate == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setTitle(R.string.msg_software_update);
                    builder.setMessage(updateMessage);

                    builder.setPositiveButton(R.string.common_confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tries the market: scheme first; if no app can handle it,
                                // ActivityNotFoundException falls back to the web store URL, and
                                // the splash finishes either way.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                            }
                            finish();
                        }
                    });

                    if (updateInfo.forceUpdate == 0) {
                        builder.setNegativeButton(R.string.common_confirm_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                registerDevice();
                            }
                        });
                    }
                    // Not cancelable, so back or an outside tap cannot dismiss the dialog and stop
                    // the flow midway.
                    builder.setCancelable(false);
                    builder.show();

                } else if (updateInfo.forceUpdate == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setTitle(R.string.msg_software_alert);
                    builder.setMessage(updateMessage);

                    builder.setPositiveButton(R.string.common_confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The only button finishes the splash without logging in.
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
    }

    /**
     * Function to register device
     */
    private void registerDevice() {

        // Logs in with the phone number, the device serial and the referrer path and id.
        app.dataManager.login(this,
                CommonUtils.getPhoneNumber(this),
                CommonUtils.getDeviceSerial(this),
                app.userManager.getReferrerPath(this),
                app.userManager.getReferrerId(this),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        // Code -1 leads to the register screen after the delay; any other failure
                        // shows the message and closes the app.
                        if (code == -1) {
                            navigateAfterDelay(false);
                        } else {
                            Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        ApiClient.UserProfileResult userProfile = (ApiClient.UserProfileResult) apiResult;

                        // Replaces the app-wide user record with the server profile and saves it
                        // before navigating, so the next screen can read it.
                        app.userManager = userProfile.profile;
                        app.userManager.save(SplashActivity.this);

                        navigateAfterDelay(true);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // exitHelper decides whether this back press exits; if it does, the pending handler
        // message is dropped through the isFinishing check.
        if (exitHelper.handleBackPress()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        exitHelper = new ExitConfirmHelper(this);
        app = (MyApplication) getApplicationContext();
        // Recorded before checkForUpdate so that network time counts toward the one second.
        startTime = System.currentTimeMillis();

        checkForUpdate();
    }
}

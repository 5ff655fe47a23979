package com.valmetra.activity;

import android.support.v7.app.AppCompatActivity;

import com.valmetra.MyApplication;
import com.valmetra.api.ApiClient;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.KeyboardUtils;

/**
 * The app's screens: an AppCompat activity with the helpers they share.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Told whether the profile could be refreshed from the server.
     */
    public interface RefreshListener {
        void onRefreshed(boolean success);
    }

    /**
     * The screens' common set-up, run once their views exist: the screen starts with the soft
     * keyboard hidden.
     */
    protected void initBase() {
        hideKeyboard();
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Reloads the signed-in user's profile from the server, then saves it as the current user.
     * The listener may be null.
     */
    public void refreshUserInfo(final RefreshListener listener) {
        final MyApplication app = (MyApplication) getApplicationContext();
        app.dataManager.getMyInfo(this, app.userManager.uid, CommonUtils.getDeviceSerial(this),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(ApiClient.ApiResult result) {
                        app.userManager = ((ApiClient.UserProfileResult) result).profile;
                        app.userManager.save(BaseActivity.this);
                        if (listener != null) {
                            listener.onRefreshed(true);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (listener != null) {
                            listener.onRefreshed(false);
                        }
                    }
                });
    }
}

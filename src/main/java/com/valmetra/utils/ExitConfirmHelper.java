/*
 * Handles a press-back-twice-to-exit pattern: handleBackPress shows a toast and returns false on
 * the first press, then returns true if the next press comes within 2000 ms.
 */
package com.valmetra.utils;

import android.app.Activity;
import android.widget.Toast;

import com.valmetra.R;

public class ExitConfirmHelper {

    private Activity activity;
    private long lastBackPressTime = 0;
    private Toast toast;

    public ExitConfirmHelper(Activity activity) {
        this.activity = activity;
    }

    private void showExitToast() {
        toast = Toast.makeText(activity,
                activity.getString(R.string.exit_confirm), Toast.LENGTH_SHORT);
        toast.show();
    }

    public boolean handleBackPress(){
        // lastBackPressTime starts at 0, so the first call always takes this branch, and toast is
        // set before the other branch can cancel it. Example: a press at 10,000 ms returns false;
        // a press at 11,500 ms falls within 12,000 and returns true.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showExitToast();

            return false;
        } else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            toast.cancel();
        }

        return true;
    }
}

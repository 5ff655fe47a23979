/*
 * Hides the soft keyboard through the InputMethodManager. Each overload finds a view, either the
 * activity's or dialog's focused view or one passed in, and hideFrom uses that view's window
 * token. When there is no such view, nothing happens.
 */
package com.valmetra.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard from the window that has the focus.
 */
public class KeyboardUtils {

    public static void hideKeyboard(Activity activity) {
        hideFrom(activity, activity.getCurrentFocus());
    }

    public static void hideKeyboard(Activity activity, View view) {
        hideFrom(activity, view);
    }

    public static void hideKeyboard(Dialog dialog) {
        hideFrom(dialog.getContext(), dialog.getCurrentFocus());
    }

    private static void hideFrom(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window token is needed, so any view attached to the right window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

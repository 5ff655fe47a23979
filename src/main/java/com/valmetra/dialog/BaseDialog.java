package com.valmetra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A title-less dialog that keeps the context it was opened from.
 */
public class BaseDialog extends Dialog {

    protected Context context;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}

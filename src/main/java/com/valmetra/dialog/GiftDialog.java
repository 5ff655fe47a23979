/*
 * Builds a centered dialog with a title, a message, a confirm button and an optional cancel
 * button, usually opened through the static show helpers. The constructor stores the texts and
 * listeners with setData before bindViews reads them, so that order must hold. show places the
 * window, hooks the cancel listener to back-press and outside-touch cancels, and keeps the window
 * unfocusable until it has copied the activity's system UI visibility, then clears that flag. Each
 * button runs its listener first and then dismisses.
 */
package com.valmetra.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valmetra.R;
import com.valmetra.utils.StringUtils;

public class GiftDialog extends BaseDialog implements View.OnClickListener {
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public GiftDialog(Context context, String title, String msg, String confirmText, String cancelText,
                             View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        super(context);

        setContentView(R.layout.dialog_gift);
        setData(title, msg, confirmText, cancelText, confirmListener, cancelListener);
        bindViews();
    }

    /**
     * Resolves the four string resources and passes a null cancel listener, so cancelling only
     * closes the dialog.
     */
    public static GiftDialog showWithResources(Context context, int title, int msg, int confirmText,
                                             int cancelText, View.OnClickListener confirmListener) {
        return GiftDialog.show(context, context.getString(title), context.getString(msg),
                context.getString(confirmText), context.getString(cancelText), confirmListener, null);
    }

    public static GiftDialog show(Context context, String title , String msg, String confirmText, String cancelText,
                                             View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        GiftDialog dlg = new GiftDialog(context, title, msg, confirmText, cancelText, confirmListener, cancelListener);

        // Center gravity is set on the window attributes before show, so the first layout already
        // uses it.
        WindowManager.LayoutParams attrs = dlg.getWindow().getAttributes();
        attrs.gravity = Gravity.CENTER;
        dlg.getWindow().setAttributes(attrs);

        // Not focusable while showing, so the system UI visibility of the activity is kept
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dlg.setCanceledOnTouchOutside(true);

        if (cancelListener != null) {
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The view is null here, unlike the cancel-button path, so a shared cancel
                    // listener must not use its argument.
                    cancelListener.onClick(null);
                }
            });
        }

        dlg.show();

        // The context must be an Activity or the cast throws ClassCastException. The dialog's
        // decor view takes the activity's flags, for example fullscreen, while the window is still
        // unfocusable.
        dlg.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());

        // Focus is given back only after the flags are copied, so the dialog can again receive key
        // events.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dlg;
    }

    private void bindViews() {
        ((TextView)findViewById(R.id.tvTitle)).setText(title);
        ((TextView)findViewById(R.id.tvMsg)).setText(message);
        Button confirmBtn = (Button) findViewById(R.id.btOk);
        confirmBtn.setText(confirmText);
        confirmBtn.setOnClickListener(this);

        Button cancelBtn = (Button) findViewById(R.id.btCancel);
        // When isEmpty reports no cancel label, the cancel button is removed and the confirm
        // button gets the single-button background.
        if (StringUtils.isEmpty(cancelText)) {
            cancelBtn.setVisibility(View.GONE);
            confirmBtn.setBackgroundResource(R.drawable.round_button_selector_save);
        } else {
            cancelBtn.setText(cancelText);
            cancelBtn.setOnClickListener(this);
        }
    }

    private void setData(String title, String msg, String confirmText, String cancelText,
                                        View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        this.title = title;
        this.message = msg;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(View v) {
        // A cancel-button tap calls dismiss, not cancel, so the OnCancelListener from show does
        // not run as well and the cancel listener fires once.
        switch (v.getId()) {
            case R.id.btOk:
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                dismiss();
                break;

            case R.id.btCancel:
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }

                dismiss();
                break;
        }
    }
}

/*
 * Builds a centered message dialog with a title, a text, a confirm button and an optional cancel
 * button. Every static helper ends in the seven-argument show, which creates the dialog, centers
 * it, allows outside-touch cancel, wires the cancel listener to back or outside cancels, and shows
 * it. The constructor must call setData before bindViews, which reads the stored fields. Each
 * button runs its listener before dismissing.
 */
package com.valmetra.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valmetra.R;
import com.valmetra.utils.StringUtils;

public class MessageDialog extends BaseDialog implements View.OnClickListener {
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private android.view.View.OnClickListener confirmListener;
    private android.view.View.OnClickListener cancelListener;

    public MessageDialog(Context context, String title, String msg, String confirmText, String cancelText, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        super(context);

        setContentView(R.layout.dialog_msg2);
        setData(title, msg, confirmText, cancelText, confirmListener, cancelListener);
        bindViews();
    }

    /**
     * Looks up all four strings from resource ids and gives no cancel listener.
     */
    public static MessageDialog showWithResources(Context context, int title, int msg, int confirmText, int cancelText, View.OnClickListener confirmListener) {
        return show(context, context.getString(title), context.getString(msg),
                context.getString(confirmText), context.getString(cancelText), confirmListener, null);
    }

    /**
     * Passes null as the cancel label, leaving bindViews to decide through StringUtils.isEmpty
     * whether the cancel button shows. Both listeners other than confirm are null.
     */
    public static MessageDialog showWithoutCancel(Context context, String title, String msg, String confirmText, android.view.View.OnClickListener confirmListener) {
        return show(context, title, msg, confirmText, null, confirmListener, null);
    }

    /**
     * Same as the full show with no cancel listener, so back or outside touch just closes the
     * dialog.
     */
    public static MessageDialog show(Context context, String title, String msg, String confirmText, String cancelText, android.view.View.OnClickListener confirmListener) {
        return show(context, title, msg, confirmText, cancelText, confirmListener, null);
    }

    public static MessageDialog show(Context context, String title, String msg, String confirmText, String cancelText, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        MessageDialog dlg = new MessageDialog(context, title, msg, confirmText, cancelText, confirmListener, cancelListener);

        WindowManager.LayoutParams attrs = dlg.getWindow().getAttributes();
        attrs.gravity = Gravity.CENTER;
        dlg.getWindow().setAttributes(attrs);

        dlg.setCanceledOnTouchOutside(true);

        // With no cancel listener no OnCancelListener is set, so a cancel simply closes the
        // window.
        if (cancelListener != null) {
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The view passed is null, while the cancel button passes itself; a listener
                    // used for both must allow null.
                    cancelListener.onClick(null);
                }
            });
        }

        dlg.show();

        return dlg;
    }

    private void bindViews() {
        ((TextView)findViewById(R.id.tvTitle)).setText(title);
        ((TextView)findViewById(R.id.tvMsg)).setText(message);
        Button confirmBtn = (Button) findViewById(R.id.btOk);
        confirmBtn.setText(confirmText);
        confirmBtn.setOnClickListener(this);

        Button cancelBtn = (Button) findViewById(R.id.btCancel);
        // No cancel label removes the cancel button and switches the confirm button to the
        // single-button background.
        if (StringUtils.isEmpty(cancelText)) {
            cancelBtn.setVisibility(View.GONE);
            confirmBtn.setBackgroundResource(R.drawable.round_button_selector_save);
        } else {
            cancelBtn.setText(cancelText);
            cancelBtn.setOnClickListener(this);
        }
    }

    private void setData(String title, String msg, String confirmText, String cancelText, android.view.View.OnClickListener confirmListener, android.view.View.OnClickListener cancelListener) {
        this.title = title;
        this.message = msg;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(View v) {
        // The cancel button closes through dismiss, which does not fire the OnCancelListener, so
        // the cancel listener runs only once per close.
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

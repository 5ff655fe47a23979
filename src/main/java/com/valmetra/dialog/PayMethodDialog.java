/*
 * Shows a sheet anchored to the bottom of the screen with two payment choices and a cancel button.
 * The static show builds the dialog, sets bottom gravity and outside-touch cancel, and shows it;
 * the constructor wires the three buttons to onClick. Picking a method calls the matching listener
 * method and then closes; cancel only closes.
 */
package com.valmetra.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.valmetra.R;

/**
 * 充值方式选择对话框
 * Payment method selection dialog
 */
public class PayMethodDialog extends BaseDialog implements View.OnClickListener {

    /**
     * One method per payment button; exactly one is called for each choice.
     */
    public interface OnPayMethodListener {
        void onAlipaySelected();
        void onWechatPaySelected();
    }

    /**
     * May be null, in which case a choice just closes the dialog.
     */
    private OnPayMethodListener listener;

    public PayMethodDialog(Context context, OnPayMethodListener listener) {
        super(context);
        setContentView(R.layout.dialog_pay_method);

        this.listener = listener;

        findViewById(R.id.btn_alipay).setOnClickListener(this);
        findViewById(R.id.btn_wechat_pay).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * 显示支付方式选择对话框
     */
    public static PayMethodDialog show(Context context, OnPayMethodListener listener) {
        PayMethodDialog dlg = new PayMethodDialog(context, listener);

        WindowManager.LayoutParams attrs = dlg.getWindow().getAttributes();
        attrs.gravity = Gravity.BOTTOM;
        dlg.getWindow().setAttributes(attrs);
        dlg.setCanceledOnTouchOutside(true);

        dlg.show();
        return dlg;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so it is called while the dialog is still showing.
        switch (v.getId()) {
            case R.id.btn_alipay:
                if (listener != null) {
                    listener.onAlipaySelected();
                }
                dismiss();
                break;

            case R.id.btn_wechat_pay:
                if (listener != null) {
                    listener.onWechatPaySelected();
                }
                dismiss();
                break;

            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}

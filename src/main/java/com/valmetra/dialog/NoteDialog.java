/*
 * Lets the current user write and send a note to another user. initViews shows the recipient's
 * details, the send cost and point balance from userManager, and reloads the last draft from the
 * "note" preferences; onDetachedFromWindow writes the field back on every close. sendNote sends
 * the text through dataManager; on success it updates the balances, stores the friend and the
 * message locally, and dismisses; on failure it shows a message, and one error code opens a charge
 * prompt. dispatchTouchEvent hides the keyboard when a touch lands outside the focused field.
 */
package com.valmetra.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.api.ApiClient;
import com.valmetra.model.User;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;

import java.text.NumberFormat;

public class NoteDialog extends BaseDialog implements View.OnClickListener {
    private MyApplication app;
    private User user;
    private EditText noteInput;

    public NoteDialog(Context context, User user) {
        super(context);

        app = (MyApplication) context.getApplicationContext();

        setContentView(R.layout.dialog_note);

        this.user = user;

        initViews();
    }

    /**
     * The header reads "nickname[sex/age] motto"; a null motto becomes an empty string, so no
     * "null" text appears.
     */
    private void initViews() {
        ((TextView)findViewById(R.id.tvUserInfo)).setText(String.format("%s[%s] %s",
                user.nickname, user.getSexAgeText(context), user.motto == null ? "" : user.motto ));

        TextView textPoint = (TextView) findViewById(R.id.tvPoint);
        // A free note gets its own text. Otherwise two format strings are joined.
        if (app.userManager.noteSendPoint == 0) {
            textPoint.setText(R.string.dialog_note_02);
        } else {
            String message = String.format(context.getString(R.string.dialog_note_01), app.userManager.noteSendPoint);
            // The balance is grouped for the default locale, so 12345 shows as "12,345" in a US
            // locale.
            message += String.format(context.getString(R.string.dialog_note_04),  NumberFormat.getNumberInstance().format(app.userManager.point));
            textPoint.setText(message);
        }

        noteInput = (EditText) findViewById(R.id.etNote);

        SharedPreferences pref = getContext().getSharedPreferences("note", Context.MODE_PRIVATE);
        // Restores the draft saved on the last detach; with none stored the field starts empty.
        noteInput.setText(pref.getString("message", ""));

        findViewById(R.id.btSend).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
    }

    private void sendNote() {
        // Empty input shows a toast and sends nothing, and the dialog stays open.
        if (StringUtils.isEmpty(noteInput.getText().toString())) {
            Toast.makeText(context, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
        } else {
            // Kept in a final local so the callback stores exactly the sent text, even if the
            // field is edited before the reply.
            final String note = noteInput.getText().toString();
            app.dataManager.sendNote(true, getContext(), app.userManager.uid, user.uid, 0, note, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errNo, String errMsg) {
                    // Error code -4 opens a confirm dialog whose yes button starts MainActivity
                    // with the action "ShowChargeTabAction"; any other code shows the server's
                    // message. The shown cost uses Math.abs of noteSendPoint.
                    if (errNo == -4) {
                        MessageDialog.show(context, context.getString(R.string.common_confirm_title),
                                String.format(context.getString(R.string.video_06), Math.abs(app.userManager.noteSendPoint)),
                                context.getString(R.string.common_confirm_yes), context.getString(R.string.common_confirm_no), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.setAction("ShowChargeTabAction");
                                        context.startActivity(intent);
                                    }
                                });
                    } else {
                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(ApiClient.ApiResult response) {
                    ApiClient.PointResult result = (ApiClient.PointResult) response;
                    // Both balances are replaced with the values returned by the server, not
                    // computed on the device.
                    app.userManager.point = result.point;
                    app.userManager.cash = result.cash;

                    // The recipient becomes a local friend after a successful send.
                    app.databaseHelper.addFriend(user);
                    // The friends' list joins tb_users, so the friend is saved there too.
                    app.databaseHelper.saveUser(user);
                    // The history keeps the note as it was sent.
                    app.databaseHelper.insertMessage(user, 0, true, note, 0);
                    Toast.makeText(getContext(), R.string.dialog_note_03, Toast.LENGTH_SHORT).show();

                    // Dismissing triggers onDetachedFromWindow, which saves whatever the field
                    // holds at that moment as the draft.
                    dismiss();
                }
            });
        }
    }

    // Hides the keyboard when a touch lands outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Nothing is done when no view has focus; the event is still passed on below.
        View v = getCurrentFocus();

        if (v != null) {
            // Only up and move events on a focused EditText are checked, and any view class in the
            // android.webkit package is left alone.
            if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName()
                    .startsWith("android.webkit.")) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);

                // Moves the screen touch point into the field's parent coordinates. With the field
                // at screen x 100, left 20 and a touch at rawX 90, x is 90+20-100 = 10, which is
                // below left 20, so the touch is outside.
                float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                float y = ev.getRawY() + v.getTop() - scrcoords[1];

                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    KeyboardUtils.hideKeyboard(NoteDialog.this);
                }
            }
        }

        // Always passed on, so hiding the keyboard does not stop the touch from reaching its
        // target.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSend:
                sendNote();

                break;

            case R.id.btCancel:
                dismiss();
                break;
        }

    }

    @Override
    public void onDetachedFromWindow() {
        // Runs on every close, sent or cancelled, and commit writes the draft synchronously before
        // the detach completes.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("note", Context.MODE_PRIVATE).edit();
        editor.putString("message", noteInput.getText().toString());
        editor.commit();

        super.onDetachedFromWindow();
    }
}

/*
 * Shows another user's profile with an avatar, nickname and sex/age text, plus buttons for a video
 * call, adding or removing a friend, and reporting. initViews fills the views, loads the avatar
 * through Universal Image Loader, and labels the friend button from databaseHelper.isFriend;
 * onClick handles each button. A call is allowed only some time after the last cancelled call.
 * Reporting first asks for confirmation through MessageDialog and then sends the report through
 * dataManager.
 */
package com.valmetra.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.ImageViewActivity;
import com.valmetra.activity.VideoCallSendActiviy;
import com.valmetra.api.ApiClient;
import com.valmetra.model.User;
import com.valmetra.utils.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserProfileDialog extends BaseDialog implements View.OnClickListener {
    private MyApplication app;
    private User user;
    private TextView nicknameText;
    private TextView ageText;
    private CircleImageView avatarView;
    private Button friendButton;

    public UserProfileDialog(Context context, User user) {
        super(context);

        setContentView(R.layout.dialog_user_profile2);

        app = (MyApplication) context.getApplicationContext();
        this.user = user;

        initViews();
    }


    /**
     * Centers the window and allows outside-touch cancel before showing.
     */
    public static UserProfileDialog show(Context context, User user) {
        UserProfileDialog dlg = new UserProfileDialog(context, user);

        WindowManager.LayoutParams attrs = dlg.getWindow().getAttributes();
        attrs.gravity = Gravity.CENTER;
        dlg.getWindow().setAttributes(attrs);
        dlg.setCanceledOnTouchOutside(true);

        dlg.show();

        return dlg;
    }

    private void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.iv_profile_image);
        // A profile image URL loads the avatar and makes it open the image viewer. Without one,
        // sex 0 gets the user_male placeholder, any other value gets user_female, and the avatar
        // is not clickable.
        if (!StringUtils.isEmpty(user.profileImage)) {
            ImageLoader.getInstance().displayImage(user.profileImage, avatarView);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer gets a one-item list that starts at index 0.
                    ArrayList<String> images = new ArrayList<String>();
                    images.add(user.profileImage);

                    openImageViewer(images, 0);
                }
            });
        } else {
            avatarView.setImageResource(user.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
        }

        nicknameText = (TextView) findViewById(R.id.txt_nickname);
        nicknameText.setText(user.nickname);

        ageText = (TextView) findViewById(R.id.txt_age);
        ageText.setText(user.getSexAgeText(context));

        friendButton = (Button) findViewById(R.id.btFriend);
        // The label reflects the stored friend state when the dialog opens, and each tap of the
        // button updates it.
        friendButton.setText(app.databaseHelper.isFriend(user) ? R.string.dialog_profile_01 : R.string.dialog_profile_02);

        findViewById(R.id.btn_video_call).setOnClickListener(this);
        findViewById(R.id.btFriend).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);
    }

    /**
     * ImageViewActivity receives the URL list as "image_list" and the starting index as
     * "selected_id".
     */
    public void openImageViewer(ArrayList<String> imageUrls, int index) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", imageUrls);
        intent.putExtra("selected_id", index);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_video_call:
                // The call starts only once 3,000 ms have passed since MyApplication.lastCallCancelTime.
                // Earlier taps do nothing and leave the dialog open.
                if ((System.currentTimeMillis() - MyApplication.lastCallCancelTime) >= (3L * 1000)) {
                    // The dialog closes before the call screen starts, so it is gone when the user
                    // returns.
                    dismiss();

                    Intent chatIntent = new Intent(context, VideoCallSendActiviy.class);
                    // The User is sent whole as an extra, so it must be Serializable or Parcelable
                    // for this putExtra to compile.
                    chatIntent.putExtra("user_info", user);
                    context.startActivity(chatIntent);
                }
                break;

            case R.id.btFriend:
                // The toggle checks the database on each tap rather than the label. Adding also
                // saves the user record, as NoteDialog does after a note.
                if (app.databaseHelper.isFriend(user)) {
                    app.databaseHelper.removeFriend(user);
                    Toast.makeText(context, R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
                    friendButton.setText(R.string.dialog_profile_02);
                } else {
                    app.databaseHelper.addFriend(user);
                    app.databaseHelper.saveUser(user);
                    Toast.makeText(context, R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
                    friendButton.setText(R.string.dialog_profile_01);
                }
                break;


            case R.id.btn_report:
                // Nothing is sent until the confirm button is pressed; the no button only closes
                // the prompt.
                MessageDialog.show(context, context.getString(R.string.user_report_title),
                        String.format(context.getString(R.string.user_report_msg), user.nickname),
                        context.getString(R.string.user_report_yes), context.getString(R.string.user_report_no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The report carries the fixed reason "user profile report" and an
                                // empty detail, and the result appears as a toast.
                                app.dataManager.reportUser(context, true, app.userManager.uid, user.uid,
                                        "user profile report", "", new ApiClient.ApiCallback() {
                                            @Override
                                            public void onFailure(int errNo, String errMsg) {
                                                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onSuccess(ApiClient.ApiResult response) {
                                                Toast.makeText(context, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        });

                break;

            case R.id.btNote:
                dismiss();

                new NoteDialog(context, user).show();
        }
    }

}

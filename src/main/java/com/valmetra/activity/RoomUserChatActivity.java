/*
 * Runs a one-to-one chat with the User passed as the serializable "user_info" extra, over the
 * app-wide xmppConnection. onCreate reads the partner, fills the list with three intro rows and
 * registers this activity as the connection's ChatMessageListener. Its callbacks append incoming
 * text, images and a partner-left row to the shared messages list. Outgoing text and images are
 * also appended locally first, and are transmitted only while chatEnded is false. A photo is
 * picked from the gallery or taken with the camera, then cropped, uploaded and sent, and onDestroy
 * removes the crop file and ends the session.
 */
package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.ChatMessageAdapter;
import com.valmetra.api.ApiClient;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;
import com.valmetra.model.User;
import com.valmetra.model.UserMessage;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.StringUtils;
import com.valmetra.xmpp.ChatMessageListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Chat screen for one partner passed in the "user_info" extra. It receives session events as the
 * ChatMessageListener and sends photos through the steps pick or capture, crop, upload, then send.
 */
public class RoomUserChatActivity extends BaseActivity implements ChatMessageAdapter.ChatPhotoListener, ChatMessageListener {
    /**
     * Application object that holds the current user's record (userManager), the server calls
     * (dataManager) and the chat connection (xmppConnection), all used across this class.
     */
    private MyApplication app;
    private ListView noteList;
    private EditText messageInput;
    private User partner;
    /**
     * Backing list of chatAdapter; every append is followed by notifyDataSetChanged so the
     * ListView redraws.
     */
    private ArrayList<UserMessage> messages;
    private ChatMessageAdapter chatAdapter;

    /**
     * Source image for the cropper: set by captureImage before the camera starts, or taken from
     * the gallery result.
     */
    private Uri imageUri;
    /**
     * Crop output file, which is also what sendImage uploads; each crop replaces it with a new
     * timestamped path, so onDestroy deletes only the one held last.
     */
    private String tempImagePath = null;
    private String timestamp;

    /**
     * Set by onPartnerLeft; once true, new messages are still shown in the list but are no longer
     * transmitted.
     */
    private boolean chatEnded = false;

    /**
     * Function to init chat messages
     */
    private void initMessages() {
        // Needs noteList from initViews, since it attaches the new adapter to it; each call starts
        // a fresh list and adapter.
        messages = new ArrayList<>();

        timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        chatEnded = false;

        // The intro format takes four values in this order: distance, nickname, sex/age text and
        // motto; the partner's distance is computed against the current user.
        String partnerInfo = String.format(getString(R.string.room_chat_intro_you),
                partner.getDistanceText(app.userManager),
                partner.nickname,
                partner.getSexAgeText(this),
                partner.motto);

        String meInfo = String.format(getString(R.string.room_chat_intro_me),
                app.userManager.getDistanceText(app.userManager),
                app.userManager.nickname,
                app.userManager.getSexAgeText(this),
                app.userManager.motto);
        // Replaces every "???" in the current user's own intro with "0.0"; the distance here is
        // measured from the user to themselves.
        meInfo = meInfo.replace("???", "0.0");

        // Three fixed opening rows: the partner's intro, the user's own intro, then a row with a
        // null sender that carries the alert text.
        messages.add(new UserMessage(partner, partnerInfo));
        messages.add(new UserMessage(app.userManager, meInfo));
        messages.add(new UserMessage(null, getString(R.string.room_chat_item_alert)));

        // The third argument registers this activity as the adapter's ChatPhotoListener, so
        // tapping a photo reaches onPhotoClick.
        chatAdapter = new ChatMessageAdapter(this, messages, this);
        noteList.setAdapter(chatAdapter);
    }

    /**
     * Function to init views
     */
    private void initViews() {

        noteList = (ListView) findViewById(R.id.lvNoteList);
        noteList.setAdapter(chatAdapter);

        messageInput = (EditText) findViewById(R.id.etMsg);

        findViewById(R.id.btMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }
    private void showPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_select_photo);
        builder.setItems(R.array.photo_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into R.array.photo_select: 0 starts the camera and any other
                // index opens the gallery, so the array's first entry must be the camera choice.
                if (which == 0) {
                    captureImage();
                } else {
                    pickImageFromGallery();
                }
                dialog.dismiss();
            }
        });

        AlertDialog mAlertDialog = builder.create();
        // Closing the chooser with back or an outside tap only dismisses it; no photo flow starts.
        mAlertDialog.setCanceledOnTouchOutside(true);
        mAlertDialog.setCancelable(true);

        mAlertDialog.show();
    }

    /**
     * Function to send message by input text
     */
    private void sendMessage() {
        // The check is on the raw text, so text made only of spaces is not empty and is sent.
        if (messageInput.getText().toString().isEmpty()) {
            Toast.makeText(RoomUserChatActivity.this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
        } else {
            // The local copy is formatted with room_chat_item_me and added even after the chat has
            // ended; the text is read a second time for sending, so the input must be cleared only
            // after both reads.
            messages.add(new UserMessage(app.userManager, String.format(getString(R.string.room_chat_item_me), messageInput.getText().toString())));
            chatAdapter.notifyDataSetChanged();
            if (!chatEnded)
                app.xmppConnection.sendChatText(partner, messageInput.getText().toString());
            messageInput.setText("");
        }
    }

    /**
     * Function to send message by image file
     */
    private void sendImage() {

        // Holds at most one path; if tempImagePath is empty, an empty array is passed to
        // uploadFiles.
        ArrayList<String> paths = new ArrayList<>();
        if (!StringUtils.isEmpty(tempImagePath))
            paths.add(tempImagePath);

        // The value 3 is passed through as is; on failure the server message is shown and nothing
        // is added to the list.
        app.dataManager.uploadFiles(this, 3, paths.toArray(new String[paths.size()]), new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(RoomUserChatActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(ApiClient.ApiResult apiResult) {
                ApiClient.UploadResult uploadResult = (ApiClient.UploadResult) apiResult;

                // Only the first URL in fileUrls is used, both for the local row and for the image
                // sent to the partner.
                messages.add(new UserMessage(app.userManager, getString(R.string.room_chat_item_me_image), uploadResult.fileUrls.get(0)));
                chatAdapter.notifyDataSetChanged();
                if (!chatEnded)
                    app.xmppConnection.sendChatImage(partner, uploadResult.fileUrls.get(0));
            }
        });

    }

    /**
     * Function to connect chat
     */
    private void connectChat() {
        // The listener is set before startChat so that events from the new session reach this
        // activity.
        app.xmppConnection.setChatMessageListener(this);
        app.xmppConnection.startChat();
    }

    /**
     * Function to disconnect chat
     */
    private void disconnectChat() {
        // Order: close the partner session if there is one, report busy state 0 for the own uid,
        // then drop the listener. The app's one connection stays up for its other screens.
        if (partner != null)
            app.xmppConnection.endChat(partner);
        app.dataManager.setBusy(this, app.userManager.uid, 0, null);
        app.xmppConnection.setChatMessageListener(null);
    }

    @Override
    public void onChatText(User partner, String message) {
        // The incoming text is wrapped with room_chat_item_you and shown under the partner that
        // the callback passes in.
        messages.add(new UserMessage(partner, String.format(getString(R.string.room_chat_item_you), message)));
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChatImage(User partner, String image) {
        messages.add(new UserMessage(partner, getString(R.string.room_chat_item_you_image), image));
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPartnerLeft(User partner) {
        chatEnded = true;
        // Passes "ChatEnd" in the argument slot that onChatImage fills with an image URL.
        messages.add(new UserMessage(partner, getString(R.string.room_chat_item_you_left), "ChatEnd"));
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * A handler for adapter on photo click callback
     * @param imageUrl
     */
    @Override
    public void onPhotoClick(String imageUrl) {
        // Wraps the single URL in a one-element list and opens it at index 0, so the viewer starts
        // on that image.
        ArrayList<String> images = new ArrayList<>();
        images.add(imageUrl);

        openImageViewer(images, 0);
    }
    public void openImageViewer(ArrayList<String> imageList, int selectedId) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        // "image_list" and "selected_id" are the keys the viewer activity must read.
        intent.putStringArrayListExtra("image_list", imageList);
        intent.putExtra("selected_id", selectedId);
        startActivity(intent);
    }

    /**
     * A handler on end chat
     */
    @Override
    public void onChatEnd() {
        // Opens the same NoteDialog as the note action in the options menu.
        NoteDialog noteDialog = new NoteDialog(RoomUserChatActivity.this, partner);
        noteDialog.show();
    }

    public void pickImageFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("vnd.android.cursor.dir/image");

        // Request code 101 is matched in onActivityResult.
        startActivityForResult(pickIntent, 101);
    }

    public void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The millisecond timestamp gives each capture a distinct file name.
        String tempImageFile = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg"; // temporary image name

        // The camera writes the full image to this file; the stored imageUri, not the result
        // intent, is what case 100 sends to the cropper.
        imageUri = Uri.fromFile(new File(getExternalFilesDir(null).getPath(), tempImageFile));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, 100);
    }

    /**
     * A handler for cropped image view callback
     * After here, event receiving and upload files.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; cancelling at any step sends nothing and leaves tempImagePath
        // as it was.
        super.onActivityResult(requestCode, resultCode, data);
        // when result finished
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100: // capture photo and need to crop
                case 101: // select one photo and need to crop
                    // For the gallery the source URI comes from the result data; for the camera it
                    // is the imageUri set in captureImage.
                    if (requestCode == 101)
                        imageUri = data.getData();
                    // A new output path is made for each crop; it is stored in tempImagePath
                    // before the crop result arrives, so sendImage uploads this file.
                    tempImagePath = getExternalFilesDir(null).getPath() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    Uri croppedImageUri = Uri.fromFile(new File(tempImagePath));

                    CropImage.activity(imageUri).setOutputUri(croppedImageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);
                    break;
                case 203: // cropped image is ready
                    // The image is uploaded and sent right away, with no preview step.
                    sendImage();
                    break;
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {

        // Yes finishes the activity, and onDestroy then ends the chat; No keeps the chat open.
        MessageDialog.showWithResources(this,
                R.string.room_chat_exit_title,
                R.string.room_chat_exit_desc,
                R.string.common_confirm_yes,
                R.string.common_confirm_no,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_user_chat);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // app must be set before the title is built, since the distance text uses userManager.
        app = (MyApplication) getApplicationContext();

        Intent intent = getIntent();
        // partner must be non-null; the title, the intro rows and both menu actions dereference
        // it.
        partner = (User) intent.getSerializableExtra("user_info");

        // Example: nickname "Mia", sex 1 and age 24 give "Mia (" + female text + "24" + age text +
        // ", " + distance + ")"; sex 0 gives the male text, and any other value gives the female
        // text.
        String toolbarTitle = String.format("%s (%s%d%s, %s)",
                partner.nickname,
                partner.sex == 0 ? getString(R.string.common_sex_male) : getString(R.string.common_sex_female),
                partner.getAge(),
                getString(R.string.common_age),
                app.userManager.getDistanceText(partner));
        setTitle(toolbarTitle);

        // Order matters: views first, then messages (which need noteList and partner), then
        // connectChat, so that callbacks find messages and chatAdapter ready.
        initViews();

        initMessages();

        connectChat();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_item, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Deletes the last crop output before the chat session is closed.
        FileUtils.deleteRecursively(tempImagePath);
        disconnectChat();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = true;

        // Note and video-call ids open dialogs and return true; any other id goes to super, and
        // its result is returned.
        if (id == R.id.action_note_send) {
            NoteDialog noteDialog = new NoteDialog(RoomUserChatActivity.this, partner);
            noteDialog.show();
        } else if (id == R.id.action_video_call) {
            UserProfileDialog.show(this, partner);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}

/*
 * Runs one chat screen. onCreate reads the partner from the intent, wires the send, photo and
 * emoticon buttons, registers for incoming XMPP messages and loads the stored history. Every send
 * goes out over app.xmppConnection first and is stored through storeSent only when sending
 * succeeds; storeSent, like the incoming text, image and emoticon callbacks for this partner,
 * refills the list from the database. A photo takes two activity results: the pick starts a crop
 * that writes to croppedImagePath, and the crop result uploads that file and sends its URL.
 */
package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.ChatAdapter;
import com.valmetra.api.ApiClient;
import com.valmetra.model.ChatMessage;
import com.valmetra.model.ChatMessage.MessageStatus;
import com.valmetra.model.User;
import com.valmetra.xmpp.MessageListener;

import java.io.File;
import java.util.ArrayList;

/**
 * One conversation, opened from MessageListActivity with "user_info". It shows the messages stored
 * with that user and sends text, a photo (picked, cropped and uploaded) or an emoticon; each sent
 * message is stored as read.
 */
public class MessageItemActivity extends BaseActivity implements MessageListener {

    private MyApplication app;
    private User user;
    /**
     * The adapter holds this same list, so reloadMessages refills it in place instead of replacing
     * it.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private EditText messageInput;
    /**
     * Set when the picked image is handed to the cropper and read back when the crop result
     * arrives, so it must survive between the two results.
     */
    private String croppedImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        app = (MyApplication) getApplicationContext();
        // The caller must put a User under "user_info"; without it, user is null and the next line
        // fails.
        user = (User) getIntent().getSerializableExtra("user_info");
        setTitle(user.nickname);

        adapter = new ChatAdapter(this, messages, new ChatAdapter.ChatListener() {
            @Override
            public void onMessageClick(ChatMessage item) {
            }

            @Override
            public void onImageClick(String url) {
                // The image viewer takes a list and an index, so the single URL is wrapped in a
                // one-item list and index 0 is selected.
                ArrayList<String> images = new ArrayList<>();
                images.add(url);
                Intent intent = new Intent(MessageItemActivity.this, ImageViewActivity.class);
                intent.putStringArrayListExtra("image_list", images);
                intent.putExtra("selected_id", 0);
                startActivity(intent);
            }
        });
        ((ListView) findViewById(R.id.lvMessages)).setAdapter(adapter);
        messageInput = (EditText) findViewById(R.id.etMessage);
        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(R.id.btImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("vnd.android.cursor.dir/image");
                // Request code 101 marks the gallery pick; onActivityResult matches it to start
                // the crop.
                startActivityForResult(pickIntent, 101);
            }
        });
        findViewById(R.id.btEmoticon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseEmoticon();
            }
        });

        // Paired with removeMessageListener in onDestroy, so this screen is registered only while
        // it exists.
        app.xmppConnection.addMessageListener(this);
        reloadMessages();
    }

    @Override
    protected void onDestroy() {
        app.xmppConnection.removeMessageListener(this);
        super.onDestroy();
    }

    private void reloadMessages() {
        // Marks this partner's messages read on every reload, including each time one of their
        // messages arrives while the screen is open.
        app.databaseHelper.markMessagesRead(user);
        messages.clear();
        messages.addAll(app.databaseHelper.getMessagesByUser(user));
        adapter.notifyDataSetChanged();
    }

    /**
     * kind is what ChatDatabase stores: 0 text, 1 image, 2 emoticon.
     */
    private void storeSent(int kind, String content) {
        // Saves the partner before inserting the message, then reloads so the new row comes from
        // the database rather than being added to the list by hand.
        app.databaseHelper.saveUser(user);
        app.databaseHelper.insertMessage(user, kind, true, content, MessageStatus.MessageStatus_Read.ordinal());
        reloadMessages();
    }

    private void sendText() {
        String text = messageInput.getText().toString();
        // Whitespace-only input is refused with a toast, but text that passes this check is sent
        // untrimmed.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // If sending fails, the input keeps its text and nothing is stored.
        if (!app.xmppConnection.sendMessageText(user, text)) {
            Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        messageInput.setText("");
        storeSent(0, text);
    }

    private void chooseEmoticon() {
        // The emoticon list is fetched from the server on every press, then offered as a dialog of
        // images.
        app.dataManager.getEmoticonList(this, app.userManager.uid, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiClient.ApiResult result) {
                final ArrayList<String> emoticons = ((ApiClient.EmoticonListResult) result).emoticons;
                // Each emoticon is shown as its image, loaded as the message rows load theirs.
                ArrayAdapter<String> images = new ArrayAdapter<String>(MessageItemActivity.this, 0, emoticons) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses the recycled ImageView when the list offers one. The resource id
                        // 0 given to the ArrayAdapter is never inflated, because this getView
                        // builds its own views.
                        ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                        image.setPadding(16, 16, 16, 16);
                        ImageLoader.getInstance().displayImage(getItem(position), image);
                        return image;
                    }
                };
                new AlertDialog.Builder(MessageItemActivity.this)
                        .setAdapter(images, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row's position in emoticons; the emoticon is
                                // stored only if it was sent.
                                if (app.xmppConnection.sendMessageEmoticon(user, emoticons.get(which))) {
                                    storeSent(2, emoticons.get(which));
                                }
                            }
                        }).show();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(MessageItemActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends here and leaves croppedImagePath unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 101) {
            // The current time in milliseconds goes into the file name, so each crop writes a new
            // file.
            croppedImagePath = getExternalFilesDir(null).getPath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
            CropImage.activity(data.getData()).setOutputUri(Uri.fromFile(new File(croppedImagePath))).start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Uploads only the cropped file and takes the first returned URL, which is sent as an
            // image message and stored only if sending succeeds.
            app.dataManager.uploadFiles(this, 3, new String[]{croppedImagePath}, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiClient.ApiResult result) {
                    String url = ((ApiClient.UploadResult) result).fileUrls.get(0);
                    if (app.xmppConnection.sendMessageImage(user, url)) {
                        storeSent(1, url);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    Toast.makeText(MessageItemActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Navigating up behaves like the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onTextMessage(User fromUser, String message) {
        reloadIfFrom(fromUser);
    }

    @Override
    public void onImageMessage(User fromUser, String message) {
        reloadIfFrom(fromUser);
    }

    @Override
    public void onEmoticonMessage(User fromUser, String message) {
        reloadIfFrom(fromUser);
    }

    private void reloadIfFrom(User fromUser) {
        // Callbacks for other partners leave this screen's list untouched.
        if (fromUser.uid == user.uid) {
            reloadMessages();
        }
    }
}

/*
 * Feeds a ListView of chat messages, one row per UserMessage, reusing a row view when the list
 * passes one back. Each row shows the text, colored by the sender. A button appears in two cases:
 * another user's message with extra data shows it as a photo button, and a message whose extra is
 * "ChatEnd" shows an end-of-chat action. Button taps go to the ChatPhotoListener.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.UserMessage;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter {

    private MyApplication application;
    private LayoutInflater inflater;
    private ArrayList<UserMessage> messages;

    private ChatPhotoListener listener = null;

    public ChatMessageAdapter(Context context, ArrayList<UserMessage> messages, ChatMessageAdapter.ChatPhotoListener listener) {
        this.application = (MyApplication)context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id belongs to a slot rather than to a message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A passed-in convertView is reused, and its child views are looked up and reset on every
        // call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat, parent, false);
        }

        final UserMessage message = messages.get(position);

        TextView chatText = (TextView) convertView.findViewById(R.id.txt_message);
        // A message with no sender gets dark gray text, sex 1 gets a pink tone and any other value
        // a blue; each constant is ARGB with full alpha.
        chatText.setTextColor(message.user == null ? 0xff333333 :
            message.user.sex == 1 ? 0xffee627d : 0xff0075b1);
        chatText.setText(message.text);

        Button photoButton = (Button)convertView.findViewById(R.id.btn_show_photo);
        // The button is hidden first, so a reused row shows it only when one of the checks below
        // turns it on.
        photoButton.setVisibility(View.GONE);

        // The photo button appears only for a message from someone other than the current user
        // with non-empty extra, and that extra is passed as the photo URL.
        if (message.user != null && message.user.uid != application.userManager.uid &&
            message.extra != null && !message.extra.isEmpty()) {

            photoButton.setVisibility(View.VISIBLE);
            photoButton.setText(R.string.room_chat_photo);

            if (listener != null) {
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPhotoClick(message.extra);
                    }
                });
            }
        }

        // This check runs after the photo check, so for a "ChatEnd" message its text and click
        // action replace the photo ones.
        if (message.extra != null && message.extra.equals("ChatEnd")) {

            photoButton.setVisibility(View.VISIBLE);
            photoButton.setText(R.string.room_chat_01);

            if (listener != null) {
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onChatEnd();
                    }
                });
            }
        }

        return convertView;
    }

    public static interface ChatPhotoListener {
        void onPhotoClick(String url);
        void onChatEnd();
    }
}

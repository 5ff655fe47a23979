/*
 * Renders a chat conversation in a ListView from a list of ChatMessage objects. getView picks one
 * of three layouts for each row: a date separator for type 11, a right-aligned bubble for sent
 * messages, or a left-aligned bubble with an avatar for received ones. It then fills that layout
 * with text, image or emoji content. Image taps and received-text taps go to the ChatListener
 * given at construction. The list is kept by reference, so the caller changes it and then notifies
 * the adapter.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmetra.R;
import com.valmetra.model.ChatMessage;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the same list instance the caller passed in. getCount, getItem and getView index it
     * directly, so a position is valid only while the list is unchanged since the last
     * notification.
     */
    private ArrayList<ChatMessage> items;
    /**
     * May be null; both click handlers check for null before calling it.
     */
    private ChatListener listener;

    /**
     * One fade-in listener is shared by every image load this adapter starts.
     */
    private ImageLoadingListener imageLoadListener = new FadeInImageListener();

    public ChatAdapter(Context context, ArrayList<ChatMessage> data, ChatListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids shift when messages are inserted or removed.
        return i;
    }

    // 0: sent text, 1: received text, 2: any other message type
    @Override
    public int getItemViewType(int position) {
        // Worked example: a sent type 0 message gives 0 and a received one gives 1. Types 1, 2 and
        // 11 all give 2, whatever their sent flag.
        return items.get(position).type == 0 ? (items.get(position).sent ? 0 : 1) : 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Each branch below inflates a new row and overwrites the view argument, so a recycled row
        // is never reused as it is.
        final ChatMessage message = items.get(i);

        // type 11 is a date separator row
        if(message.type == 11) {
            view = inflater.inflate(R.layout.item_message_date, viewGroup, false);
            TextView txt_date = (TextView) view.findViewById(R.id.txt_date);
            txt_date.setText(message.time);
        }
        else if(message.sent){
            view = inflater.inflate(R.layout.item_message_right, viewGroup, false);

            FrameLayout fl_message_content = (FrameLayout)view.findViewById(R.id.fl_message_content);
            TextView    chatting_me_msg  = (TextView) view.findViewById(R.id.chatting_me_msg);
            ImageView   chatting_me_msg_image  = (ImageView)view.findViewById(R.id.iv_chatting_me_msg_image);
            TextView    chatting_me_regDate  = (TextView) view.findViewById(R.id.chatting_me_regDate);
            ImageView   chatting_me_msg_emoji  = (ImageView)view.findViewById(R.id.iv_chatting_me_msg_emoji);


            if(message.type == 1){
                fl_message_content.setVisibility(View.VISIBLE);
                chatting_me_msg_emoji.setVisibility(View.GONE);
                chatting_me_msg_image.setVisibility(View.VISIBLE);

                // The bubble shows a thumbnail URL derived from the content, while the tap below
                // hands the original content URL to the listener.
                ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(message.content), chatting_me_msg_image, imageLoadListener);

                chatting_me_msg.setText("");
                chatting_me_msg_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( listener != null)
                            listener.onImageClick(message.content);
                    }
                });

            }else if(message.type == 2){
                fl_message_content.setVisibility(View.GONE);
                chatting_me_msg_emoji.setVisibility(View.VISIBLE);

                // Emoji content is loaded as given, without thumbnail conversion. The text frame
                // is hidden so only the emoji shows.
                ImageLoader.getInstance().displayImage(message.content, chatting_me_msg_emoji, imageLoadListener);
            }
            else{
                fl_message_content.setVisibility(View.VISIBLE);
                chatting_me_msg_emoji.setVisibility(View.GONE);
                chatting_me_msg_image.setVisibility(View.GONE);

                chatting_me_msg.setText(message.content);
            }

            // The stored time string is shown as a relative age, using this adapter's context for
            // the wording.
            chatting_me_regDate.setText(CommonUtils.timeAgoFromText(this.context, message.time));

        }else{
            view = inflater.inflate(R.layout.item_message_left, viewGroup, false);

            FrameLayout fl_message_content = (FrameLayout)view.findViewById(R.id.fl_message_content);

            ImageView   chatting_target_avatar  = (ImageView)view.findViewById(R.id.chatting_target_avatar);
            TextView    chatting_target_msg  = (TextView) view.findViewById(R.id.chatting_target_msg);
            ImageView   chatting_target_msg_image  = (ImageView)view.findViewById(R.id.iv_chatting_target_msg_image);
            TextView    chatting_target_regDate  = (TextView) view.findViewById(R.id.chatting_target_regDate);
            ImageView   chatting_target_msg_emoji  = (ImageView)view.findViewById(R.id.iv_chatting_target_msg_emoji);

            // Received rows read message.user, so it must be non-null for them. An empty profile
            // image falls back to a gender drawable: sex 0 means male and any other value means
            // female.
            if(!StringUtils.isEmpty(message.user.profileImage)){
                ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(message.user.profileImage), chatting_target_avatar, imageLoadListener);
            }else{
                chatting_target_avatar .setImageResource(message.user.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
            }

            if(message.type == 1){
                fl_message_content.setVisibility(View.VISIBLE);
                chatting_target_msg_emoji.setVisibility(View.GONE);
                chatting_target_msg_image.setVisibility(View.VISIBLE);

                ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(message.content), chatting_target_msg_image, imageLoadListener);

                chatting_target_msg.setText("");
                chatting_target_msg_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( listener != null)
                            listener.onImageClick(message.content);
                    }
                });

            }else if(message.type == 2){
                fl_message_content.setVisibility(View.GONE);
                chatting_target_msg_emoji.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(message.content, chatting_target_msg_emoji, imageLoadListener);
            }
            else{
                fl_message_content.setVisibility(View.VISIBLE);
                chatting_target_msg_emoji.setVisibility(View.GONE);
                chatting_target_msg_image.setVisibility(View.GONE);

                // Only received text bubbles get a click listener; sent text bubbles have none.
                chatting_target_msg.setText(message.content);

                chatting_target_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // translated is read at click time, so a translated message is no longer
                        // clickable.
                        if( listener != null && !message.translated)
                            listener.onMessageClick(message);
                    }
                });
            }

            chatting_target_regDate.setText(CommonUtils.timeAgoFromText(this.context, message.time));
        }

        return view;
    }

    public interface ChatListener {
        void onMessageClick(ChatMessage item);
        void onImageClick(String url);
    }
}

/*
 * Lists conversations as MessageEnvelope rows. Each row has an avatar, a country flag, a styled
 * nickname line, a preview of the last message with its relative time, and an unread badge.
 * createHolder stores the parent's context. bindHolder uses that context for resources, for the
 * drawable lookup and to reach the application's database helper, which decides whether a heart is
 * shown. Taps pass the bound envelope to the MessageClickListener.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.MessageEnvelope;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageHolder> {


    public class MessageHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        /**
         * Replaced on each bind. The click handler reads it when tapped, so it reports the row's
         * current conversation.
         */
        public MessageEnvelope conversation;
        public final ImageView avatarView;
        public final ImageView flagView;
        public final TextView                 nicknameView;
        public final TextView lastMessageView;

        public final TextView dateView;

        public final TextView   unreadView;


        public MessageHolder(View view) {
            super(view);
            rootView = view;

            unreadView = (TextView) view.findViewById(R.id.tvUnreadCount);
            avatarView = (ImageView) view.findViewById(R.id.ivUserIcon);
            flagView = (ImageView) view.findViewById(R.id.ivFlag);
            nicknameView  = (TextView) view.findViewById(R.id.tvNickname);
            lastMessageView  = (TextView) view.findViewById(R.id.tvLastMsg);
            dateView = (TextView) view.findViewById(R.id.tvDate);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }


    private final List<MessageEnvelope> conversations;
    private final MessageClickListener clickListener;

    /**
     * Set in createHolder and read by bindHolder, so a holder must be created before binding.
     */
    private Context context;
    private ImageLoadingListener imageLoadListener = new FadeInImageListener();

    public MessageListAdapter(List<MessageEnvelope> conversations, MessageClickListener listener) {
        this.conversations = conversations;
        this.clickListener = listener;
    }


    @Override
    public int getItemCount() {
        return conversations.size();
    }

    public MessageHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_message_list, parent, false);

        MessageHolder holder = new MessageHolder(view);
        return holder;
    }

    public void bindHolder(final MessageHolder holder, int position) {
        MyApplication application = (MyApplication)context.getApplicationContext();

        holder.conversation = conversations.get(position);

        // Every row reads message.user, so each envelope needs a message with a user. A
        // placeholder is set before the thumbnail load so a recycled row drops the previous
        // avatar.
        if(!StringUtils.isEmpty(holder.conversation.message.user.profileImage)){
            holder.avatarView.setImageResource(R.drawable.user_empty);

                    ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(holder.conversation.message.user.profileImage), holder.avatarView, imageLoadListener);

        }else{
            holder.avatarView.setImageResource(holder.conversation.message.user.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
        }

        try{
            // The flag drawable is looked up by the resource name in user.flag within this app's
            // package. A NotFoundException is only printed, so binding carries on.
            holder.flagView.setImageResource(context.getResources().getIdentifier(holder.conversation.message.user.flag, "drawable", context.getPackageName()));
        }catch (Resources.NotFoundException nfe){
            nfe.printStackTrace();
        }

        // The nickline is built from three colored spans in order. First comes the name, in
        // male_color for sex 0 or female_color otherwise. Next is " (…)" holding getSexAgeText, in
        // sub_text_color. Last is " ♥" in female_color for friends, or an empty span for everyone
        // else.
        SpannableStringBuilder nicknameSSB = new SpannableStringBuilder();

        Spannable userName = new SpannableString(holder.conversation.message.user.nickname);
        userName.setSpan(new ForegroundColorSpan(context.getResources().getColor(holder.conversation.message.user.sex == 0  ? R.color.male_color:R.color.female_color)), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nicknameSSB.append(userName);

        Spannable gender_age = new SpannableString(String.format(" (%s)", holder.conversation.message.user.getSexAgeText(context)));
        gender_age.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.sub_text_color)), 0, gender_age.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nicknameSSB.append( gender_age);


        Spannable like = new SpannableString(application.databaseHelper.isFriend(holder.conversation.message.user) ? " ♥" : "");
        like.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.female_color)), 0, like.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nicknameSSB.append(like);

        holder.nicknameView.setText(nicknameSSB);


        // A message id of zero or less means there is no last message. Preview and date are then
        // cleared so a recycled row does not keep old text.
        if(holder.conversation.message.id >  0){
            // 1: image message, 2: emoji message
            if(holder.conversation.message.type == 1) {
                holder.lastMessageView.setText(R.string.message_list_01);
            } else if(holder.conversation.message.type == 2){
                holder.lastMessageView.setText(R.string.message_list_02);
            }else{
                holder.lastMessageView.setText(holder.conversation.message.content);
            }

            holder.dateView.setText( CommonUtils.timeAgoFromText(context, holder.conversation.message.time));
        }else {
            holder.lastMessageView.setText("");
            holder.dateView.setText("");
        }

        // The badge is hidden at 0 and capped above 99: 150 shows "99+" and 7 shows "7".
        if(holder.conversation.unreadCount == 0) {
            holder.unreadView.setVisibility(View.GONE);
        }else if(holder.conversation.unreadCount > 99){
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText("99+");
        }else{
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(String.valueOf(holder.conversation.unreadCount));
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the listener is null.
                if (clickListener != null)
                    clickListener.onConversationClick(holder.conversation);
            }
        });
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        bindHolder(holder, position);
    }

    public interface MessageClickListener {
        void onConversationClick(MessageEnvelope conversation);
    }
}

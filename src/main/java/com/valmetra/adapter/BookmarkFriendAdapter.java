/*
 * Lists bookmarked chat contacts as swipeable rows, each with an avatar, country flag, colored
 * name line, last-message preview and a delete button revealed by swiping. The rows are backed by
 * a caller-owned list of MessageEnvelope. Taps on the row, note and video views, and deletions,
 * are reported through FriendActionListener. The context is captured when a holder is created and
 * used during binding, so binding relies on onCreateViewHolder having run first. The swipe
 * library's item manager tracks open rows and is told about each bound view.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.MessageEnvelope;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.util.List;

public class BookmarkFriendAdapter extends RecyclerSwipeAdapter {
    /**
     * The caller's list is kept by reference, so a deletion here removes the entry from that same
     * list.
     */
    private final List<MessageEnvelope> friends;
    private final FriendActionListener listener;
    private Context context;
    private ImageLoadingListener imageLoadListener = new FadeInImageListener();

    public BookmarkFriendAdapter(List<MessageEnvelope> friends, FriendActionListener listener) {
        this.friends = friends;
        this.listener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library looks up each row's SwipeLayout by this id, the same one the holder
        // finds.
        return R.id.swipe;
    }

    public void bindFriendViewHolder(final FriendViewHolder holder, final int position) {
        // The cast requires the application class to be MyApplication; its databaseHelper decides
        // whether the heart is added to the name line below.
        final MyApplication app = (MyApplication)context.getApplicationContext();
        holder.friend = friends.get(position);
        // LayDown keeps the bottom actions fixed in place while the top view slides off them.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The open layout is dropped from the manager's set of shown layouts before its
                // row disappears.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                // Removes the entry the row shows now; the bound position may have moved since.
                int position = holder.getAdapterPosition();
                friends.remove(position);
                BookmarkFriendAdapter.this.notifyItemRemoved(position);
                // Rows after the removed one shift up, so they are rebound and their listeners see
                // current data. The count given is the new list size, which reaches every row from
                // position to the end.
                BookmarkFriendAdapter.this.notifyItemRangeChanged(position, friends.size());
                BookmarkFriendAdapter.this.mItemManger.closeAllItems();

                if (BookmarkFriendAdapter.this.listener != null) {
                    // The listener is called only after the entry is gone from the list and the
                    // removal has been notified.
                    BookmarkFriendAdapter.this.listener.onRemoveFriend(holder.friend);
                }
            }
        });

        // bindView lets the item manager apply this position's open or closed state to the reused
        // view.
        mItemManger.bindView(holder.itemView, position);

        if (!StringUtils.isEmpty(holder.friend.message.user.profileImage)) {

            // A placeholder is set first so a reused row does not show the previous contact's
            // avatar while the thumbnail loads.
            holder.userIcon.setImageResource(R.drawable.user_empty);

            ImageLoader.getInstance().displayImage(
                CommonUtils.toThumbnailUrl(holder.friend.message.user.profileImage),
                holder.userIcon,
                imageLoadListener);

        } else {

            // Without a profile image, the default avatar depends on sex: 0 gives the male icon,
            // and any other value gives the female icon.
            holder.userIcon.setImageResource(
                holder.friend.message.user.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
        }

        try {
            // The flag field is looked up as a drawable name in this package, and getIdentifier
            // returns 0 when nothing matches. A Resources.NotFoundException is only printed, so
            // the rest of the row still binds.
            holder.flagIcon.setImageResource(context.getResources().getIdentifier(
                holder.friend.message.user.flag, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The name line joins three colored spans: the nickname in the sex color, " (sex age)" in
        // the sub-text color, and a heart when the user is a friend.
        Spannable nickname = new SpannableString(holder.friend.message.user.nickname);
        nickname.setSpan(new ForegroundColorSpan(
                context.getResources().getColor(holder.friend.message.user.sex ==
                                                0 ? R.color.male_color : R.color.female_color)),
            0, nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(nickname);

        Spannable sexAge = new SpannableString(String.format(" (%s)", holder.friend.message.user.getSexAgeText(context)));
        sexAge.setSpan(new ForegroundColorSpan(
                context.getResources().getColor(R.color.sub_text_color)),
            0, sexAge.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(sexAge);

        // For a non-friend the span covers an empty string of length zero, so nothing visible is
        // added.
        Spannable isFriend = new SpannableString(app.databaseHelper.isFriend(holder.friend.message.user) ? " \u2665" : "");
        isFriend.setSpan(new ForegroundColorSpan(
                context.getResources().getColor(R.color.female_color)),
            0, isFriend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(isFriend);

        holder.nicknameText.setText(builder);

        // A preview appears only when there are unread messages. Message types 1 and 2 show fixed
        // strings, and other types show the content. With nothing unread the text is cleared, so a
        // reused row shows nothing stale.
        if (holder.friend.unreadCount > 0) {

            if (holder.friend.message.type == 1) {
                holder.lastMessageText.setText(R.string.message_list_01);
            } else if (holder.friend.message.type == 2) {
                holder.lastMessageText.setText(R.string.message_list_02);
            } else {
                holder.lastMessageText.setText(holder.friend.message.content);
            }

        } else {
            holder.lastMessageText.setText("");
        }

        // Click listeners are replaced on each bind and read holder.friend at click time, so they
        // act on the entry bound last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookmarkFriendAdapter.this.listener != null) {
                    BookmarkFriendAdapter.this.listener.onProfileClick(holder.friend);
                }
            }
        });

        holder.noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookmarkFriendAdapter.this.listener != null) {
                    BookmarkFriendAdapter.this.listener.onChatClick(holder.friend);
                }
            }
        });

        holder.videoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookmarkFriendAdapter.this.listener != null) {
                    BookmarkFriendAdapter.this.listener.onVideoClick(holder.friend);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder friendHolder = (FriendViewHolder)holder;
        bindFriendViewHolder(friendHolder, position);
    }


    public FriendViewHolder createFriendViewHolder(ViewGroup parent, int viewType) {
        // The constructor takes no context, so the parent's context is stored here for inflation
        // and later binding.
        context = parent.getContext();
        View itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_bookmark_friend, parent, false);
        return new FriendViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFriendViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView unreadCountText;
        public final ImageView userIcon;
        public final ImageView flagIcon;
        public final TextView nicknameText;
        public final TextView lastMessageText;
        public final TextView noteText;
        public final TextView videoText;

        public MessageEnvelope friend;
        SwipeLayout swipeLayout;
        Button deleteButton;

        public FriendViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout)itemView.findViewById(R.id.swipe);
            deleteButton = (Button)itemView.findViewById(R.id.delete);

            this.itemView = itemView;
            this.unreadCountText = (TextView)itemView.findViewById(R.id.tvUnreadCount);
            this.userIcon = (ImageView)itemView.findViewById(R.id.ivUserIcon);
            this.flagIcon = (ImageView)itemView.findViewById(R.id.ivFlag);
            this.nicknameText = (TextView)itemView.findViewById(R.id.tvNickname);
            this.lastMessageText = (TextView)itemView.findViewById(R.id.tvLastMsg);
            this.noteText = (TextView)itemView.findViewById(R.id.tvNote);
            this.videoText = (TextView)itemView.findViewById(R.id.tvVideo);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public static interface FriendActionListener {
        void onProfileClick(MessageEnvelope friend);

        void onChatClick(MessageEnvelope friend);

        void onVideoClick(MessageEnvelope friend);

        void onRemoveFriend(MessageEnvelope friend);
    }
}

/*
 * Shows users in a RecyclerView, each with an avatar, a busy overlay, a gender-colored name, a
 * gender icon and an age. A row tap is reported through the ItemClickListener. onCreateViewHolder
 * and onBindViewHolder delegate to createHolder and bindHolder. createHolder stores the parent's
 * context, which bindHolder then uses for resources.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.listener.ItemClickListener;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.util.List;

public class LiveUserAdapter extends RecyclerView.Adapter<LiveUserAdapter.LiveUserHolder> {


    public class LiveUserHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public final ImageView avatarView;
        public final RelativeLayout busyLayout;
        public final TextView nameView;
        public final ImageView genderIcon;

        public final TextView ageView;
        /**
         * Set on each bind, so the click handler reports whichever user the holder currently
         * shows.
         */
        public User user;

        public LiveUserHolder(View view) {
            super(view);
            rootView = view;

            avatarView = (ImageView) view.findViewById(R.id.iv_icon);
            busyLayout = (RelativeLayout) view.findViewById(R.id.rlBusy);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            genderIcon = (ImageView) view.findViewById(R.id.iv_gender);

            ageView = (TextView) view.findViewById(R.id.tv_age);

        }

        @Override
        public String toString() {
            // The debug text appends the age label shown in the row.
            return super.toString() + " '" + ageView.getText() + "'";
        }
    }

    private final List<User> users;
    private final ItemClickListener clickListener;
    /**
     * Set in createHolder and read by bindHolder, so binding relies on a holder having been
     * created first.
     */
    private Context context;
    private int selected = -1;

    private ImageLoadingListener imageLoadListener = new FadeInImageListener();

    public LiveUserAdapter(List<User> users, ItemClickListener listener) {
        this.users = users;
        this.clickListener = listener;
    }


    @Override
    public int getItemCount() {
        return users.size();
    }

    public LiveUserHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_live_user, parent, false);

        LiveUserHolder holder = new LiveUserHolder(view);
        return holder;
    }

    public void bindHolder(final LiveUserHolder holder, final int position) {
        MyApplication application = (MyApplication)context.getApplicationContext();

        holder.user = users.get(position);

        if(!StringUtils.isEmpty(holder.user.profileImage)){
            // The placeholder is set first, so a recycled holder does not keep showing the
            // previous user's avatar while the thumbnail loads.
            holder.avatarView.setImageResource(R.drawable.user_empty);
            ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(holder.user.profileImage), holder.avatarView, imageLoadListener);
        }else{
            // Without a profile image the gender drawable is used: sex 0 selects male and any
            // other value selects female.
            holder.avatarView.setImageResource(holder.user.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
        }

        // Any non-zero busy value shows the busy overlay.
        holder.busyLayout.setVisibility(holder.user.busy == 0 ? View.GONE: View.VISIBLE);

        holder.nameView.setText(holder.user.nickname);
        // Name color and gender icon follow the same rule as the avatar: sex 0 is male, anything
        // else is female.
        holder.nameView.setTextColor(holder.user.sex == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));
        holder.genderIcon.setImageResource(holder.user.sex == 0 ? R.drawable.ic_male : R.drawable.ic_female);

        holder.ageView.setText(String.valueOf(holder.user.getAge()));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the tap do nothing. holder.user is read at tap time, not
                // at bind time, so the tap reports the user bound most recently.
                if (clickListener != null) {
                    clickListener.onItemClick(holder.user);
                }
            }
        });
    }

    @Override
    public LiveUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LiveUserHolder holder, int position) {
        bindHolder(holder, position);
    }
}

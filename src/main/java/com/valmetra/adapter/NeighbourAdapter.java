/*
 * Binds a list of users into RecyclerView rows that show avatar, flag, a two-colour nickname with
 * sex and age, motto and distance. Avatar, note and video clicks go to an ItemEventListener,
 * together with the user bound at the time of the click. onCreateViewHolder goes through
 * createItemViewHolder, which also saves the parent's context. onBindViewHolder goes through
 * bindItem, which depends on that saved context, so no bind can happen before a create.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.listener.ItemEventListener;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.util.List;

public class NeighbourAdapter extends RecyclerView.Adapter {

	private Context context;
	/**
	 * Kept as passed; getItemCount reads its size on each call.
	 */
	private final List<User> items;
	private ImageLoadingListener imageLoadingListener = new FadeInImageListener();

	private final ItemEventListener listener;

	public class NeighbourViewHolder extends RecyclerView.ViewHolder {
		public final View rootView;
		public final ImageView avatar;
		public final ImageView flagIcon;
		public final TextView nickname;
		public final TextView motto;
		public final TextView distance;
		public final TextView noteButton;
		public final TextView videoButton;

		/**
		 * Set on every bind; the click handlers read this field when clicked, so a recycled holder
		 * reports the user it shows now.
		 */
		public User neighbour;

		public NeighbourViewHolder(View view) {
			super(view);
			this.rootView = view;
			this.avatar = (ImageView) view.findViewById(R.id.ivUserIcon);
			this.flagIcon = (ImageView) view.findViewById(R.id.ivFlag);
			this.nickname = (TextView) view.findViewById(R.id.tvNickname);
			this.motto = (TextView) view.findViewById(R.id.tvMotto);
			this.distance = (TextView) view.findViewById(R.id.tvDistance);
			this.noteButton = (TextView) view.findViewById(R.id.tvNote);
			this.videoButton = (TextView) view.findViewById(R.id.tvVideo);
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	public NeighbourAdapter(List<User> items, ItemEventListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public NeighbourViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// Saved for bindItem, which reads resources and the application from it.
		context = parent.getContext();

		View v = LayoutInflater.from(context).inflate(
				R.layout.item_neighbour, parent, false);
		return new NeighbourViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((NeighbourViewHolder) holder, position);
	}

	public void bindItem(final NeighbourViewHolder holder, int position) {
		// The application context must be a MyApplication, or this cast throws.
		MyApplication app = (MyApplication) context.getApplicationContext();
		holder.neighbour = items.get(position);

		if (!StringUtils.isEmpty(holder.neighbour.profileImage)) {

			// The avatar is first reset to user_empty, and then the thumbnail request for
			// profileImage is started with the fade-in listener.
			holder.avatar.setImageResource(R.drawable.user_empty);
			ImageLoader.getInstance().displayImage(
					CommonUtils.toThumbnailUrl(holder.neighbour.profileImage),
					holder.avatar, imageLoadingListener);
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onAvatarClick(holder.neighbour);
					}
				}
			});
		} else {
			// Without a profile image, sex 0 selects the male drawable and any other value the
			// female one.
			holder.avatar
					.setImageResource(holder.neighbour.sex == 0 ? R.drawable.user_male
							: R.drawable.user_female);
		}

		try {
			// The flag string is resolved to a drawable by name within this package; a
			// NotFoundException is only printed.
			holder.flagIcon.setImageResource(context.getResources().getIdentifier(
					holder.neighbour.flag, "drawable", context.getPackageName()));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// Only the nickname gets the colour for the user's sex; the suffix " (" + sexAge + ")" is
		// added in sub_text_color.
		Spannable ssb = new SpannableString(holder.neighbour.nickname);
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				holder.neighbour.sex == 0 ? R.color.male_color
						: R.color.female_color)), 0, ssb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append(ssb);

		ssb = new SpannableString(String.format(" (%s)",
				holder.neighbour.getSexAgeText(context)));
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.sub_text_color)), 0, ssb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableStringBuilder.append(ssb);

		holder.nickname.setText(spannableStringBuilder);

		holder.motto.setText(holder.neighbour.motto);
		holder.distance.setText(app.userManager.getDistanceText(holder.neighbour));

		// The note button calls onNoteClick and the video button calls onVideoClick, each with the
		// bound user.
		holder.noteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onNoteClick(holder.neighbour);
				}
			}
		});

		holder.videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onVideoClick(holder.neighbour);
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}
}

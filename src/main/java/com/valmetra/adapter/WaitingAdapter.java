/*
 * Binds a list of waiting users into RecyclerView rows that show avatar, a two-colour nickname
 * with sex and age, and motto. Avatar clicks and video-button clicks go to a
 * WaitingActionListener, which this file declares, with the user bound at the time of the click.
 * createItemViewHolder saves the parent's context, and bindItem reads it, so a holder must be
 * created before any bind.
 */
package com.valmetra.adapter;

import android.content.Context;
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
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.util.List;

public class WaitingAdapter extends RecyclerView.Adapter {

	private Context context;
	private final List<User> items;
	/**
	 * Passed to the avatar load only when the user has a profile image.
	 */
	private ImageLoadingListener imageLoadingListener = new FadeInImageListener();

	private final WaitingActionListener listener;

	public class WaitingViewHolder extends RecyclerView.ViewHolder {
		public final View rootView;
		public final ImageView avatar;
		public final TextView nickname;
		public final TextView motto;
		public final TextView videoButton;

		/**
		 * Reassigned on every bind; the avatar and video click handlers read it when clicked.
		 */
		public User waiting;

		public WaitingViewHolder(View view) {
			super(view);
			this.rootView = view;
			this.avatar = (ImageView) view.findViewById(R.id.ivUserIcon);
			this.nickname = (TextView) view.findViewById(R.id.tvNickname);
			this.motto = (TextView) view.findViewById(R.id.tvMotto);
			this.videoButton = (TextView) view.findViewById(R.id.tvVideo);
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	public WaitingAdapter(List<User> items, WaitingActionListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public WaitingViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// Saved for bindItem, which reads colours, strings and the application from it.
		context = parent.getContext();

		View v = LayoutInflater.from(context).inflate(
				R.layout.item_waiting, parent, false);
		return new WaitingViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((WaitingViewHolder) holder, position);
	}

	public void bindItem(final WaitingViewHolder holder, int position) {
		// The application context must be a MyApplication, or this cast throws.
		MyApplication app = (MyApplication) context.getApplicationContext();
		holder.waiting = items.get(position);

		if (!StringUtils.isEmpty(holder.waiting.profileImage)) {
			// The avatar is reset to user_empty before the thumbnail for profileImage is
			// requested.
			holder.avatar.setImageResource(R.drawable.user_empty);
			ImageLoader.getInstance().displayImage(
					CommonUtils.toThumbnailUrl(holder.waiting.profileImage),
					holder.avatar, imageLoadingListener);
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onAvatarClick(holder.waiting);
					}
				}
			});
		} else {
			// The previous user's avatar load and click must not reach this row.
			ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
			holder.avatar.setOnClickListener(null);
			// Sex 0 selects the male drawable and any other value the female one.
			holder.avatar
					.setImageResource(holder.waiting.sex == 0 ? R.drawable.user_male
							: R.drawable.user_female);
		}

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// The nickname takes the colour for the user's sex; the " (" + sexAge + ")" part that
		// follows uses sub_text_color.
		Spannable ssb = new SpannableString(holder.waiting.nickname);
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				holder.waiting.sex == 0 ? R.color.male_color
						: R.color.female_color)), 0, ssb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append(ssb);

		ssb = new SpannableString(String.format(" (%s)",
				holder.waiting.getSexAgeText(context)));
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.sub_text_color)), 0, ssb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append(ssb);

		holder.nickname.setText(spannableStringBuilder);

		holder.motto.setText(holder.waiting.motto);

		// The video button reports through onActionClick, not through a video-specific callback.
		holder.videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onActionClick(holder.waiting);
				}
			}
		});
	}

	/**
	 * Both callbacks receive the user bound to the row when it is clicked; a null listener turns
	 * the clicks into no-ops.
	 */
	public interface WaitingActionListener {

		void onAvatarClick(User waiting);

		void onActionClick(User waiting);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}
}

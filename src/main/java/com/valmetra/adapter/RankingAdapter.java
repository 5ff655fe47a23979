/*
 * Binds a list of users into ranking rows that show flag, nickname with sex and age, motto and
 * distance. Note and video clicks go to an ItemActionListener with the bound user.
 * createItemViewHolder saves the parent's context, and bindItem reads it on every bind, so a
 * holder must be created before any bind.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.listener.ItemActionListener;
import com.valmetra.model.User;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter {

	private Context context;

	private final List<User> items;

	private final ItemActionListener listener;

	/**
	 * Set again from the saved context on every bind, then used for the distance text.
	 */
	private MyApplication app;

	public class RankingViewHolder extends RecyclerView.ViewHolder {
		public final View rootView;
		public final ImageView avatar;
		public final ImageView flagIcon;
		public final TextView nickname;
		public final TextView motto;
		public final TextView distance;
		public final TextView noteButton;
		public final TextView videoButton;

		/**
		 * Reassigned on every bind; the click handlers read it at click time, not when they are
		 * created.
		 */
		public User user;

		public RankingViewHolder(View view) {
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

	public RankingAdapter(List<User> items, ItemActionListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public RankingViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		context = parent.getContext();

		View v = LayoutInflater.from(context).inflate(R.layout.item_ranking,
				parent, false);
		return new RankingViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((RankingViewHolder) holder, position);
	}

	public void bindItem(final RankingViewHolder holder, int position) {
		app = (MyApplication) context.getApplicationContext();
		holder.user = items.get(position);

		try {
			// The flag name is resolved to a drawable in this package; a NotFoundException is only
			// printed, and the flag image stays as it was.
			holder.flagIcon.setImageResource(context.getResources()
					.getIdentifier(holder.user.flag, "drawable",
							context.getPackageName()));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// Here the whole "nickname (sexAge)" string takes the colour for the user's sex: sex 0
		// gives male_color and any other value female_color.
		holder.nickname.setText(String.format("%s (%s)", holder.user.nickname,
				holder.user.getSexAgeText(context)));
		holder.nickname.setTextColor(context.getResources().getColor(
				holder.user.sex == 0 ? R.color.male_color
						: R.color.female_color));
		holder.motto.setText(holder.user.motto);
		holder.distance.setText(app.userManager.getDistanceText(holder.user));

		// The note button calls onNoteClick and the video button calls onVideoClick.
		holder.noteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onNoteClick(holder.user);
				}
			}
		});

		holder.videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onVideoClick(holder.user);
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}
}

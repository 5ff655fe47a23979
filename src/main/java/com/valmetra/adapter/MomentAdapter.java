/*
 * Shows one moment and its comments in a single ListView: position 0 is a header built from the
 * moment, and each later position is one comment from the comments list. Every getView(0) call
 * runs bindHeader, which inflates a new header and wires its buttons to a MomentActionListener.
 * The author of the moment gets delete and edit, and anyone else gets like or unlike, report and
 * friend. loadImage fills each photo cell, sending GIF URLs to Ion and other URLs to Universal
 * Image Loader. In both cases it hides the cell's spinner once loading ends.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.Moment;
import com.valmetra.model.Transaction;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FadeInImageListener;
import com.valmetra.utils.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MomentAdapter extends BaseAdapter {

	private Context context;
	private MyApplication app;

	private LayoutInflater inflater;
	private Moment moment;
	/**
	 * Stored as passed, not copied; getCount and getView read it on every call, so list index i is
	 * adapter position i + 1.
	 */
	private List<Transaction> comments;

	/**
	 * Replaced by each bindHeader call; getView returns whichever header was built last.
	 */
	private View headerView;
	private MomentActionListener listener;

	private ImageLoadingListener imageLoadingListener = new FadeInImageListener();

	/**
	 * Every click handler here checks for a null listener first, so with no listener the clicks do
	 * nothing.
	 */
	public static interface MomentActionListener {
		void onProfileClick(Moment moment);

		void onAvatarClick(String url);

		void onLikeClick(Moment moment);

		void onUnlikeClick(Moment moment);

		void onFriendClick(Moment moment);

		void onReportClick(Moment moment);

		void onEditClick(Moment moment);

		void onDeleteClick(Moment moment);

		void onPhotoClick(Moment moment, int index);

		void onNeighbourClick(User user);

		void onCommentDeleteClick(Transaction transaction);
	}

	public MomentAdapter(Context c, Moment moment,
			ArrayList<Transaction> comments, MomentActionListener listener) {
		// The application context must be a MyApplication, or this cast throws ClassCastException.
		this.app = (MyApplication) c.getApplicationContext();
		this.context = c;
		this.moment = moment;
		this.comments = comments;
		this.listener = listener;
		this.inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void bindHeader() {
		// Inflated with no parent, so a fresh header view is built every time position 0 is bound.
		headerView = inflater.inflate(R.layout.item_moment_view, null, false);

		headerView.findViewById(R.id.llUserProfile).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MomentAdapter.this.listener != null) {
							MomentAdapter.this.listener
									.onProfileClick(moment);
						}
					}
				});

		ImageView ivUserIcon = (ImageView) headerView
				.findViewById(R.id.ivUserIcon);
		// The avatar is only clickable when a profile image exists; the click passes the full
		// image URL, not the thumbnail URL.
		if (!StringUtils.isEmpty(moment.user.profileImage)) {
			ImageLoader.getInstance().displayImage(
					CommonUtils.toThumbnailUrl(moment.user.profileImage),
					ivUserIcon);
			ivUserIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (MomentAdapter.this.listener != null) {
						MomentAdapter.this.listener
								.onAvatarClick(moment.user.profileImage);
					}
				}
			});
		} else {
			// A sex of 0 selects the male drawable and any other value selects the female one; the
			// nickname colour below uses the same rule.
			ivUserIcon
					.setImageResource(moment.user.sex == 0 ? R.drawable.user_male
							: R.drawable.user_female);
		}

		TextView tvNickname = (TextView) headerView
				.findViewById(R.id.tvNickname);
		tvNickname.setText(moment.user.nickname);
		tvNickname.setTextColor(context.getResources().getColor(
				moment.user.sex == 0 ? R.color.male_color
						: R.color.female_color));

		ImageView ivFlag = (ImageView) headerView.findViewById(R.id.ivFlag);
		try {
			// getIdentifier looks up a drawable by the flag string within this package; a
			// NotFoundException is only printed, and the previous flag image stays.
			ivFlag.setImageResource(context.getResources().getIdentifier(
					moment.user.flag, "drawable", context.getPackageName()));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		((TextView) headerView.findViewById(R.id.tvInfo))
				.setText(moment.user.getSexAgeText(context)
						+ "  "
						+ app.userManager.getDistanceText(moment.user));
		((TextView) headerView.findViewById(R.id.tvDate)).setText(String
				.format("%s  ", CommonUtils.timeAgoFromText(context, moment.createDate)));

		// moment.category indexes this array directly, so a value outside its bounds throws
		// ArrayIndexOutOfBoundsException.
		String[] categories = context.getResources().getStringArray(
				R.array.moment_category);

		TextView tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		String category = categories[moment.category];

		// For category index 1 and title "Trip", this gives "[" + categories[1] + "] Trip" plus
		// two trailing spaces, and the span colours all of it.
		Spannable sb = new SpannableString("[" + category + "] "
				+ moment.title + "  ");
		sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.main_text_color)), 0, sb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.append(sb);
		tvTitle.setText(builder);

		((TextView) headerView.findViewById(R.id.tvContent))
				.setText(moment.description);

		Button btLike = (Button) headerView.findViewById(R.id.btLike);
		// Ownership is decided by comparing the moment author's uid with the signed-in user's uid;
		// the same test drives the report and friend buttons below.
		if (moment.user.uid == app.userManager.uid) {
			btLike.setText(context.getString(R.string.moment_item_delete));
			btLike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onDeleteClick(moment);
					}
				}
			});
		} else if (moment.liked) {
			btLike.setText(context.getString(R.string.moment_item_like_cancel));
			btLike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onUnlikeClick(moment);
					}

				}
			});
		} else {
			btLike.setText(context.getString(R.string.moment_item_like));
			btLike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onLikeClick(moment);
					}
				}
			});
		}

		Button btReport = (Button) headerView.findViewById(R.id.btReport);

		if (moment.user.uid == app.userManager.uid) {
			btReport.setText(context.getString(R.string.moment_item_edit));
			btReport.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onEditClick(moment);
					}
				}
			});
		} else {
			btReport.setText(context.getString(R.string.moment_item_report));
			btReport.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onReportClick(moment);
					}
				}
			});
		}

		Button btFriend = (Button) headerView.findViewById(R.id.btFriend);
		if (moment.user.uid == app.userManager.uid) {
			btFriend.setVisibility(View.GONE);
		} else {

			btFriend.setVisibility(View.VISIBLE);
			// The friend label is read from the local database each time the header is built.
			boolean isFriend = app.databaseHelper.isFriend(moment.user);
			btFriend.setText(isFriend ? R.string.dialog_profile_01
					: R.string.dialog_profile_02);

			btFriend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onFriendClick(moment);
					}
				}
			});
		}

		// show the like, comment and report counts

		((TextView) headerView.findViewById(R.id.tvLikeCount))
				.setText(NumberFormat.getNumberInstance().format(
						moment.likeCount));
		((TextView) headerView.findViewById(R.id.tvCommentCount))
				.setText(NumberFormat.getNumberInstance().format(
						moment.commentCount));
		((TextView) headerView.findViewById(R.id.tvReportCount))
				.setText(NumberFormat.getNumberInstance().format(
						moment.reportCount));

		// The order here matters: a cell's list index is the photo index passed to onPhotoClick.
		List<View> views = new ArrayList<View>();
		views.add(headerView.findViewById(R.id.rlMoment01));
		views.add(headerView.findViewById(R.id.rlMoment02));
		views.add(headerView.findViewById(R.id.rlMoment03));
		views.add(headerView.findViewById(R.id.rlMoment04));
		views.add(headerView.findViewById(R.id.rlMoment05));
		views.add(headerView.findViewById(R.id.rlMoment06));

		RelativeLayout rlMoment00 = (RelativeLayout) headerView
				.findViewById(R.id.rlMoment00);

		// Layout by image count: none hides all photo views; one uses the large cell rlMoment00;
		// two or three fill one row of three; four or more fill the six-cell grid.
		if (moment.imageUrls.length == 0) {
			rlMoment00.setVisibility(View.GONE);
			for (int i = 0; i < views.size(); i++) {
				views.get(i).setVisibility(View.GONE);
			}
		} else if (moment.imageUrls.length == 1) {
			rlMoment00.setVisibility(View.VISIBLE);
			loadImage(moment.imageUrls[0], rlMoment00);
			rlMoment00.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPhotoClick(moment, 0);
					}
				}
			});
			headerView.findViewById(R.id.llMomentImages).setVisibility(
					View.GONE);
			for (int i = 0; i < views.size(); i++) {
				views.get(i).setVisibility(View.GONE);
			}
		} else if (moment.imageUrls.length <= 3) {
			rlMoment00.setVisibility(View.GONE);
			headerView.findViewById(R.id.llMomentImages).setVisibility(
					View.VISIBLE);

			for (int i = 0; i < 3; i++) {
				if (i < moment.imageUrls.length) {
					views.get(i).setVisibility(View.VISIBLE);
					loadImage(moment.imageUrls[i], views.get(i));

					// A final copy is needed so each anonymous listener captures its own index;
					// with two images, cell 0 reports 0 and cell 1 reports 1.
					final int index = i;
					views.get(i).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onPhotoClick(moment, index);
							}
						}
					});

				} else {
					views.get(i).setVisibility(View.INVISIBLE);
				}
			}

			for (int i = 3; i < views.size(); i++) {
				views.get(i).setVisibility(View.GONE);
			}
		} else {
			rlMoment00.setVisibility(View.GONE);

			headerView.findViewById(R.id.llMomentImages).setVisibility(
					View.VISIBLE);
			// With five images, cells 0 to 4 load and cell 5 turns INVISIBLE; beyond six images,
			// only the first six are shown, since the loop stops at views.size().
			for (int i = 0; i < views.size(); i++) {
				if (i < moment.imageUrls.length) {
					views.get(i).setVisibility(View.VISIBLE);

					loadImage(moment.imageUrls[i], views.get(i));

					final int index = i;
					views.get(i).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onPhotoClick(moment, index);
							}
						}
					});

				} else {
					views.get(i).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * The given view must contain an imageView and a pbLoading child; the spinner is shown first
	 * and hidden by whichever loader callback ends the request.
	 */
	private void loadImage(String resUri, View view) {

		final ImageView imageView = (ImageView) view
				.findViewById(R.id.imageView);
		final ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.pbLoading);
		progressBar.setVisibility(View.VISIBLE);

		// GIFs are loaded with Ion, other images with the image loader
		if (!CommonUtils.isGif(resUri)) {
			// Built per call so that each listener hides the progress bar of its own cell; a
			// failure or a cancel hides it as well, so no spinner is left running.
			ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri,
						View loadingView) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View loadingView,
						FailReason failReason) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View loadingView,
						Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri,
						View loadingView) {
					progressBar.setVisibility(View.GONE);
				}
			};

			ImageLoader.getInstance().displayImage(resUri, imageView,
					mImageLoadingListener);
		} else {
			// R.drawable.empty shows while the GIF loads; onCompleted runs on success and on error
			// alike, so the spinner always stops.
			Ion.with(imageView).placeholder(R.drawable.empty)
					.load(resUri).setCallback(new FutureCallback<ImageView>() {

						@Override
						public void onCompleted(Exception e, ImageView result) {
							progressBar.setVisibility(View.GONE);
						}
					});
		}

	}

	@Override
	public int getCount() {
		// One extra slot for the header; an empty comment list still yields one row.
		return comments.size() + 1;
	}

	@Override
	public Object getItem(int index) {
		// Position 0 is the header and has no Transaction, so it returns null; position 3 returns
		// comments.get(2).
		return index > 0 ? comments.get(index - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		View view;

		// convertView is not used: the header is rebuilt, and each comment row is inflated anew on
		// every call.
		if (position == 0) {
			bindHeader();
			view = headerView;
		} else {
			view = inflater.inflate(R.layout.item_moment_comment, parent,
					false);

			final Transaction comment = comments.get(position - 1);

			ImageView ivUserIcon = (ImageView) view
					.findViewById(R.id.ivUserIcon);

			TextView tvNickname = (TextView) view
					.findViewById(R.id.tvNickname);

			ImageView ivFlag = (ImageView) view.findViewById(R.id.ivFlag);

			TextView tvComment = (TextView) view.findViewById(R.id.tvComment);
			TextView tvDate = (TextView) view.findViewById(R.id.tvDate);

			if (!StringUtils.isEmpty(comment.user.profileImage)) {
				ImageLoader.getInstance().displayImage(
						CommonUtils.toThumbnailUrl(comment.user.profileImage),
						ivUserIcon);
				ivUserIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onAvatarClick(comment.user.profileImage);
						}
					}
				});
			} else {
				ivUserIcon
						.setImageResource(comment.user.sex == 0 ? R.drawable.user_male
								: R.drawable.user_female);
			}

			tvNickname.setTextColor(context.getResources().getColor(
					comment.user.sex == 0 ? R.color.male_color
							: R.color.female_color));
			// The nickname is followed by the sex and age text in parentheses, for example "Ann ("
			// + sexAge + ")".
			tvNickname.setText(String.format("%s (%s)", comment.user.nickname,
					comment.user.getSexAgeText(context)));

			try {
				ivFlag.setImageResource(context.getResources().getIdentifier(
						comment.user.flag, "drawable", context.getPackageName()));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			// The Transaction's name field fills the comment body and its text field is passed to
			// timeAgoFromText to build the date.
			tvComment.setText(comment.name);
			tvDate.setText(CommonUtils.timeAgoFromText(context, comment.text));

			TextView tvNote = (TextView) view.findViewById(R.id.tvNote);
			// The author of a comment gets a delete icon; for anyone else the same view shows a
			// message icon that opens that commenter via onNeighbourClick.
			if (comment.user.uid == app.userManager.uid) {
				tvNote.setBackgroundResource(R.drawable.ic_item_delete);
				tvNote.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onCommentDeleteClick(comment);
						}
					}
				});
			} else {

				tvNote.setBackgroundResource(R.drawable.ic_item_message);
				tvNote.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onNeighbourClick(comment.user);
						}
					}
				});
			}
		}
		return view;
	}
}

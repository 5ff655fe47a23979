/*
 * Shows nine club category tiles with a count next to each name. The club list is fetched from the
 * server once and cached on the host MainActivity, so later view creations reuse it, and pulling
 * to refresh clears that cache and fetches again. Once counts are shown, each tile carries its
 * club as a view tag. Clicking a tagged tile opens that club's detail fragment through the
 * activity, while an untagged tile shows a message.
 */
package com.valmetra.fragment;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.api.ApiClient;
import com.valmetra.model.Notice;

import java.text.NumberFormat;
import java.util.ArrayList;

public class LiveClubFragment extends Fragment {

	MainActivity activity;

	private MyApplication application;

	/**
	 * Defaults to 4 and is replaced by the "column-count" argument when arguments are present.
	 */
	private int columnCount = 4;

	String[] categoryNames;

	ArrayList<View> itemViews = new ArrayList<>();

	ArrayList<TextView> countViews = new ArrayList<>();

	SwipeRefreshLayout refreshLayout;

	private ProgressBar loadingBar;

	public LiveClubFragment() {
	}

	public static LiveClubFragment newInstance(int columnCount) {
		LiveClubFragment fragment = new LiveClubFragment();
		Bundle args = new Bundle();
		args.putInt("column-count", columnCount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			columnCount = getArguments().getInt("column-count");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_live_club, container, false);

		application = (MyApplication) view.getContext().getApplicationContext();

		activity = (MainActivity) getActivity();

		initViews(view);

		loadClubs();

		return view;

	}

	private void loadClubs() {

		// A null or empty cache leads to a network fetch with the spinner shown; otherwise the
		// cached clubs are shown at once.
		if (activity.clubList == null || activity.clubList.size() == 0) {

			loadingBar.setVisibility(View.VISIBLE);

			application.dataManager.getClubList(getContext(), application.userManager.uid, new ApiClient.ApiCallback() {

				@Override
				public void onFailure(int errorCode, String message) {

					// The response can arrive after the fragment has detached, so the views are
					// touched only while it is still attached.
					if (getContext() != null) {
						Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

						refreshLayout.setRefreshing(false);

						loadingBar.setVisibility(View.GONE);

					}

				}

				@Override
				public void onSuccess(ApiClient.ApiResult result) {

					ApiClient.ClubListResult clubListResult = (ApiClient.ClubListResult) result;

					if (getActivity() != null) {

						// Stored on the activity so that a recreated fragment view can skip the
						// fetch.
						activity.clubList = clubListResult.clubs;

						showClubCounts();

						refreshLayout.setRefreshing(false);

						loadingBar.setVisibility(View.GONE);

					}

				}

			});


		}
		else{

			showClubCounts();

			refreshLayout.setRefreshing(false);
		}

	}

	private void showClubCounts() {
		// Index i pairs club i with count view i, category name i and tile i, so the club list may
		// hold at most nine entries and no more than the category array. Example: a name "Music"
		// with status 1234 shows as "Music (1,234)" in an English locale.
		for (int i = 0; i < activity.clubList.size(); i++) {
			Notice club = activity.clubList.get(i);
			countViews.get(i).setText(String.format("%s (%s)", categoryNames[i], NumberFormat.getInstance().format(club.status)));
			itemViews.get(i).setTag(club);
		}
	}

	private void initViews(View view) {


		loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);
		loadingBar.setVisibility(View.GONE);


		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

		refreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange, R.color.Blue, R.color.Purple);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the cache makes loadClubs take the fetch branch.
				activity.clubList = null;
				loadClubs();
			}
		});

		categoryNames = getResources().getStringArray(R.array.club_category);

		// A recreated view replaces the views of the earlier one.
		countViews.clear();
		itemViews.clear();
		countViews.add((TextView) view.findViewById(R.id.tv1));
		countViews.add((TextView) view.findViewById(R.id.tv2));
		countViews.add((TextView) view.findViewById(R.id.tv3));
		countViews.add((TextView) view.findViewById(R.id.tv4));
		countViews.add((TextView) view.findViewById(R.id.tv5));
		countViews.add((TextView) view.findViewById(R.id.tv6));
		countViews.add((TextView) view.findViewById(R.id.tv7));
		countViews.add((TextView) view.findViewById(R.id.tv8));
		countViews.add((TextView) view.findViewById(R.id.tv9));

		// Each category shows "(0)" until counts arrive; the string array may have at most nine
		// entries.
		for (int i = 0; i < categoryNames.length; i++) {
			countViews.get(i).setText(categoryNames[i] + "(0)");
		}

		// Added in the same order as the count views, so index i in both lists refers to the same
		// tile.
		itemViews.add(view.findViewById(R.id.ll1));
		itemViews.add(view.findViewById(R.id.ll2));
		itemViews.add(view.findViewById(R.id.ll3));
		itemViews.add(view.findViewById(R.id.ll4));
		itemViews.add(view.findViewById(R.id.ll5));
		itemViews.add(view.findViewById(R.id.ll6));
		itemViews.add(view.findViewById(R.id.ll7));
		itemViews.add(view.findViewById(R.id.ll8));
		itemViews.add(view.findViewById(R.id.ll9));

		view.findViewById(R.id.ll1).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll2).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll3).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll4).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll5).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll6).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll7).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll8).setOnClickListener(itemClickListener);
		view.findViewById(R.id.ll9).setOnClickListener(itemClickListener);

	}

	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Object tag = v.getTag();

			// Tags are set only by showClubCounts, so a tile has none before loading or when the
			// list has fewer clubs than tiles.
			if (tag == null) {
				Toast.makeText(getContext(), R.string.club_01, Toast.LENGTH_SHORT).show();
			} else {

				Notice club = (Notice) tag;

				ClubDetailFragment f = ClubDetailFragment.newInstance(3, club);

				activity.replaceFragment(f);

			}

		}

	};

}

/*
 * Shows a ranking list in a RecyclerView with pull-to-refresh. The column count from the arguments
 * picks a linear or grid layout. Scrolling hides or shows the host's bottom bar, and item taps
 * open note or profile dialogs on MainActivity. The adapter is always built over a new empty user
 * list, and a refresh simply rebuilds it.
 */
package com.valmetra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.adapter.RankingAdapter;
import com.valmetra.listener.HidingScrollListener;
import com.valmetra.listener.ItemActionListener;
import com.valmetra.model.User;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public class RankingContentFragment extends Fragment {

	/**
	 * Defaults to 4 when no arguments are given. onCreate overwrites it from "column-count" before
	 * onCreateView reads it.
	 */
	private int columnCount =4;
	private MainActivity activity;

	SwipeRefreshLayout swipeRefresh;
	RecyclerView recyclerView;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public RankingContentFragment() {
	}

	/**
	 * Stores the count under the same key that onCreate reads.
	 */
	public static RankingContentFragment newInstance(int columnCount) {
		RankingContentFragment fragment = new RankingContentFragment();
		Bundle args = new Bundle();
		args.putInt("column-count", columnCount);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds a new adapter on every call, so a refresh replaces the whole adapter rather than
	 * updating its data.
	 */
	private void setupAdapter() {
		ArrayList<User> users = new ArrayList<User>();
		RankingAdapter adapter = new RankingAdapter(users, rankingListener);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_ranking_content, container, false);

		activity = (MainActivity) getActivity();

		Context context = view.getContext();
		
		//swipe to refresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.Green, R.color.Orange,
                R.color.Blue, R.color.Purple);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	setupAdapter();
                // The spinner is stopped at once because setupAdapter finishes synchronously.
                swipeRefresh.setRefreshing(false);
            }
        });

		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		
		// Set the layout manager
		if (columnCount <= 1) {
			// A count of 1 or less gives a vertical list, anything higher a grid with that many
			// spans. newInstance(1) therefore yields a list.
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
		}

		recyclerView.addOnScrollListener(new HidingScrollListener() {
			@Override
			public void onHide() {
				activity.hideBottomBar();
			}

			@Override
			public void onShow() {
				activity.showBottomBar();
			}
		});

		setupAdapter();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			columnCount = getArguments().getInt("column-count");
		}
	}

	/**
	 * Note taps go to showNoteDialog and video taps to showProfileDialog. Both rely on activity,
	 * which is set in onCreateView.
	 */
	private ItemActionListener rankingListener = new ItemActionListener() {

		@Override
		public void onNoteClick(User user) {
			activity.showNoteDialog(user);
		}

		@Override
		public void onVideoClick(User user) {
			activity.showProfileDialog(user);
		}

	};
}

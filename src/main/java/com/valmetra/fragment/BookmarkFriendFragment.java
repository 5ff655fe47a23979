package com.valmetra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.BookmarkFriendAdapter;
import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;
import com.valmetra.model.MessageEnvelope;

import java.util.ArrayList;

public class BookmarkFriendFragment extends android.support.v4.b.m {

	RecyclerView recyclerView;

	MyApplication application;

	LinearLayoutManager layoutManager;

	ArrayList<MessageEnvelope> friends = new ArrayList<>();

	BookmarkFriendAdapter adapter;

	private int spanCount = 1;

	private ProgressBar loadingBar;

	private boolean hasMore = true;

	public BookmarkFriendFragment() {
	}

	public static BookmarkFriendFragment newInstance() {
		BookmarkFriendFragment fragment = new BookmarkFriendFragment();
		Bundle args = new Bundle();
		fragment.b(args);
		return fragment;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
	}

	private void loadPage(int offset, int count) {

		if (offset == 0) {

			friends.clear();

		}

		friends.addAll(application.databaseHelper.loadBookmarks(offset, count));

		adapter.e();

	}

	private void initViews(View v) {

		Context context = v.getContext();

		loadingBar = (ProgressBar) v.findViewById(R.id.pbLoading);
		loadingBar.setVisibility(View.GONE);

		recyclerView = (RecyclerView) v.findViewById(R.id.list);

		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		if (spanCount <= 1) {
			recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context));
		}
		else {
			recyclerView.setLayoutManager(layoutManager = new GridLayoutManager(context, spanCount));
		}

		recyclerView.a(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				if (dy > 0) {

					firstVisible = layoutManager.v();

					totalCount = layoutManager.F();

					visibleCount = layoutManager.m();

					// load more

					if (hasMore && (firstVisible + visibleCount >= totalCount)) {
						hasMore = false;

						loadPage(totalCount, 50);

					}
				}

			}

		});

		// Set the adapter
		adapter = new BookmarkFriendAdapter(friends, itemListener);

		recyclerView.setAdapter(adapter);

	}

	int firstVisible;

	int totalCount;

	int visibleCount;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
	              Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_bookmark_friend, container, false);

		application = (MyApplication) d().getApplicationContext();

		initViews(v);

		loadPage(0, 50);

		return v;

	}

	private BookmarkFriendAdapter.FriendActionListener itemListener = new BookmarkFriendAdapter.FriendActionListener() {

		@Override
		public void onProfileClick(MessageEnvelope friend) {
		}

		@Override
		public void onChatClick(MessageEnvelope friend) {

			new NoteDialog(c(), friend.message.userId).show();

		}

		@Override
		public void onVideoClick(MessageEnvelope friend) {
			UserProfileDialog.show(c(), friend.message.userId);
		}

		@Override
		public void onRemoveFriend(MessageEnvelope friend) {

			application.databaseHelper.deleteBookmark(friend.message.userId);

			Toast.makeText(d(), R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();

			loadPage(0, 50);

		}

	};

}

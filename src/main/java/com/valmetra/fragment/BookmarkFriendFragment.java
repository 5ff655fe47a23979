/*
 * Shows a scrolling list of conversations from the local database helper, fetched in pages of 50,
 * and appends the next page when the user scrolls down to the last row. The list field is shared
 * with the adapter, so loadPage changes it in place and then notifies the adapter. An offset of 0
 * clears the list first, which is how both the first load and the reload after removing a friend
 * start again from the top. Item clicks open a note dialog or a profile dialog, or remove the
 * friend.
 */
package com.valmetra.fragment;

import android.support.v4.app.Fragment;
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

public class BookmarkFriendFragment extends Fragment {

	RecyclerView recyclerView;

	MyApplication application;

	LinearLayoutManager layoutManager;

	/**
	 * The adapter is given this list by reference, so it must be changed in place and never
	 * reassigned.
	 */
	ArrayList<MessageEnvelope> friends = new ArrayList<>();

	BookmarkFriendAdapter adapter;

	/**
	 * Stays 1, so initViews always picks the linear layout manager.
	 */
	private int spanCount = 1;

	private ProgressBar loadingBar;

	/**
	 * The scroll listener clears this before it asks for a page, so later scroll events cannot
	 * start a second load; loadPage then sets it again from the size of the page that came back.
	 */
	private boolean hasMore = true;

	public BookmarkFriendFragment() {
	}

	public static BookmarkFriendFragment newInstance() {
		BookmarkFriendFragment fragment = new BookmarkFriendFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The hasMore test assumes the list held exactly offset items before the call. Example: offset
	 * 50, count 50; a list of 100 afterwards means a full page and more may follow, while 73 means
	 * the end was reached.
	 */
	private void loadPage(int offset, int count) {

		if (offset == 0) {

			friends.clear();

		}

		friends.addAll(application.databaseHelper.loadConversations(offset, count));
		// A full page means there may be more.
		hasMore = friends.size() == offset + count;

		adapter.notifyDataSetChanged();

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

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				// Only downward scrolls can reach the end of the list, so scrolling up never
				// loads.
				if (dy > 0) {

					// The child count stored here plus the first visible position stored in
					// visibleCount gives one past the last row on screen. Example: 10 rows shown
					// from position 40 of 50 gives 50 >= 50, so the page at offset 50 is
					// requested.
					firstVisible = layoutManager.getChildCount();

					totalCount = layoutManager.getItemCount();

					visibleCount = layoutManager.findFirstVisibleItemPosition();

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_bookmark_friend, container, false);

		application = (MyApplication) getActivity().getApplicationContext();

		// Must come before loadPage, which notifies the adapter created in initViews.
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

			new NoteDialog(getContext(), friend.message.user).show();

		}

		@Override
		public void onVideoClick(MessageEnvelope friend) {
			UserProfileDialog.show(getContext(), friend.message.user);
		}

		@Override
		public void onRemoveFriend(MessageEnvelope friend) {

			application.databaseHelper.removeFriend(friend.message.user);

			Toast.makeText(getActivity(), R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();

			// Reloading from offset 0 drops the removed row and restarts paging.
			loadPage(0, 50);

		}

	};

}

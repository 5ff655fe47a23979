/*
 * Shows the users of one club in a grid that can be pulled to refresh. newInstance packs the
 * column count and the club into the arguments. onCreateView reads them back, sets the activity
 * title, builds the grid and starts the first load, and pulling down repeats that same load.
 * loadUsers replaces the whole list with the server's answer and stops the spinner, and a tap on a
 * user calls back into MainActivity.
 */
package com.valmetra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.adapter.LiveUserAdapter;
import com.valmetra.api.ApiClient;
import com.valmetra.listener.ItemClickListener;
import com.valmetra.model.Notice;
import com.valmetra.model.User;

import java.util.ArrayList;

/**
 * One club's users, from getClubUserList, in a grid; a tap opens the user's profile dialog. The
 * club comes as a Notice whose type is the club id, as getClubList fills it.
 */
public class ClubDetailFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreateView; both must use the same strings.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_CLUB = "club";

    private MyApplication app;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LiveUserAdapter adapter;
    private final ArrayList<User> users = new ArrayList<>();

    public static ClubDetailFragment newInstance(int columnCount, Notice club) {
        ClubDetailFragment fragment = new ClubDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // The club is stored as Serializable, so onCreateView gets it back with getSerializable
        // and a cast.
        args.putSerializable(ARG_CLUB, club);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ranking_content, container, false);
        app = (MyApplication) getActivity().getApplicationContext();
        // The fragment must be hosted by MainActivity; this cast and the later showProfileDialog
        // calls depend on it.
        final MainActivity mainActivity = (MainActivity) getActivity();
        final Notice club = (Notice) getArguments().getSerializable(ARG_CLUB);
        mainActivity.setTitle(club.title);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers(club);
            }
        });
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.list);
        // The column count from newInstance sets users per row, so 3 gives three users in each
        // grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(root.getContext(), getArguments().getInt(ARG_COLUMN_COUNT)));
        adapter = new LiveUserAdapter(users, new ItemClickListener() {
            @Override
            public void onItemClick(User item) {
                mainActivity.showProfileDialog(item);
            }
        });
        recyclerView.setAdapter(adapter);

        loadUsers(club);
        return root;
    }

    private void loadUsers(Notice club) {
        app.dataManager.getClubUserList(getContext(), app.userManager.uid, club.type, -1, 0, 0, 0, 50, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiClient.ApiResult result) {
                // The answer can arrive after the fragment has left its activity. getContext is
                // null then, so the answer is dropped before any view is touched.
                if (getContext() == null) {
                    return;
                }
                // Clearing and refilling keeps the list the adapter already holds, which
                // notifyDataSetChanged relies on.
                users.clear();
                users.addAll(((ApiClient.UserListResult) result).users);
                adapter.notifyDataSetChanged();
                // Stops the spinner after a pull refresh; calling it when no refresh is showing
                // has no visible effect.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the old rows stay and the server's message is shown.
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}

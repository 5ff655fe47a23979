/*
 * Lists nearby users in a vertical list with pull to refresh. onCreateView builds the list and its
 * adapter and starts the first load, and pulling down repeats loadNeighbours. loadNeighbours swaps
 * the server's answer into neighbours and stops the spinner. The adapter's three row events go to
 * the hosting activity, which must be a MainActivity.
 */
package com.valmetra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.adapter.NeighbourAdapter;
import com.valmetra.api.ApiClient;
import com.valmetra.listener.ItemEventListener;
import com.valmetra.model.User;

import java.util.ArrayList;

/**
 * Main's tab 3: the users near by, from getNeighbourUserList. A row opens the partner's photo,
 * its note button the note dialog and its video button the profile dialog.
 */
public class NeighbourFragment extends Fragment {

    private MyApplication app;
    /**
     * Kept as a field because the adapter's callbacks use it after onCreateView returns.
     */
    private MainActivity mainActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NeighbourAdapter adapter;
    private final ArrayList<User> neighbours = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as ClubDetailFragment, which supplies the swipe_refresh_layout and
        // list ids read below.
        View root = inflater.inflate(R.layout.fragment_ranking_content, container, false);
        app = (MyApplication) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNeighbours();
            }
        });
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        adapter = new NeighbourAdapter(neighbours, new ItemEventListener() {
            @Override
            public void onAvatarClick(User item) {
                mainActivity.showPartnerImage(item);
            }

            @Override
            public void onNoteClick(User item) {
                mainActivity.showNoteDialog(item);
            }

            @Override
            public void onVideoClick(User item) {
                mainActivity.showProfileDialog(item);
            }
        });
        recyclerView.setAdapter(adapter);

        loadNeighbours();
        return root;
    }

    private void loadNeighbours() {
        app.dataManager.getNeighbourUserList(getContext(), app.userManager.uid, -1, 0, 50, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiClient.ApiResult result) {
                // An answer that arrives after the fragment has left its activity is dropped, so
                // no view is touched.
                if (getContext() == null) {
                    return;
                }
                // Refills the list the adapter already holds, instead of replacing it.
                neighbours.clear();
                neighbours.addAll(((ApiClient.UserListResult) result).users);
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the previous rows stay, and the server's message is shown only while
                // the fragment is attached.
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}

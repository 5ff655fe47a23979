/*
 * Shows one tab's list of waiting users and loads it from the server in batches of 50.
 * onCreateView sets up the views and then calls loadPage(0, 50) for the first batch. The
 * swipe-refresh gesture repeats that call, and the scroll listener asks for the next batch at an
 * offset equal to the current item count. The success callback replaces or extends items,
 * refreshes the adapter and sets hasMore. hasMore also works as a guard, so only one
 * scroll-triggered request runs at a time. Clicks on list rows are passed to the hosting
 * MainActivity.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.adapter.WaitingAdapter;
import com.valmetra.api.ApiClient;
import com.valmetra.model.User;

import java.util.ArrayList;
import java.util.Random;

public class WaitingContentFragment extends Fragment {


    MyApplication app;
    private MainActivity mainActivity;

    private TextView countText;
    private ProgressBar loadingBar;


    /**
     * Bundle key under which newInstance stores the list type; onCreate reads it back from the
     * same key.
     */
    private static final String ARG_LIST_TYPE = "column-count";
    private int columns = 1;
    /**
     * Sent to the server as the list type; it stays -1 when the fragment has no arguments.
     */
    private int listType = -1;
    /**
     * True when the last page came back full, so scrolling to the end may fetch more; it is also
     * cleared while a scroll-triggered request is running.
     */
    private boolean hasMore = true;

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    WaitingAdapter adapter;
    LinearLayoutManager layoutManager;

    int firstVisibleItem, visibleItemCount, totalItemCount;


    /**
     * Backing list given to the adapter; loadPage changes it and then calls notifyDataSetChanged.
     */
    ArrayList<User> items = new ArrayList<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WaitingContentFragment() {
    }

    /**
     * Stores listType in the arguments bundle so the value comes back when the system recreates
     * the fragment through the empty constructor.
     */
    public static WaitingContentFragment newInstance(int listType) {
        WaitingContentFragment fragment = new WaitingContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listType = getArguments().getInt(ARG_LIST_TYPE);
        }
    }


    /**
     * Needs app, loadingBar, adapter, swipeRefreshLayout and countText to be set, so it must only
     * run after onCreateView has finished initViews.
     */
    private void loadPage(final int offset, final int limit){
        loadingBar.setVisibility(View.VISIBLE);
        app.dataManager.getWaitingUserList(getContext(), app.userManager.uid, listType, offset, limit, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiClient.ApiResult result) {
                ApiClient.UserListResult returnValue = (ApiClient.UserListResult) result;

                // The fragment may have been detached while the request was running; without this
                // check, getString and the view updates below would act on a fragment with no
                // context.
                if( getContext() == null ){
                    return;
                }

                // Offset 0 is a fresh load or a refresh, so the old rows are dropped; any other
                // offset appends the next page.
                if(offset==0) {
                    items.clear();
                    items.addAll(returnValue.users);
                }
                else{
                    items.addAll(returnValue.users);
                }

                adapter.notifyDataSetChanged();
                // A full batch means more rows may exist: with limit 50, a batch of 50 users sets
                // hasMore true, while 37 users sets it false and stops further scroll loads.
                if(returnValue.users.size() >= limit){
                    hasMore = true;
                }
                else{
                    hasMore = false;
                }

                swipeRefreshLayout.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);

                // shows a random count between 300 and 499
                countText.setText(String.format(getString(R.string.waiting_01), new Random().nextInt(200)+300));
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                if( getContext() != null ){
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                    loadingBar.setVisibility(View.GONE);
                    // Turned back on so the next scroll to the end retries the page that failed.
                    hasMore = true;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_waiting_content, container, false);

        // app and mainActivity must be assigned before loadPage and the click listener use them.
        app = (MyApplication) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // initViews must come first because loadPage touches loadingBar and the adapter.
        initViews(root);
        loadPage(0, 50);

        return root;
    }

    private void initViews(View root) {
        Context context = root.getContext();

        countText = (TextView) root.findViewById(R.id.tvCount);
        countText.setText(String.format(getString(R.string.waiting_01), 0));
        loadingBar = (ProgressBar) root.findViewById(R.id.pbLoading);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange,
                R.color.Blue, R.color.Purple);
        swipeRefreshLayout.setOnRefreshListener(new
                                                        SwipeRefreshLayout.OnRefreshListener() {
                                                            @Override
                                                            public void onRefresh() {
                                                                loadPage(0, 50);
                                                            }
                                                        }
        );

        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        // columns is 1 in this class, so the linear manager is used; GridLayoutManager extends
        // LinearLayoutManager, so the same field can hold either one.
        if (columns <= 1) {
            recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(layoutManager = new GridLayoutManager(context, columns));
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //check for scroll down
                if (dy > 0) {
                    // Loads the next page when the number of attached child views plus the index
                    // of the first visible row reaches the item count. Example: with 50 items, 8
                    // children and first visible position 42, 8 + 42 >= 50, so offset 50 is
                    // requested.
                    firstVisibleItem = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.findFirstVisibleItemPosition();
                    if(hasMore) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot start a
                            // duplicate load; the success and failure callbacks set it again.
                            hasMore = false;
                            loadPage(totalItemCount, 50);
                        }
                    }
                }
            }
        });

        adapter = new WaitingAdapter(items, itemListener);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Created along with the fragment, so it exists when initViews passes it to the adapter; it
     * uses mainActivity, which onCreateView assigns.
     */
    private WaitingAdapter.WaitingActionListener itemListener = new WaitingAdapter.WaitingActionListener(){

        @Override
        public void onAvatarClick(User item) {
            mainActivity.showPartnerImage(item);
        }

        @Override
        public void onActionClick(User item) {
            mainActivity.showProfileDialog(item);
        }
    };

}

/*
 * Shows the user's order history as a paged list, with point and cash balances in the header. A
 * spinner chooses the history type; a new selection, pull-to-refresh or scrolling to the end calls
 * loadHistory. loadHistory fetches a page from the data manager and either replaces or extends
 * records, the list shared with HistoryAdapter. canLoadMore gates paging: it is cleared before a
 * next-page request and set again from the page size or on failure, so scrolling starts no second
 * page request while one is pending.
 */
package com.valmetra.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.HistoryAdapter;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.HistoryListResult;
import com.valmetra.model.OrderInfo;

import java.text.NumberFormat;
import java.util.ArrayList;

public class HistoryListActivity extends BaseActivity {
	private MyApplication app;

	private ProgressBar loadingBar;
	SwipeRefreshLayout swipeRefresh;
	LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private HistoryAdapter adapter;
	
	/**
	 * Scratch values for the end-of-list check, written and read only inside onScrolled.
	 */
	int visibleItemCount;
	int totalItemCount;
	int firstVisibleItem;
	
	/**
	 * Type last requested; refresh and paging reuse it.
	 */
	private int historyType = 0;
	private boolean canLoadMore = true;
	/**
	 * Backing list shared with the adapter; it is changed only in loadHistory's success callback,
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<OrderInfo> records = new ArrayList<OrderInfo>();
	
	/**
	 * Pages are addressed by offset and limit. The first load uses offset 0 with limit 50, and the
	 * next page asks for offset 50, the current item count.
	 */
	private void loadHistory(int type,final int offset, final int limit) {
		historyType = type;
		
		loadingBar.setVisibility(View.VISIBLE);
		app.dataManager.getHistoryList(this, app.userManager.uid, historyType, offset, limit, new ApiCallback() {
			@Override
			public void onFailure(int errorCode, String message) {
				Toast.makeText(HistoryListActivity.this, message, Toast.LENGTH_LONG).show();
				loadingBar.setVisibility(View.GONE);
				swipeRefresh.setRefreshing(false);
				
				// Paging is turned back on after a failure so a later scroll can retry the same
				// page.
				canLoadMore = true;
			}
			
			@Override
			public void onSuccess(ApiResult result) {
				HistoryListResult historyResult = (HistoryListResult)result;
				
				// Offset 0 means a fresh load after a type change or refresh, so old rows are
				// dropped before the new page is added.
				if(offset == 0)
					records.clear();
				records.addAll(historyResult.histories);
				
				adapter.notifyDataSetChanged();
				
				// a full page means more items may follow
				if(historyResult.histories.size() >= limit)
					canLoadMore = true;
				else
					canLoadMore = false;
				
				loadingBar.setVisibility(View.GONE);
				swipeRefresh.setRefreshing(false);
			}
		});
	}

	private void initViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Spinner spHistoryType = (Spinner)findViewById(R.id.spHistoryType);
		spHistoryType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> view, View subView, int position,
					long id) {
				// Recolours the shown item's text white; this step is skipped when the spinner has
				// no child view.
				TextView tv = (TextView) view.getChildAt(0);
		        if (tv != null)
		        	tv.setTextColor(Color.WHITE);
		        
		        // Each selection restarts from the first page of 50 for that type.
		        loadHistory(position,0,50);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Restores the stored type index; false sets it without animation.
		spHistoryType.setSelection(app.userManager.historyTypeIndex, false);
		
		((TextView)findViewById(R.id.tvPoint)).setText(NumberFormat.getNumberInstance().format(app.userManager.point));
		((TextView)findViewById(R.id.tvCash)).setText(NumberFormat.getNumberInstance().format(app.userManager.cash));
		
		loadingBar = (ProgressBar)findViewById(R.id.pbLoading);
		
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.Blue, R.color.Purple, R.color.Green, R.color.Orange);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadHistory(historyType,0,50);
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.list);
		recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		adapter = new HistoryAdapter(records);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				 // Only downward scrolls check for the end of the list.
				 if(dy > 0) //check for scroll down
		            {
		                visibleItemCount = layoutManager.getChildCount();
		                totalItemCount = layoutManager.getItemCount();
		                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
		                
		                if (canLoadMore)
		                    if((visibleItemCount + firstVisibleItem) >= totalItemCount)
		                    {
		                        // Cleared before the request so further scroll events don't send
		                        // duplicate requests for the same offset.
		                        canLoadMore = false;
		                        loadHistory(historyType,totalItemCount,50);
		                    }
		            }
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_list);
		
		app = (MyApplication) getApplicationContext();
		initBase();
		initViews();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}

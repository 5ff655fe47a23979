/*
 * Shows the announcements passed in the launching intent as an expandable list, with one group per
 * announcement. onCreate reads the parcelable list, buildGroups wraps each item, and
 * AnnounceAdapter renders the groups. The expand listener keeps each group's selected flag in step
 * with its open state and redraws the list.
 */
package com.valmetra.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.f.expandable.listener.ExpandableItemListener;
import com.f.expandable.model.ExpandableGroup;
import com.valmetra.R;
import com.valmetra.adapter.AnnounceAdapter;
import com.valmetra.model.Announcement;
import com.valmetra.model.SelectableList;

import java.util.ArrayList;
import java.util.List;

public class AnnounceActivity extends BaseActivity {
	private List<Announcement> announces;
	private List<SelectableList> groups;
	
	/**
	 * Wraps every announcement in its own SelectableList, titled with the announcement's title and
	 * holding that announcement as its only child. Three announcements give three groups of one
	 * child each; an empty list gives no groups.
	 */
	private List<SelectableList> buildGroups() {
		List<SelectableList> groups = new ArrayList<>();
		for (Announcement item : announces) {
			List<Announcement> childs = new ArrayList<>();
			childs.add(item);

			groups.add(new SelectableList(item.title, childs));
		}

		return groups;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The intent must carry "announce_list", because buildGroups iterates this list without a
		// null check.
		announces = getIntent().getParcelableArrayListExtra("announce_list");
		groups = buildGroups();
		
		RecyclerView rvAnnounces = (RecyclerView) findViewById(R.id.rv_announces);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		final AnnounceAdapter adapter = new AnnounceAdapter(this, groups); 

		rvAnnounces.setLayoutManager(layoutManager);
		rvAnnounces.setAdapter(adapter);
		
		adapter.setExpandListener(new ExpandableItemListener() {
			@Override
			public void onGroupExpanded(ExpandableGroup group) {
				SelectableList sl = (SelectableList) group;
				// The group is marked selected and every row is redrawn so the adapter can style
				// the open group; collapsing clears the flag the same way.
				sl.selected = true;
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onGroupCollapsed(ExpandableGroup group) {
				SelectableList sl = (SelectableList) group;
				sl.selected = false;
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}

package com.valmetra.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.f.expandable.listener.b_2;
import com.f.expandable.model.a_2;
import com.valmetra.R;
import com.valmetra.adapter.AnnounceAdapter;
import com.valmetra.model.Announcement;
import com.valmetra.model.SelectableList;

import java.util.ArrayList;
import java.util.List;

public class AnnounceActivity extends BaseActivity {
	private List<Announcement> announces;
	private List<SelectableList> groups;
	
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
		getSupportActionBar().a(true);
		
		announces = getIntent().getParcelableArrayListExtra("announce_list");
		groups = buildGroups();
		
		RecyclerView rvAnnounces = (RecyclerView) findViewById(R.id.rv_announces);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		final AnnounceAdapter adapter = new AnnounceAdapter(this, groups); 

		rvAnnounces.setLayoutManager(layoutManager);
		rvAnnounces.setAdapter(adapter);
		
		adapter.a(new b_2() {
			@Override
			public void a(a_2 group) {
				SelectableList sl = (SelectableList) group;
				sl.selected = true;
				adapter.e();
			}

			@Override
			public void b(a_2 group) {
				SelectableList sl = (SelectableList) group;
				sl.selected = false;
				adapter.e();
			}
		});
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}

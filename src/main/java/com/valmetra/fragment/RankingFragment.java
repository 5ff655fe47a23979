/*
 * Hosts the ranking screen. It installs the toolbar as the action bar with a drawer toggle and
 * binds tabs to a ViewPager. The pager has one single-column RankingContentFragment per title in
 * the talk_tab array. The floating button opens video search with -1.
 */
package com.valmetra.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmetra.R;
import com.valmetra.activity.MainActivity;

public class RankingFragment extends Fragment {

	MainActivity activity;

	private ViewPager viewPager;

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState
	) {	
		View fragmentView = inflater.inflate(R.layout.fragment_ranking, container, false);
		// Must be set before the pager adapter is built, because that adapter reads activity
		// resources when it is constructed.
		activity = (MainActivity) getActivity();

		//get layout items
		Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		
		// The child fragment manager is used because the pages are nested inside this fragment.
		pagerAdapter = new RankingPagerAdapter(getChildFragmentManager());
		viewPager = (ViewPager) fragmentView.findViewById(R.id.container);
		viewPager.setAdapter (pagerAdapter);
		
		TabLayout tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		FloatingActionButton fab = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				activity.openVideoSearch(-1);
			}
			
		});
		
		activity.setupDrawerToggle(toolbar);
		
		return fragmentView;
	}
	
	private RankingPagerAdapter pagerAdapter;

	public class RankingPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Read once when the adapter is constructed; its length sets the page count.
		 */
		String tabTitles [] = activity.getResources().getStringArray(R.array.talk_tab);

		public RankingPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Every position gets the same kind of page; the position is not passed to the page.
			return RankingContentFragment.newInstance(1);
		}

		// Returns the page title for the top indicator
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions past the title array get a null title.
			if (position < tabTitles.length)
				return tabTitles[position];
			return null;
		}

	}
}

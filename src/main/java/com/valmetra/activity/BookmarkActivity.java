/*
 * Hosts a tabbed screen of bookmark pages. onCreate sets the layout, then setupTabs installs the
 * toolbar as the action bar, attaches BookmarkPagerAdapter to the ViewPager and links the
 * TabLayout to it. The number of tabs and their titles come from the bookmark_tab string array.
 */
package com.valmetra.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.fragment.BookmarkFriendFragment;

public class BookmarkActivity extends BaseActivity {
	private MyApplication app;
	private ViewPager viewPager;
	private BookmarkPagerAdapter pagerAdapter;
	
	public class BookmarkPagerAdapter extends FragmentPagerAdapter {
    	String[] tabTitles;
    	
    	public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);
            // The titles are read once here, and both getCount and getPageTitle use this array, so
            // adding an entry to the resource adds a page.
            tabTitles = getResources().getStringArray(R.array.bookmark_tab);
        }

        @Override
        public Fragment getItem(int position) {
        	// Both branches return a new BookmarkFriendFragment, so every tab shows that fragment.
        	if (position == 0) {
        		return BookmarkFriendFragment.newInstance();
        	}
        	else {
        		return BookmarkFriendFragment.newInstance();
        	}
        }

        @Override
        public int getCount() {
        	return tabTitles.length;
        }
        
        @Override
	    public CharSequence getPageTitle(int position) {
        	// A position past the end of the array yields no title instead of throwing.
        	return (position < tabTitles.length) ? tabTitles[position] : null;
	    }
    }
	
	public void setupTabs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed as the action bar before getSupportActionBar is called to
        // enable the up arrow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        pagerAdapter = new BookmarkPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linking is done after the adapter is set, so the TabLayout builds one tab per page, with
        // titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        
        app = (MyApplication) getApplicationContext();

        // setupTabs looks up views, so it has to run after setContentView.
        setupTabs();
    }
	
	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation behaves like the back button.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}
